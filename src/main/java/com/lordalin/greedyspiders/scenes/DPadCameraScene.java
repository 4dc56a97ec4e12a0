/*
 * Tracks a D-pad cursor over a caller-supplied grid of DPadSprite cells on a camera scene, and
 * highlights the cell under it by tinting its sprite. The cursor (mSelI, mSelJ) starts at 0, 0,
 * and onKeyDown moves it through Tools.moveIntoMatrix. The static Tools.isUsingDPad flag is shared
 * state: the first key press only turns pad mode on, and cancelPadSelection turns it off.
 */
package com.lordalin.greedyspiders.scenes;

import android.graphics.Color;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.utils.Pair;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.CameraScene;

public class DPadCameraScene extends CameraScene {
	/**
	 * Fallback highlight for cells whose mSelColor is Integer.MAX_VALUE; it stays 0 unless the
	 * two-argument setDPadButtons is used.
	 */
	private int mSelectionColor;
	/**
	 * Cursor row and column into mDPadButtons, read by every marking method; callers must keep
	 * them inside the grid.
	 */
	private int mSelI;
	private int mSelJ;
	private DPadSprite[][] mDPadButtons;
	
	public DPadCameraScene(Camera pCamera) {
		super(pCamera);
	}

	public void setDPadButtons(DPadSprite[][] pDPadButtons) {
		mDPadButtons = pDPadButtons;
	}
	
	public void setDPadButtons(DPadSprite[][] pDPadButtons, int pColor) {
		mDPadButtons = pDPadButtons;
		mSelectionColor = pColor;
	}

	public void setValuePadButton(int pSelI, int pSelJ, DPadSprite pPadSprite) {
		if (mDPadButtons != null)
			mDPadButtons[pSelI][pSelJ] = pPadSprite; 
		
	}
	
	public int getSubLength(int pSelI) {
		return mDPadButtons != null ? mDPadButtons[pSelI].length : 0; 
	}
	
	//mark pad selection for key navigation
	public void markPadSelection(int pSelI, int pSelJ, int pColor) {
		if (mDPadButtons != null) {
			mSelI = pSelI;
			mSelJ = pSelJ;

			// The cursor is recorded before tinting, so later remark, unmark and key moves act on
			// this cell; the cell must be non-null.
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, pColor);
		}
	}
	
	public void remarkPadSelection() {
		if (mDPadButtons != null)
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, mSelectionColor);
	}
	
	public void unmarkPadSelection() {
		if (mDPadButtons != null)
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, Color.WHITE);
	}

	//cancel pad selection
	public void cancelPadSelection() {
		// The bounds check lets this run after the grid has been replaced by a smaller one, since
		// setDPadButtons leaves the cursor alone; the pad flag is cleared either way.
		if (mDPadButtons != null && mSelI < mDPadButtons.length && mSelJ < mDPadButtons[mSelI].length)
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, Color.WHITE);
		Tools.isUsingDPad = false;
	}
	
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mDPadButtons != null) {
			//key pressed while the user is already navigating with the pad?
			if (Tools.isUsingDPad) {
				// The old cell goes back to white before moving, so a center press leaves it white
				// with the cursor where it was.
				mDPadButtons[mSelI][mSelJ].mSprite.setColor(1, 1, 1);
				Pair<Integer, Integer> p = Tools.moveIntoMatrix(keyCode, mDPadButtons, mSelI, mSelJ);
				
				if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
					mSelI = p.first;
					mSelJ = p.second;
					
					int selColor = mDPadButtons[mSelI][mSelJ].mSelColor != Integer.MAX_VALUE ? mDPadButtons[mSelI][mSelJ].mSelColor : mSelectionColor;
					Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, selColor);
				}
			}
			else {
				// The first key press only enters pad mode and highlights the current cell,
				// without moving.
				Tools.isUsingDPad = true;

				int selColor = mDPadButtons[mSelI][mSelJ].mSelColor != Integer.MAX_VALUE ? mDPadButtons[mSelI][mSelJ].mSelColor : mSelectionColor;
				Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, selColor);
			}
		}
			
		return true;
	}
}
