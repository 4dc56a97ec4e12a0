/*
 * Emits a colored mist burst from a point. Particles shoot out in random directions, swell and
 * shrink, and fade. The constructor only stores the point and texture; start() builds the public
 * particle system, so it must run before that field is used or stop() is called. stop() disables
 * spawning only, and live particles finish their lifetime.
 */
package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.GravityInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class MiracleMistFX {

	private PointF mPointF;
	private TextureRegion mTexReg;

	public ParticleSystem particleSystem;

	public MiracleMistFX(PointF pPointF, TextureRegion pTexReg) {
		mPointF = pPointF;
		mTexReg = pTexReg;
	}

	public void start() {
		PointParticleEmitter particleSmokeEmitter = new PointParticleEmitter(
				mPointF.x, mPointF.y);
		// Spawns 140 to 160 particles per second, with at most 160 alive at once.
		particleSystem = new ParticleSystem(particleSmokeEmitter, 140f, 160f,
				160, mTexReg);
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		GravityInitializer gravitityInit = new GravityInitializer();
		// Each particle gets a random acceleration between -50 and 50 on both axes, so the drift
		// differs from particle to particle.
		gravitityInit.setAccelerationX(-50f, 50f);
		gravitityInit.setAccelerationY(-50f, 50f);
		particleSystem.addParticleInitializer(gravitityInit);

		// Red ranges from 0 to 1, green from 0 to 0.5 and blue from 0 to 0.78, each chosen per
		// particle.
		particleSystem.addParticleInitializer(new ColorInitializer(0f, 1f, 0f,
				0.5f, 0f, 0.78f));
		particleSystem.addParticleInitializer(new AlphaInitializer(0.6f, 0.8f));
		// A random starting velocity of up to 100 per axis spreads the mist outward in every
		// direction.
		particleSystem.addParticleInitializer(new VelocityInitializer(-100f,
				100f, -100f, 100f));

		// Each particle starts at 3 times its size and shrinks to 0.5 over its first second.
		particleSystem.addParticleModifier(new ScaleModifier(3f, 0.5f, 0f, 1f));
		// Fades from 0.7 to 0 between 0.4 and 1.5 s. Particles expire at 1.2 to 1.5 s, so most
		// disappear before they are fully transparent.
		particleSystem.addParticleModifier(new AlphaModifier(0.7f, 0f, 0.4f,
				1.5f));

		particleSystem.addParticleModifier(new ExpireModifier(1.2f, 1.5f));
	}

	public void stop() {
		particleSystem.setParticlesSpawnEnabled(false);
	}

}
