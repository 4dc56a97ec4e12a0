// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.camera;

/**
 * A camera with a zoom factor (zoom 2 shows half the width and height around the same centre)
 * and optional bounds: while bounds are enabled, setCenter/offsetCenter/setZoomFactor keep the
 * visible rectangle inside them, or centred on them when it is larger than they are.
 */
public class ZoomCamera extends Camera {
	private float mZoomFactor = 1.0f;
	private boolean mBoundsEnabled;
	private float mBoundsMinX;
	private float mBoundsMaxX;
	private float mBoundsMinY;
	private float mBoundsMaxY;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public float getZoomFactor() {
		return this.mZoomFactor;
	}

	public void setZoomFactor(final float pZoomFactor) {
		this.mZoomFactor = pZoomFactor;
		if (this.mBoundsEnabled) {
			ensureInBounds();
		}
	}

	@Override
	public float getWidth() {
		return super.getWidth() / this.mZoomFactor;
	}

	@Override
	public float getHeight() {
		return super.getHeight() / this.mZoomFactor;
	}

	@Override
	public float getMinX() {
		return getCenterX() - getWidth() * 0.5f;
	}

	@Override
	public float getMaxX() {
		return getCenterX() + getWidth() * 0.5f;
	}

	@Override
	public float getMinY() {
		return getCenterY() - getHeight() * 0.5f;
	}

	@Override
	public float getMaxY() {
		return getCenterY() + getHeight() * 0.5f;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		if (this.mBoundsEnabled) {
			ensureInBounds();
		}
	}

	public void setBounds(final float pBoundMinX, final float pBoundMaxX, final float pBoundMinY, final float pBoundMaxY) {
		this.mBoundsMinX = pBoundMinX;
		this.mBoundsMaxX = pBoundMaxX;
		this.mBoundsMinY = pBoundMinY;
		this.mBoundsMaxY = pBoundMaxY;
	}

	public boolean isBoundsEnabled() {
		return this.mBoundsEnabled;
	}

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		this.mBoundsEnabled = pBoundsEnabled;
	}

	public float getBoundsMinX() {
		return this.mBoundsMinX;
	}

	public float getBoundsMaxX() {
		return this.mBoundsMaxX;
	}

	public float getBoundsMinY() {
		return this.mBoundsMinY;
	}

	public float getBoundsMaxY() {
		return this.mBoundsMaxY;
	}

	public float getBoundsWidth() {
		return this.mBoundsMaxX - this.mBoundsMinX;
	}

	public float getBoundsHeight() {
		return this.mBoundsMaxY - this.mBoundsMinY;
	}

	protected void ensureInBounds() {
		super.setCenter(boundCenter(getCenterX(), getWidth(), this.mBoundsMinX, this.mBoundsMaxX),
				boundCenter(getCenterY(), getHeight(), this.mBoundsMinY, this.mBoundsMaxY));
	}

	private static float boundCenter(final float pCenter, final float pSize, final float pMin, final float pMax) {
		if (pMax - pMin <= pSize) {
			return (pMin + pMax) * 0.5f;
		} else if (pCenter - pSize * 0.5f < pMin) {
			return pMin + pSize * 0.5f;
		} else if (pCenter + pSize * 0.5f > pMax) {
			return pMax - pSize * 0.5f;
		}
		return pCenter;
	}
}
