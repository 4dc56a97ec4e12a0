// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.scene.background.IBackground;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * The root of an entity tree, with a background, an optional child scene shown over it, touch
 * areas and a scene touch listener.
 *
 * Update: posted runnables run first; then, unless a child scene is modal for updates, the
 * background, modifiers, update handlers and children; then the child scene.
 *
 * Touch: the child scene is offered the event first; if it consumes it, or is modal for touch,
 * this scene does not see it. Then the touch areas are asked in registration order (the first
 * registered first); an area containing the point gets onAreaTouched(event, localX, localY) and
 * returning true ends the dispatch. With touch area binding enabled, the area that consumed a
 * pointer's ACTION_DOWN gets that pointer's later events first, even outside its bounds. Last,
 * the IOnSceneTouchListener.
 */
public class Scene extends Entity {
	private Scene mParentScene;
	private Scene mChildScene;
	private boolean mChildSceneModalDraw;
	private boolean mChildSceneModalUpdate;
	private boolean mChildSceneModalTouch;
	private IBackground mBackground = new ColorBackground(0, 0, 0);
	private boolean mBackgroundEnabled = true;
	private final ArrayList<ITouchArea> mTouchAreas = new ArrayList<ITouchArea>();
	private final HashMap<Integer, ITouchArea> mTouchAreaBindings = new HashMap<Integer, ITouchArea>();
	private boolean mTouchAreaBindingEnabled;
	private IOnSceneTouchListener mOnSceneTouchListener;
	private final ArrayList<Runnable> mRunnables = new ArrayList<Runnable>();
	private float mSecondsElapsedTotal;

	public Scene() {
		super(0, 0);
	}

	public float getSecondsElapsedTotal() {
		return this.mSecondsElapsedTotal;
	}

	// ===== background =====

	public IBackground getBackground() {
		return this.mBackground;
	}

	public void setBackground(final IBackground pBackground) {
		this.mBackground = pBackground;
	}

	public boolean isBackgroundEnabled() {
		return this.mBackgroundEnabled;
	}

	public void setBackgroundEnabled(final boolean pEnabled) {
		this.mBackgroundEnabled = pEnabled;
	}

	// ===== child scene =====

	public Scene getParentScene() {
		return this.mParentScene;
	}

	public void setParentScene(final Scene pParentScene) {
		this.mParentScene = pParentScene;
	}

	public Scene getChildScene() {
		return this.mChildScene;
	}

	public boolean hasChildScene() {
		return this.mChildScene != null;
	}

	public boolean isChildSceneModalDraw() {
		return this.mChildSceneModalDraw;
	}

	public boolean isChildSceneModalUpdate() {
		return this.mChildSceneModalUpdate;
	}

	public boolean isChildSceneModalTouch() {
		return this.mChildSceneModalTouch;
	}

	public void setChildScene(final Scene pChildScene) {
		setChildScene(pChildScene, false, false, false);
	}

	public void setChildSceneModal(final Scene pChildScene) {
		setChildScene(pChildScene, true, true, true);
	}

	public void setChildScene(final Scene pChildScene, final boolean pModalDraw, final boolean pModalUpdate, final boolean pModalTouch) {
		pChildScene.setParentScene(this);
		this.mChildScene = pChildScene;
		this.mChildSceneModalDraw = pModalDraw;
		this.mChildSceneModalUpdate = pModalUpdate;
		this.mChildSceneModalTouch = pModalTouch;
	}

	public void clearChildScene() {
		this.mChildScene = null;
	}

	/** Closes this scene: clears its own child scene, then removes it from its parent scene. */
	public void back() {
		clearChildScene();
		if (this.mParentScene != null) {
			this.mParentScene.clearChildScene();
			this.mParentScene = null;
		}
	}

	// ===== touch =====

