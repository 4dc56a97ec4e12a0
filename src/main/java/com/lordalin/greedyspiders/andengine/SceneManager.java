/*
 * An abstract game activity that sets up the engine and camera, keeps a stack of scene states, a
 * string-keyed resource cache and pooled entity detachment. onLoadEngine sizes the scene from the
 * display, builds a zoom camera, gesture detectors and the engine. pushState, changeState and
 * popState call the state hooks in a fixed order and make the top state the engine's scene. Key
 * and pause/resume events go to the top state only. showLoadingScene covers the current state with
 * a modal, loads the target's resources, then applies the transition on the update thread.
 */
package com.lordalin.greedyspiders.andengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.scenes.LoadingScene;
import com.lordalin.greedyspiders.utils.AnalyticsTracker;
import com.lordalin.greedyspiders.utils.AsyncTaskLoader;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.IAsyncCallback;
import com.lordalin.greedyspiders.utils.Tools;
import com.lordalin.greedyspiders.views.CameraGestureDetector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.WakeLockOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchController;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchException;
import org.anddev.andengine.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.ui.activity.LayoutGameActivity;
import org.anddev.andengine.util.pool.EntityDetachRunnablePoolItem;
import org.anddev.andengine.util.pool.EntityDetachRunnablePoolUpdateHandler;

