package com.lordalin.greedyspiders.andengine;

import android.view.KeyEvent;

import org.anddev.andengine.entity.scene.Scene;

/**
 * Base for each entry of the SceneManager stack. It keeps a back-reference to the manager.
 */
public abstract class SceneState 
	extends Scene
{
	private SceneManager mSmgr;
	/**
	 * Set by onPauseScene and cleared by onResumeScene. onResumeScene(int) also clears it by
	 * default. An override that skips super leaves the flag stale.
	 */
	private boolean mPaused;

	public SceneState(SceneManager s)
	{
		setSceneManager(s);
		setPaused(false);
	}
	public SceneManager getSmgr()
	{ return mSmgr; }
	public void setSceneManager(SceneManager s)
	{ mSmgr = s; }
	public boolean isPaused()
	{ return mPaused; }
	public void setPaused(boolean p)
	{ mPaused = p; }
	
	/**
	 * Invoked when this scene is made the current state, before it is set on the engine.
	 */
	public abstract void onLoad();
	
	/** Invoked in the background to load resources before changing to this scene.*/
	public abstract void onLoadResources();

	/** Invoked right before we are destroyed.*/
	public abstract void onDestroy();
	
	/**
	 * Invoked when a key is pressed.
	 * @return null to let the Activity handle action. Boolean#TRUE to dismiss event,
	 * Boolean#FALSE to propagate event.
	 */
	public abstract Boolean onKeyDown(int pKeyCode, KeyEvent pEvent);
	
	/**
	 * Invoked when a key is released.
	 * @return null to let the Activity handle action. Boolean#TRUE to dismiss event,
	 * Boolean#FALSE to propagate event.
	 */
	public abstract Boolean onKeyUp(int pKeyCode, KeyEvent pEvent);
	
	/** Invoked right after completely changed to the new scene.*/
	public void onPostLoad()
	{ }
	
	/** Invoked when Activity pauses.*/
	public abstract void onPauseGame();
	
	/** Invoked when Activity resumed.*/
	public abstract void onResumeGame();
	
	/**
	 * Invoked when the current state being paused by another state
	 */
	public void onPauseScene()
	{ setPaused(true); }
	
	/**
	 * Invoked when this state is resumed (ie trying to go back from a paused state)
	 */
	public void onResumeScene()
	{ setPaused(false); }
	
	/**
	 * Invoked when this state is resumed WITH a resultCode (ie trying to go back from a paused state)
	 */
	public void onResumeScene(int resultCode)
	{ onResumeScene(); }
	
}
