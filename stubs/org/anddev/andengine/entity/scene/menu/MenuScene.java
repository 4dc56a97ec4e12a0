// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.scene.menu;

import java.util.ArrayList;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * A camera scene of menu items. addMenuItem attaches the item and registers it as a touch area
 * (items keep the position they were given). A touch going down or moving onto an item selects
 * it (onSelected; the previously selected one gets onUnselected); lifting the finger on an item
 * reports a click to the IOnMenuItemClickListener and unselects it; a touch that hits no item,
 * or a cancel, unselects. closeMenuScene() removes the menu from its parent scene.
 */
public class MenuScene extends CameraScene {
	private final ArrayList<IMenuItem> mMenuItems = new ArrayList<IMenuItem>();
	private IOnMenuItemClickListener mOnMenuItemClickListener;
	private IMenuItem mSelectedMenuItem;

	public MenuScene() {
		this(null, null);
	}

	public MenuScene(final Camera pCamera) {
		this(pCamera, null);
	}

	public MenuScene(final Camera pCamera, final IOnMenuItemClickListener pOnMenuItemClickListener) {
		super(pCamera);
		this.mOnMenuItemClickListener = pOnMenuItemClickListener;
	}

	public IOnMenuItemClickListener getOnMenuItemClickListener() {
		return this.mOnMenuItemClickListener;
	}

	public void setOnMenuItemClickListener(final IOnMenuItemClickListener pOnMenuItemClickListener) {
		this.mOnMenuItemClickListener = pOnMenuItemClickListener;
	}

	public void addMenuItem(final IMenuItem pMenuItem) {
		this.mMenuItems.add(pMenuItem);
		attachChild(pMenuItem);
		registerTouchArea(pMenuItem);
	}

	public int getMenuItemCount() {
		return this.mMenuItems.size();
	}

	public IMenuItem getMenuItem(final int pIndex) {
		return this.mMenuItems.get(pIndex);
	}

	public IMenuItem getSelectedMenuItem() {
		return this.mSelectedMenuItem;
	}

	public void closeMenuScene() {
		back();
	}

	@Override
	protected boolean onAreaTouchEvent(final ITouchArea pTouchArea, final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		if (super.onAreaTouchEvent(pTouchArea, pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY)) {
			return true;
		}
		if (!(pTouchArea instanceof IMenuItem) || !this.mMenuItems.contains(pTouchArea)) {
			return false;
		}
		final IMenuItem menuItem = (IMenuItem) pTouchArea;
		switch (pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
			case TouchEvent.ACTION_MOVE:
				if (this.mSelectedMenuItem != menuItem) {
					unselect();
					this.mSelectedMenuItem = menuItem;
					menuItem.onSelected();
				}
				return true;
			case TouchEvent.ACTION_UP:
				final boolean handled = this.mOnMenuItemClickListener != null
						&& this.mOnMenuItemClickListener.onMenuItemClicked(this, menuItem, pTouchAreaLocalX, pTouchAreaLocalY);
				unselect();
				return handled;
			default:
				unselect();
				return true;
		}
	}

	@Override
	protected boolean onManagedSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final boolean handled = super.onManagedSceneTouchEvent(pSceneTouchEvent);
		if (!handled) {
			unselect();
		}
		return handled;
	}

	private void unselect() {
		final IMenuItem selected = this.mSelectedMenuItem;
		this.mSelectedMenuItem = null;
		if (selected != null) {
			selected.onUnselected();
		}
	}

	public static interface IOnMenuItemClickListener {
		boolean onMenuItemClicked(MenuScene pMenuScene, IMenuItem pMenuItem, float pMenuItemLocalX, float pMenuItemLocalY);
	}
}
