// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.particle.emitter.IParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.IParticleInitializer;
import org.anddev.andengine.entity.particle.modifier.IParticleModifier;
import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * A particle system's settings and spawn switch. No particles are simulated: the emitter is
 * updated with the system, and the rest is kept for inspection.
 */
public class ParticleSystem extends Entity {
	private final IParticleEmitter mParticleEmitter;
	private final float mRateMinimum;
	private final float mRateMaximum;
	private final int mParticlesMaximum;
	private final TextureRegion mTextureRegion;
	private final ArrayList<IParticleInitializer> mParticleInitializers = new ArrayList<IParticleInitializer>();
	private final ArrayList<IParticleModifier> mParticleModifiers = new ArrayList<IParticleModifier>();
	private boolean mParticlesSpawnEnabled = true;
	private int mSourceBlendFunction = Shape.BLENDFUNCTION_SOURCE_DEFAULT;
	private int mDestinationBlendFunction = Shape.BLENDFUNCTION_DESTINATION_DEFAULT;

	public ParticleSystem(final IParticleEmitter pParticleEmitter, final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum, final TextureRegion pTextureRegion) {
		super(0, 0);
		this.mParticleEmitter = pParticleEmitter;
		this.mRateMinimum = pRateMinimum;
		this.mRateMaximum = pRateMaximum;
		this.mParticlesMaximum = pParticlesMaximum;
		this.mTextureRegion = pTextureRegion;
	}

	public IParticleEmitter getParticleEmitter() {
		return this.mParticleEmitter;
	}

	public TextureRegion getTextureRegion() {
		return this.mTextureRegion;
	}

	public float getRateMinimum() {
		return this.mRateMinimum;
	}

	public float getRateMaximum() {
		return this.mRateMaximum;
	}

	public int getParticlesMaximum() {
		return this.mParticlesMaximum;
	}

	public boolean isParticlesSpawnEnabled() {
		return this.mParticlesSpawnEnabled;
	}

	public void setParticlesSpawnEnabled(final boolean pParticlesSpawnEnabled) {
		this.mParticlesSpawnEnabled = pParticlesSpawnEnabled;
	}

	public void addParticleInitializer(final IParticleInitializer pParticleInitializer) {
		this.mParticleInitializers.add(pParticleInitializer);
	}

	public void addParticleModifier(final IParticleModifier pParticleModifier) {
		this.mParticleModifiers.add(pParticleModifier);
	}

	public List<IParticleInitializer> getParticleInitializers() {
		return Collections.unmodifiableList(this.mParticleInitializers);
	}

	public List<IParticleModifier> getParticleModifiers() {
		return Collections.unmodifiableList(this.mParticleModifiers);
	}

	public void setBlendFunction(final int pSourceBlendFunction, final int pDestinationBlendFunction) {
		this.mSourceBlendFunction = pSourceBlendFunction;
		this.mDestinationBlendFunction = pDestinationBlendFunction;
	}

	public int getSourceBlendFunction() {
		return this.mSourceBlendFunction;
	}

	public int getDestinationBlendFunction() {
		return this.mDestinationBlendFunction;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		// Only the emitter is updated here. AndEngine's ParticleSystem spawns particles at a rate
		// between the minimum and maximum, up to the particle limit, and runs the initializers and
		// modifiers on them. This stub creates no particles, so the spawn flag, rates, texture,
		// initializers and modifiers have no effect.
		this.mParticleEmitter.onUpdate(pSecondsElapsed);
	}
}
