// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.scene;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * A scene laid out relative to a camera's view instead of the scene: its coordinates run from 0
 * to the camera's (unzoomed) width and height whatever the camera's position and zoom. Touches
 * reach its touch areas and listener in those coordinates. Without a camera it takes no touches.
 */
public class CameraScene extends Scene {
	protected Camera mCamera;

	public CameraScene() {
		this(null);
	}

	public CameraScene(final Camera pCamera) {
		this.mCamera = pCamera;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public void setCamera(final Camera pCamera) {
		this.mCamera = pCamera;
	}

	@Override
	protected boolean onManagedSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		if (this.mCamera == null) {
			return false;
		}
		final float sceneX = pSceneTouchEvent.getX();
		final float sceneY = pSceneTouchEvent.getY();
		this.mCamera.convertSceneToCameraSceneTouchEvent(pSceneTouchEvent);
		try {
			return super.onManagedSceneTouchEvent(pSceneTouchEvent);
		} finally {
			pSceneTouchEvent.set(sceneX, sceneY);
		}
	}
}
