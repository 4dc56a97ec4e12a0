/*
 * Builds a grey smoke plume rising from a point. Particles drift left, shrink, darken and fade.
 * The constructor stores the point and texture; start() creates the public particle system, so it
 * must be called before that field is read or stop() is called. stop() only stops spawning, so
 * existing particles finish their lifetime.
 */
package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.GravityInitializer;
import org.anddev.andengine.entity.particle.initializer.VelocityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class SmokeFX {

	private PointF mPointF;
	private TextureRegion mTexReg;

	public ParticleSystem particleSystem;

	public SmokeFX(PointF pPointF, TextureRegion pTexReg) {
		mPointF = pPointF;
		mTexReg = pTexReg;
	}

	public void start() {
		PointParticleEmitter particleSmokeEmitter = new PointParticleEmitter(
				mPointF.x, mPointF.y);
		// Spawns 40 to 80 particles per second, with at most 120 alive at once.
		particleSystem = new ParticleSystem(particleSmokeEmitter, 40f, 80f,
				120, mTexReg);
		GravityInitializer gravitityInit = new GravityInitializer();
		// A constant acceleration of -30 on x makes each particle drift increasingly to the left.
		gravitityInit.setAccelerationX(-30f);
		particleSystem.addParticleInitializer(new ColorInitializer(0.45f,
				0.45f, 0.45f));
		particleSystem.addParticleInitializer(new AlphaInitializer(0.6f, 0.8f));
		// The y velocity is always negative, between -120 and -80, so smoke rises on the y-down
		// screen while x spreads from -30 to 30.
		particleSystem.addParticleInitializer(new VelocityInitializer(-30, 30,
				-120, -80));
		particleSystem.addParticleInitializer(gravitityInit);

		particleSystem.addParticleModifier(new ScaleModifier(1.4f, 0.4f, 0f,
				1.5f));
		// Between 0.4 and 1.0 s, each channel darkens from 0.45 to 0.2, keeping the grey neutral.
		particleSystem.addParticleModifier(new ColorModifier(0.45f, 0.2f,
				0.45f, 0.2f, 0.45f, 0.2f, 0.4f, 1.0f));

		// Alpha first rises from 0.6 to 0.8 within 0.2 s, then the next modifier lowers it to 0.2
		// between 0.7 and 1.5 s. Particles expire at 1 to 1.5 s.
		particleSystem.addParticleModifier(new AlphaModifier(0.6f, 0.8f, 0,
				0.2f));
		particleSystem.addParticleModifier(new AlphaModifier(0.8f, 0.2f, 0.7f,
				1.5f));

		particleSystem.addParticleModifier(new ExpireModifier(1f, 1.5f));
	}

	public void stop() {
		particleSystem.setParticlesSpawnEnabled(false);
	}

}