	public void registerTouchArea(final ITouchArea pTouchArea) {
		this.mTouchAreas.add(pTouchArea);
	}

	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		this.mTouchAreaBindings.values().removeAll(Collections.singleton(pTouchArea));
		return this.mTouchAreas.remove(pTouchArea);
	}

	public void clearTouchAreas() {
		this.mTouchAreas.clear();
		this.mTouchAreaBindings.clear();
	}

	/** The registered touch areas, in registration order (read-only). */
	public List<ITouchArea> getTouchAreas() {
		return Collections.unmodifiableList(this.mTouchAreas);
	}

	public IOnSceneTouchListener getOnSceneTouchListener() {
		return this.mOnSceneTouchListener;
	}

	public void setOnSceneTouchListener(final IOnSceneTouchListener pOnSceneTouchListener) {
		this.mOnSceneTouchListener = pOnSceneTouchListener;
	}

	public boolean isTouchAreaBindingEnabled() {
		return this.mTouchAreaBindingEnabled;
	}

	public void setTouchAreaBindingEnabled(final boolean pTouchAreaBindingEnabled) {
		this.mTouchAreaBindingEnabled = pTouchAreaBindingEnabled;
		if (!pTouchAreaBindingEnabled) {
			this.mTouchAreaBindings.clear();
		}
	}

	/** pSceneTouchEvent is in this scene's coordinates (see CameraScene for camera scenes). */
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final Scene childScene = this.mChildScene;
		if (childScene != null) {
			final boolean handled = childScene.onSceneTouchEvent(pSceneTouchEvent);
			if (handled || this.mChildSceneModalTouch) {
				return true;
			}
		}
		return onManagedSceneTouchEvent(pSceneTouchEvent);
	}

	/** Touch areas, then the scene touch listener (the child scene has had its turn). */
	protected boolean onManagedSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final int action = pSceneTouchEvent.getAction();
		final Integer pointerID = Integer.valueOf(pSceneTouchEvent.getPointerID());
		final boolean ends = action == TouchEvent.ACTION_UP || action == TouchEvent.ACTION_CANCEL;
		ITouchArea boundArea = null;
		if (this.mTouchAreaBindingEnabled && action != TouchEvent.ACTION_DOWN) {
			boundArea = this.mTouchAreaBindings.get(pointerID);
			if (ends) {
				this.mTouchAreaBindings.remove(pointerID);
			}
			if (boundArea != null && dispatchAreaTouch(boundArea, pSceneTouchEvent)) {
				return true;
			}
		} else if (action == TouchEvent.ACTION_DOWN) {
			this.mTouchAreaBindings.remove(pointerID);
		}
		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		for (final ITouchArea touchArea : new ArrayList<ITouchArea>(this.mTouchAreas)) {
			if (touchArea != boundArea && this.mTouchAreas.contains(touchArea) && touchArea.contains(x, y)) {
				if (dispatchAreaTouch(touchArea, pSceneTouchEvent)) {
					if (this.mTouchAreaBindingEnabled && action == TouchEvent.ACTION_DOWN) {
						this.mTouchAreaBindings.put(pointerID, touchArea);
					}
					return true;
				}
			}
		}
		if (this.mOnSceneTouchListener != null) {
			return this.mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
		}
		return false;
	}

	private boolean dispatchAreaTouch(final ITouchArea pTouchArea, final TouchEvent pSceneTouchEvent) {
		final float[] local = pTouchArea.convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
		return onAreaTouchEvent(pTouchArea, pSceneTouchEvent, local[0], local[1]);
	}

	/** Hands a touch to a touch area; subclasses (MenuScene) can add their own handling. */
	protected boolean onAreaTouchEvent(final ITouchArea pTouchArea, final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return pTouchArea.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
	}

	// ===== update =====

	/** Runs pRunnable at the start of this scene's next update. */
	public void postRunnable(final Runnable pRunnable) {
		this.mRunnables.add(pRunnable);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (!this.mRunnables.isEmpty()) {
			final ArrayList<Runnable> runnables = new ArrayList<Runnable>(this.mRunnables);
			this.mRunnables.clear();
			for (final Runnable runnable : runnables) {
				runnable.run();
			}
		}
		this.mSecondsElapsedTotal += pSecondsElapsed;
		final Scene childScene = this.mChildScene;
		if (childScene == null || !this.mChildSceneModalUpdate) {
			if (this.mBackground != null) {
				this.mBackground.onUpdate(pSecondsElapsed);
			}
			super.onManagedUpdate(pSecondsElapsed);
		}
		if (childScene != null) {
			childScene.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		super.reset();
		clearChildScene();
	}

	// ===== interfaces =====

	public static interface ITouchArea {
		/** Whether the point, in scene coordinates, lies inside the area. */
		boolean contains(float pX, float pY);

		float[] convertSceneToLocalCoordinates(float pX, float pY);

		boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
	}

	public static interface IOnSceneTouchListener {
		boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent);
	}
}
