/*
 * Builds a ring-shaped particle highlight around a point, tinted red for a spider and in random
 * colors otherwise. The constructor only stores settings; start() creates the particle system in
 * the public field, so it has to run before that field is read or stop() is called. stop() only
 * disables spawning, so particles already alive fade out over their own lifetime.
 */
package com.lordalin.greedyspiders.model;

import android.graphics.PointF;

import com.lordalin.greedyspiders.utils.Tools;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.CircleOutlineParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.GravityInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class HighlightFX {

	private PointF mPointF;
	private TextureRegion mTexReg;
	private boolean mIsForSpider;

	public ParticleSystem particleSystem;

	public HighlightFX(PointF pPointF, TextureRegion pTexReg,
			boolean pIsForSpider) {
		mPointF = pPointF;
		mTexReg = pTexReg;
		mIsForSpider = pIsForSpider;
	}

	public void start() {

		// The ring radius is 40 dip, scaled by Tools.tabletFactor and converted to pixels.
		float radius = Tools.dipToPixel(40f * Tools.tabletFactor);

		CircleOutlineParticleEmitter particleSmokeEmitter = new CircleOutlineParticleEmitter(
				mPointF.x, mPointF.y, radius);

		// Spawns 140 to 160 particles per second, with at most 160 alive at once.
		particleSystem = new ParticleSystem(particleSmokeEmitter, 140f, 160f,
				160, mTexReg);

		// No acceleration is set here, so the initializer's default values apply.
		GravityInitializer gravitityInit = new GravityInitializer();
		particleSystem.addParticleInitializer(gravitityInit);
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		if (mIsForSpider) {
			// Red is fixed at 1 while green and blue are chosen between 0 and 0.2, giving a
			// reddish tint.
			particleSystem.addParticleInitializer(new ColorInitializer(1f, 1f,
					0f, 0.2f, 0f, 0.2f));
		} else {
			// Each channel is picked independently between 0 and 1, so non-spider highlights get
			// random colors.
			particleSystem.addParticleInitializer(new ColorInitializer(0f, 1f,
					0f, 1f, 0f, 1f));
		}

		particleSystem.addParticleInitializer(new AlphaInitializer(0.5f, 0.7f));

		// Alpha goes from 0.6 to 0 between 0.4 and 0.5 s, which matches the 0.5 to 0.6 s lifetime
		// below, so particles vanish as they expire.
		particleSystem.addParticleModifier(new AlphaModifier(0.6f, 0f, 0.4f,
				.5f));

		particleSystem.addParticleModifier(new ExpireModifier(.5f, 0.6f));
	}

	public void stop() {
		particleSystem.setParticlesSpawnEnabled(false);
	}

}
