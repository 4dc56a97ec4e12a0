// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.camera.hud;

import org.anddev.andengine.entity.scene.CameraScene;

/** The camera's heads-up display: a camera scene set with Camera#setHUD, offered touches first. */
public class HUD extends CameraScene {
	public HUD() {
		super(null);
		setBackgroundEnabled(false);
	}
}
