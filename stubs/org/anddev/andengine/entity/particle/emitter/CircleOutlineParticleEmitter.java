// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.emitter;

import org.anddev.andengine.util.MathUtils;

/** Emits particles on a circle of the given radius around its centre. */
public class CircleOutlineParticleEmitter extends BaseParticleEmitter {
	private final float mRadius;

	public CircleOutlineParticleEmitter(final float pCenterX, final float pCenterY, final float pRadius) {
		super(pCenterX, pCenterY);
		this.mRadius = pRadius;
	}

	public float getRadius() {
		return this.mRadius;
	}

	@Override
	public void getPositionOffset(final float[] pOffset) {
		final double angle = MathUtils.RANDOM.nextFloat() * 2 * Math.PI;
		pOffset[0] = this.mCenterX + (float) Math.cos(angle) * this.mRadius;
		pOffset[1] = this.mCenterY + (float) Math.sin(angle) * this.mRadius;
	}
}