public abstract class SceneManager
	extends LayoutGameActivity
{
	public static final int DEF_RES_CACHE_SIZE = 1000;
		
	public enum SoundType { ALL, FX, NONE }
	/**
	 * Stays null until restoreSoundsConfig or setSoundType runs; the constructor does not set it.
	 */
	private SoundType mSoundType;
	
	/**
	 * Both are -1 from the constructor until onLoadEngine computes the scene size.
	 */
	private int mWidth, mHeight;
	private float mTimeDilation;
	
	private EngineOptions.ScreenOrientation mOrient;
	private boolean mFullscreen;
	private Camera mCamera;
	/**
	 * Synchronized so that each single get, put or remove is atomic across threads.
	 */
	private Map<String,Object> mResourceCache;
	/**
	 * Registered with the engine in onLoadEngine; detachEntity only queues work on it.
	 */
	private EntityDetachRunnablePoolUpdateHandler mDetachHandler = new EntityDetachRunnablePoolUpdateHandler();
	/**
	 * The top of the stack is the current state; states below it are paused, not destroyed.
	 */
	private Stack<SceneState> mStates = new Stack<SceneState>();
	
	public CameraGestureDetector mCameraGestureDetector;
	public GestureDetector mCGDetector;
	/**
	 * Null when multitouch is unsupported or its construction fails, so callers must null-check.
	 */
	public PinchZoomDetector mPinchZoomDetector;
	
	public Camera getCamera()
	{ return mCamera; }
	public void setCamera(Camera c)
	{ mCamera = c; }
	public int getScreenWidth()
	{ return mWidth; }
	public int getScreenHeight()
	{ return mHeight; }
	public float getTimeDilation()
	{ return mTimeDilation; }
	public void setTimeDilation(float t)
	{ mTimeDilation = t; }
	public SoundType getSoundType() {
		return mSoundType;
	}

	public void setSoundType(SoundType mSoundType) {
		this.mSoundType = mSoundType;
	}

	public SceneManager(EngineOptions.ScreenOrientation so, boolean fullscreen, int cache_size) 
	{		
		// cache_size is only the initial capacity; the map still grows past it.
		mResourceCache = Collections.synchronizedMap(new HashMap<String, Object>(cache_size));		
		setCamera(null);
		mHeight = mWidth = -1;
		mOrient = so;
		mFullscreen = fullscreen;
		setTimeDilation(1);
	}
    
    public enum StateAction
    {
    	PUSH,
    	CHANGE,
    	POP
    }
    
    /**
     * Without a result code, a POP transition uses popState().
     */
    public void showLoadingScene(final SceneState pFromScene, final SceneState pToScene,
			final StateAction pStateAction) {
    	showLoadingScene(pFromScene, pToScene, pStateAction, null);
    }
    
    /**
     * The modal is shown as a child of pFromScene before loading starts. The callback's workToDo
     * loads the target's resources and onComplete applies pStateAction. pResult only matters for
     * POP.
     */
    public void showLoadingScene(final SceneState pFromScene, final SceneState pToScene,
    							final StateAction pStateAction, final Integer pResult)
    {
	    	LoadingScene loadingScene = new LoadingScene(getCamera());
	    	loadingScene.loadModal();
	    	
	    	// Show loading modal window
	    	pFromScene.setChildScene(loadingScene, false, true, true);
	    	
	    	// Configure callback
	    	IAsyncCallback callback = new IAsyncCallback() {
	        	@Override            
	        	public void workToDo()
	        	{
	        		// With POP the destination is the state beneath the top, so pToScene can be
	        		// null and nothing is loaded.
	        		if(pToScene != null) {
	        			pToScene.onLoadResources();
	        		}
	        	}
	       
	        	@Override
	        	public void onComplete()
	        	{
	        		// The transition and clearing of the modal are posted to the engine's update
	        		// thread, not run on the thread that calls onComplete. The child scene is
	        		// cleared after the transition, so a pushed-over pFromScene no longer shows
	        		// the modal when it resumes.
	        		getEngine().runOnUpdateThread(new Runnable() {
	        			public void run() {
	        		        // Change state
	        		        if(pStateAction == StateAction.PUSH)
	        		        	pushState(pToScene);
	        		        else if(pStateAction == StateAction.CHANGE)
	        		        	changeState(pToScene);
	        		        else if(pStateAction == StateAction.POP)
	        		        	if(pResult == null)
	        		        		popState();
	        		        	else
	        		        		popState(pResult.intValue());
	        		        
	        		        // Clear child scene
	        		        pFromScene.clearChildScene();
	        			}
	        		});
	        	}
	        };
	        
	        // Run AsyncTaskLoader
	        new AsyncTaskLoader().execute(callback);
    }
    
    public void restoreSoundsConfig() {
		final SharedPreferences pPrefs = this.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		// A missing key reads as 0, which maps to ALL; 1 maps to FX and any other value to NONE.
		final int pGameSounds = pPrefs.getInt("gameSounds", 0);
    	
		if(pGameSounds == 0)
			this.setSoundType(SoundType.ALL);
		else if(pGameSounds == 1)
			this.setSoundType(SoundType.FX);
		else
			this.setSoundType(SoundType.NONE);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!mStates.empty())
		{
			// A null answer falls through to the activity's default handling. A non-null Boolean
			// is returned as is.
			Boolean handled = mStates.peek().onKeyDown(keyCode, event);
			if (handled != null) return handled;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!mStates.empty())
		{
			Boolean handled = mStates.peek().onKeyUp(keyCode, event);
			if (handled != null) return handled;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPauseGame()
	{
		// The engine pauses first, then the top state hears of it. An empty stack only pauses the
		// engine.
		super.onPauseGame();
		
		if (!mStates.empty())
		{
			mStates.peek().onPauseGame();
		}
	}
	
	@Override
	public void onResumeGame()
	{
		super.onResumeGame();
		
		if (!mStates.empty())
		{
			mStates.peek().onResumeGame();
		}
	}
	
	public Object addResource(String id, Object res) 
	{
		// containsKey is true even for an id stored with a null value, so such an id also throws.
		if (mResourceCache.containsKey(id))
		{
			throw new IllegalStateException("ERROR: Resource Cache already has resource with an ID of '" + id + "'");
		}
		mResourceCache.put(id, res);
		// Returns res so a load can be cached and assigned in one expression.
		return res;
	}
	public Object getResource(String id)
	{
		return mResourceCache.get(id);
	}
	public boolean removeResource(String id)
	{
		// False when the id is absent or its stored value was null.
		return mResourceCache.remove(id) != null;
	}
	public void detachEntity(IEntity pEntity)
	{
		// Detachment is deferred to the pooled handler, which the engine runs on its update pass,
		// rather than done during the caller's current step.
		EntityDetachRunnablePoolItem item = mDetachHandler.obtainPoolItem();
		item.setEntity(pEntity);
		mDetachHandler.postPoolItem(item);
	}
	/**
	 * Replaces the top: old top gets onDestroy, the new state gets onLoad, is set on the engine,
	 * then gets onPostLoad, and a page view is tracked under its simple class name.
	 */
	public final void changeState(SceneState pNewState)
	{
		if (!mStates.empty())
		{
			//destroy current state
			mStates.pop().onDestroy();
		}
		//load and make current new state
		mStates.push(pNewState);
		mStates.peek().onLoad();
		getEngine().setScene(mStates.peek());
		mStates.peek().onPostLoad();
		
		// Send analytics
		AnalyticsTracker.getInstance(this).trackPageView(mStates.peek().getClass().getSimpleName());
	}
	/**
	 * Like changeState, but the old top only gets onPauseScene and stays on the stack for
	 * popState.
	 */
	public final void pushState(SceneState pNewState)
	{
		if (!mStates.empty())
		{
			//pause current state
			mStates.peek().onPauseScene();
		}
		//push new state and load
		mStates.push(pNewState);
		mStates.peek().onLoad();
		getEngine().setScene(mStates.peek());
		mStates.peek().onPostLoad();
		
		// Send analytics
		AnalyticsTracker.getInstance(this).trackPageView(mStates.peek().getClass().getSimpleName());
	}
	/**
	 * If a state remains, it is resumed and set on the engine. If the stack empties, the engine
	 * keeps its current scene.
	 */
	public final void popState()
	{
		if (!mStates.empty())
		{
			//destroy old state
			mStates.pop().onDestroy();
		}
		if (!mStates.empty())
		{
			//resume current state
			mStates.peek().onResumeScene();
			getEngine().setScene(mStates.peek());
			
			// Send analytics
			AnalyticsTracker.getInstance(this).trackPageView(mStates.peek().getClass().getSimpleName());
		}
	}
	/**
	 * Same as popState() but passes resultCode to the resumed state and tracks no page view.
	 */
	public final void popState(int resultCode)
	{
		if (!mStates.empty())
		{
			//destroy old state
			mStates.pop().onDestroy();
		}
		if (!mStates.empty())
		{
			//resume current state
			mStates.peek().onResumeScene(resultCode);
			getEngine().setScene(mStates.peek());
		}
	}
	/**
	 * Each pop resumes and shows the next state before it is itself popped, so every intermediate
	 * state gets onResumeScene and a page view.
	 */
	public final void clearStates()
	{
		while (!mStates.empty())
		{
			popState();
		}
		getEngine().setScene(null);
	}


	@Override
	public Engine onLoadEngine() 
	{
		final Display display = getWindowManager().getDefaultDisplay();
        // The display size reflects the current orientation.
        int panelHeight = display.getHeight();        
        
        //Config density
        float density = Tools.LOWDEF_DENSITY;
        String assetBaseDpi = "gfx/lowdef/";
        // Displays taller than 320 pixels use the high-density assets, e.g. 800x480 landscape
        // gives height 480, so hidef.
        if(panelHeight > 320) {
        	density = Tools.HIDEF_DENSITY;
        	assetBaseDpi = "gfx/hidef/";
        }
        Tools.density = density;
        Tools.assetBaseDpi = assetBaseDpi;
		
	    Tools.tabletFactor = 0.8888889f; 
		
	    // Scene size must adapt to screen ratios 	    
		float screenRatio = (float)display.getWidth() / (float)display.getHeight();		
		// Height is fixed at BASE_HEIGHT times density. Width scales by the display's width/height
		// ratio, so the camera has the screen's aspect. With an 800x480 display the ratio is about
		// 1.667, so width is about 1.667 times height.
		mWidth = (int) (Tools.BASE_HEIGHT * density * screenRatio);
		mHeight = (int) (Tools.BASE_HEIGHT * density);
		
		// Must stay a ZoomCamera: the gesture detector below casts mCamera to ZoomCamera.
		setCamera(new ZoomCamera(0, 0, getScreenWidth(), getScreenHeight()));
		EngineOptions engineOpt = new EngineOptions(mFullscreen, mOrient,
				new RatioResolutionPolicy(getScreenWidth(), getScreenHeight()),
				mCamera
		).setNeedsMusic(true).setNeedsSound(true);
		engineOpt.setWakeLockOptions(WakeLockOptions.SCREEN_ON);		
		engineOpt.getRenderOptions().disableExtensionVertexBufferObjects();
		// Touch events are handled on the update thread, the same thread showLoadingScene posts
		// transitions to.
		engineOpt.getTouchOptions().enableRunOnUpdateThread();
		
		mCameraGestureDetector = new CameraGestureDetector((ZoomCamera) mCamera);
		mCGDetector = new GestureDetector(mCameraGestureDetector);
		
		//init a pinch zoom detector if supported (EXPERIMENTAL)
 		if(MultiTouch.isSupportedByAndroidVersion()) {
 			try {
 				//init pinch zoom detector only if supported by this device and android version
 				mPinchZoomDetector = new PinchZoomDetector(mCameraGestureDetector);
 			}
 			catch(final MultiTouchException e) {
 				mPinchZoomDetector = null;
 			}
 		}
 		else
 			mPinchZoomDetector = null;
		
		final Engine engine = new Engine(engineOpt);
		// Without this registration, items posted by detachEntity would never run.
		engine.registerUpdateHandler(mDetachHandler);
		
		BitmapTextureAtlasTextureRegionFactory.setCreateTextureRegionBuffersManaged(true);
	         
		if(Configuration.testMode)
			engine.registerUpdateHandler(new  FPSLogger());

		//multitouch? EXPERIMENTAL
		if(MultiTouch.isSupported(this))
	         try {
	        	 engine.setTouchController(new MultiTouchController());	      	       
	         } 
	         catch (MultiTouchException e) {
	        	 e.printStackTrace();
	         }
		//end multitouch
		
		return engine;
	}
	
	@Override
	public Scene onLoadScene() 
	{
		// No initial scene; the state methods set the engine's scene later through setScene.
		return null;
	}
	@Override
	public void onLoadResources() 
	{		
	}
}
