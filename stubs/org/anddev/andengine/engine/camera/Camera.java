// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.camera;

import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * The visible part of the scene: the rectangle minX..maxX by minY..maxY in scene coordinates. A
 * camera scene (CameraScene, HUD) uses camera-relative coordinates instead, from 0 to the
 * camera's (unzoomed) width and height.
 */
public class Camera {
	private float mMinX;
	private float mMaxX;
	private float mMinY;
	private float mMaxY;
	private HUD mHUD;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mMinX = pX;
		this.mMaxX = pX + pWidth;
		this.mMinY = pY;
		this.mMaxY = pY + pHeight;
	}

	public float getMinX() {
		return this.mMinX;
	}

	public float getMaxX() {
		return this.mMaxX;
	}

	public float getMinY() {
		return this.mMinY;
	}

	public float getMaxY() {
		return this.mMaxY;
	}

	public float getWidth() {
		return this.mMaxX - this.mMinX;
	}

	public float getHeight() {
		return this.mMaxY - this.mMinY;
	}

	/** Width of the camera-relative space of camera scenes and the HUD (not affected by zoom). */
	public float getCameraSceneWidth() {
		return this.mMaxX - this.mMinX;
	}

	public float getCameraSceneHeight() {
		return this.mMaxY - this.mMinY;
	}

	public float getCenterX() {
		return (this.mMinX + this.mMaxX) * 0.5f;
	}

	public float getCenterY() {
		return (this.mMinY + this.mMaxY) * 0.5f;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		final float dX = pCenterX - getCenterX();
		final float dY = pCenterY - getCenterY();
		this.mMinX += dX;
		this.mMaxX += dX;
		this.mMinY += dY;
		this.mMaxY += dY;
	}

	public void offsetCenter(final float pX, final float pY) {
		setCenter(getCenterX() + pX, getCenterY() + pY);
	}

	public HUD getHUD() {
		return this.mHUD;
	}

	public boolean hasHUD() {
		return this.mHUD != null;
	}

	public void setHUD(final HUD pHUD) {
		this.mHUD = pHUD;
		if (pHUD != null) {
			pHUD.setCamera(this);
		}
	}

	public void onUpdate(final float pSecondsElapsed) {
		if (this.mHUD != null) {
			this.mHUD.onUpdate(pSecondsElapsed);
		}
	}

	/** Surface pixels to scene coordinates; a surface size of 0 means "same as the camera". */
	public void convertSurfaceToSceneTouchEvent(final TouchEvent pTouchEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		final float relX = pSurfaceWidth > 0 ? pTouchEvent.getX() / pSurfaceWidth : pTouchEvent.getX() / getCameraSceneWidth();
		final float relY = pSurfaceHeight > 0 ? pTouchEvent.getY() / pSurfaceHeight : pTouchEvent.getY() / getCameraSceneHeight();
		pTouchEvent.set(getMinX() + relX * getWidth(), getMinY() + relY * getHeight());
	}

	/** Scene coordinates to camera-relative coordinates. */
	public void convertSceneToCameraSceneTouchEvent(final TouchEvent pTouchEvent) {
		final float relX = (pTouchEvent.getX() - getMinX()) / getWidth();
		final float relY = (pTouchEvent.getY() - getMinY()) / getHeight();
		pTouchEvent.set(relX * getCameraSceneWidth(), relY * getCameraSceneHeight());
	}

	/** Camera-relative coordinates to scene coordinates. */
	public void convertCameraSceneToSceneTouchEvent(final TouchEvent pTouchEvent) {
		final float relX = pTouchEvent.getX() / getCameraSceneWidth();
		final float relY = pTouchEvent.getY() / getCameraSceneHeight();
		pTouchEvent.set(getMinX() + relX * getWidth(), getMinY() + relY * getHeight());
	}
}
