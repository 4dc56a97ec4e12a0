/*
 * Runs the game's launcher screen. onLoadEngine sizes a landscape camera to the display, counts
 * launches and, in non-free builds, imports star records from another package's content provider.
 * onLoadScene shows a centred logo while MenuScene loads through AsyncTaskLoader, then switches to
 * the menu once SPLASH_DURATION seconds have passed. MenuScene reaches this activity through two
 * callbacks: one starts activities for a result, the other posts dialog requests to
 * messageHandler. After the menu appears, non-free builds run a license check unless a stored hash
 * already matches, and the handler then shows either a rating prompt or a pending notification.
 */
package com.lordalin.greedyspiders.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.MenuScene;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.utils.AsyncTaskLoader;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.IAsyncCallback;
import com.lordalin.greedyspiders.utils.NotificationService;
import com.lordalin.greedyspiders.utils.Tools;
import com.lordalin.greedyspiders.views.HelpScene;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.MathUtils;

/**
 * Menu's Game Activity
 */
public class MenuActivity extends BaseGameActivity {
	
	/**
	 * Minimum time in seconds the logo stays up, measured from startTime, which onLoadScene sets;
	 * the loader's onComplete compares against it.
	 */
	private final float SPLASH_DURATION = 2.5f;
	
	//Constants for the messages sending to the handler
	public static final int MSG_SHOW_RESET_DIALOG = 1;
	/**
	 * MenuScene sends these codes through dialogCallback and messageHandler dispatches them, so
	 * they must differ from each other and from MSG_CHECK (0).
	 */
	public static final int MSG_CR_DIALOG = 2;
	
	//Cache de texturas
	private Camera mCamera;
	private TextureRegion mTexRegLogo;
	
	private MenuScene mMenuScene;
	private long startTime;
	
	/**
	 * Static so other classes can read the screen size; both stay zero until onLoadEngine copies
	 * them from the default display.
	 */
	public static int CAMERA_WIDTH;
	public static int CAMERA_HEIGHT;
	
	private static final int MSG_CHECK = 0;
	
	//Variables related of the notifications
	private int counter;
	/**
	 * Read from preferences at each launch; answering yes or no in the rating dialog stores false,
	 * which stops later prompts.
	 */
	private boolean showRateMessage;
	
	//Variables related with the License Checker
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Created in onLoadEngine so the license code on the worker thread and the checker callbacks
	 * can post UI work back to the thread that made it.
	 */
	private Handler licenseHandler;
	private ProgressDialog pd;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	//Handler to update the User Interface
	private Handler messageHandler = new Handler()
	{
		
		 @Override
	       public void dispatchMessage(Message msg)
	       {
			 if (msg.what == MSG_CHECK) 
			 {
				 checkMessages();
			 }
			 else if (msg.what == MSG_SHOW_RESET_DIALOG)
			 {
				 showResetGameDialog();
			 }
			 else if (msg.what == MSG_CR_DIALOG)
			 {
				
				 showCRDialog();
			 }
	       }
	};

	@Override
	public Engine onLoadEngine() 
	{	
		// Must exist before showMenuScene can call validateLicense, which posts through
		// licenseHandler.
		licenseHandler = new Handler();
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		Constants.hasContext = true;
		
		LevelsHandler.parseLevels(this);
		
		Tools.density = getResources().getDisplayMetrics().density;
		
		Display display = getWindowManager().getDefaultDisplay();
		// Camera, resolution policy and the static sizes all use the raw display size, so an 800
		// by 480 display gives an 800 by 480 camera at that same ratio.
		CAMERA_WIDTH = display.getWidth();
		CAMERA_HEIGHT = display.getHeight();
		
		BitmapTextureAtlasTextureRegionFactory.setCreateTextureRegionBuffersManaged(true);
		mCamera = new Camera(0,0,CAMERA_WIDTH,CAMERA_HEIGHT);
		
		EngineOptions engineOpts = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);
		engineOpts.setNeedsMusic(true);
		engineOpts.setNeedsSound(true);
		
		engineOpts.getRenderOptions().disableExtensionVertexBufferObjects();
		engineOpts.getTouchOptions().enableRunOnUpdateThread();
		
		// Runs on every engine load, so each launch adds one to the stored play count before the
		// menu can read it in checkMessages.
		counterNotification();
		
		if(!Tools.isFreeVersion(this))
		{
			// Runs synchronously before the Engine is built, so a large import delays startup.
			importStarsFromFree();
		}
		
		return new Engine(engineOpts);
	}
	
	/**
	 * Reads the rate flag and play count, stores count plus one, and hands the new count to
	 * NotificationService; on a first launch the stored and in-memory counter is 1.
	 */
	private void counterNotification()
	{
		SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		showRateMessage = prefs.getBoolean("showRateMessage", true);
		counter = prefs.getInt("counterPlayed", 0);
		prefs.edit().putInt("counterPlayed", ++counter).commit();
		
		NotificationService.runNotificationService(counter, this);
	}
	
	/**
	 * Reached only through MSG_CHECK, which showMenuScene posts; it waits half a second on the
	 * handler's thread before choosing which message to show.
	 */
	private void checkMessages()
	{
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		//Every third launch ask for a rating, otherwise show any pending notification
		if(counter % 3 == 0 && showRateMessage)
		{
			showRateMessage();
		}
		else if(NotificationService.notificationData != null)
		{
			NotificationService.proccessNotificationMessage(NotificationService.notificationData, this);
		}
	}
	
	/**
	 * Yes opens this package's store page and No stays silent, but both store false; Later has no
	 * listener, so the flag stays true and the prompt returns at the next multiple of three.
	 */
	private void showRateMessage()
	{
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.rate_title);
		dialogBuilder.setMessage(R.string.rate_message);
		
		dialogBuilder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				prefs.edit().putBoolean("showRateMessage", false).commit();
			}
		});
		
		dialogBuilder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				prefs.edit().putBoolean("showRateMessage", false).commit();
			}
		});
		
		dialogBuilder.setNeutralButton(R.string.rate_later, null);
		dialogBuilder.show();
	}
	
	@Override
	public void onLoadResources() 
	{
    	// Atlas sides are the dip sizes converted by Tools.dipToPixel and rounded up to powers of
    	// two, enough to hold the logo placed at the origin.
    	BitmapTextureAtlas mTexture = new BitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(320)), TextureOptions.BILINEAR);
		mTexRegLogo = BitmapTextureAtlasTextureRegionFactory.createFromResource(mTexture, this, R.drawable.logo_lordalin, 0, 0);
		mEngine.getTextureManager().loadTexture(mTexture);
	}
	
	@Override
	public Scene onLoadScene() 
	{		
		// Taken before the loader starts, so load time counts toward the splash duration.
		startTime = System.currentTimeMillis(); 
		//Cargo escena de presentacion
		final Scene splashScene = new Scene();

    	// Centres the logo: x is half the camera width minus half the logo width, and y is worked
    	// out the same way.
    	Sprite spriteLogo = new Sprite(CAMERA_WIDTH/2-mTexRegLogo.getWidth()/2, CAMERA_HEIGHT/2-mTexRegLogo.getHeight()/2,mTexRegLogo);
    	splashScene.attachChild(spriteLogo);
		
    	//Inicializo cache de la escena de menu
		mMenuScene = new MenuScene(mEngine, getApplicationContext());
		
		// workToDo only loads the menu's resources; onComplete builds the scene, finishes loading,
		// then decides whether the splash has lasted long enough.
		IAsyncCallback callback = new IAsyncCallback()
		{
			public void workToDo()
			{
				mMenuScene.onLoadResources();
			}
			
			public void onComplete()
			{
				mMenuScene.onLoadScene();
				mMenuScene.onLoadComplete();
				
				long currTime = System.currentTimeMillis();
				// If loading took 1.0 s, 1.5 s remain and a timer is registered; if it took 3.0 s,
				// the menu is shown at once.
				float difTime = (currTime - startTime) / 1000f;
				if(difTime >= SPLASH_DURATION)
				{
					showMenuScene();
				}
				else
				{
					float remainingTime = SPLASH_DURATION-difTime;
					 // The engine calls the TimerHandler once the remaining seconds pass, and it
					 // then calls showMenuScene.
					 mEngine.registerUpdateHandler(new TimerHandler(remainingTime, new ITimerCallback() 
	                 {                      
	                         public void onTimePassed(final TimerHandler pTimerHandler) 
	                         {
	                        	showMenuScene();
	                         }
	                 }));
				}
			}
		};
		
		new AsyncTaskLoader().execute(new IAsyncCallback[] {callback});
		
		// Every activity MenuScene asks for starts with request code 0; onActivityResult passes
		// only the result code back to the scene.
		mMenuScene.intentCallback = new Callback<Intent>() 
		{
			public void onCallback(final Intent pIntent) 
			{
				MenuActivity.this.startActivityForResult(pIntent, 0);
			}
		};
		
		// MenuScene may call this from a non-UI thread; posting to messageHandler moves dialog
		// creation to the handler's thread, and other values are dropped.
		mMenuScene.dialogCallback = new Callback<Integer>()
		{
			public void onCallback(Integer pMsgValue)
			{
				if(pMsgValue == MSG_SHOW_RESET_DIALOG)
				{
					sendMsgResetDialog();
				}
				else if(pMsgValue == MSG_CR_DIALOG)
				{
					sendMsgCopyrightDialog();
				}
			}
		};
		
    	return splashScene;
	}
	
	public void sendMsgResetDialog()
	{
		messageHandler.sendEmptyMessage(MSG_SHOW_RESET_DIALOG);
	}
	
	public void sendMsgCopyrightDialog()
	{
		messageHandler.sendEmptyMessage(MSG_CR_DIALOG);
	}
	
	@Override
	public void onLoadComplete() 
	{

	}
	
	/**
	 * Not cancelable, so the user must choose; only Yes changes anything, by calling resetGame.
	 */
	private void showResetGameDialog()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String confirmResetGame = getString(R.string.confirm_reset_game);
	    
	    builder.setTitle(getString(R.string.reset_game));
	    builder.setMessage(confirmResetGame)
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
	        		   {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				        	   resetGame();
				           }
				       })
	           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
	        		   {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				        	    
				           }
	           });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * The text view is filled after create() but before show(), which works because the inflated
	 * layout is set on the builder.
	 */
	private void showCRDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = View.inflate(this, R.layout.cr_dialog, null);
        builder.setView(layout);
	    builder.setTitle(getString(R.string.copyright_title));
	    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	        		{
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	    
			           }
			     });
	    

	    AlertDialog alert = builder.create();
	    TextView crText = (TextView)layout.findViewById(R.id.cr_text);
	    String crString = getString(R.string.cr_text);
	    crText.setText(crString);
	    alert.show();
	}
	
	/**
	 * Deletes every star row and removes the per-scenario last-page keys (scenario key plus
	 * "_last_page"), every help flag and lastTipNumber. The play count, rate flag, validCopyKey
	 * and starsImported stay, so a reset neither re-runs the license check nor re-imports stars.
	 */
	private void resetGame()
	{
		StarsDBAdapter.getInstance(this).deleteAll();
		
		SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = prefs.edit();
		
		
		for(ScenarioName scenarioName:ScenarioName.values())
		{
			editorPrefs.remove(scenarioName.getKey()+"_last_page");
		}
		
		
		for(HelpScene.HelpKeys helpKey:HelpScene.HelpKeys.values())
		{
			editorPrefs.remove(helpKey.mPrefKey);
		}
		
		editorPrefs.remove("lastTipNumber");
		editorPrefs.commit();
		
	}
	
	/**
	 * Order: show the menu, start the license check if needed, restore music, then queue MSG_CHECK
	 * so prompts appear over the menu.
	 */
	private void showMenuScene()
	{
		mEngine.setScene(mMenuScene);
		if(!Tools.isFreeVersion(this))
		{
			validateLicense();
		}
		
		//Restore
		mMenuScene.restoreMusic();
		
		messageHandler.sendEmptyMessage(MSG_CHECK);
	}
	
	
	private void validateLicense()
	{
    	//Continuar con el chequeo de la licencia
        String androidId = Tools.getAndroidId(this);
        // allow() must build this hash the same way, or the stored key never matches and every
        // launch checks again.
        String hash = Tools.MD5(androidId + "1912");
        
        SharedPreferences shPrefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
        String validCopyKey = shPrefs.getString("validCopyKey", ""); 
        boolean validated = hash.equals(validCopyKey);
        if(!validated)
        {
        	licenseHandler.post(new Runnable() {
				public void run() {
					pd = ProgressDialog.show(MenuActivity.this, "", getString(R.string.validating), true,
							false);
				}
			});
       
            new Thread() 
            {
    			public void run() 
    			{
    				mChecker = new LicenseChecker(
    						MenuActivity.this, new ServerManagedPolicy(MenuActivity.this,
    		                		new AESObfuscator(Constants.SALT, getPackageName(), 
    		                		Tools.getAndroidId(MenuActivity.this))), BASE64_PUBLIC_KEY);
    				mChecker.checkAccess(mLicenseCheckerCallback);  
    			}
            }.start();
        }
	}
	
	/**
	 * Three outcomes: allow stores the hash so later launches skip the check, while dontAllow and
	 * applicationError both end in the blocking invalid-copy dialog. Both UI paths return early if
	 * the activity is finishing.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    	
    	public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
    		
            String androidId = Tools.getAndroidId(MenuActivity.this);
            String hash = Tools.MD5(androidId + "1912");
            SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("validCopyKey", hash);
            editor.commit();
    		
            dismissProgressDialog();
    	}

    	public void dontAllow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        	displayNotAllowResult();
    	}
    	
    	 public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
             // An error while setting up or calling the license checker
             // is treated as a failed check.
    		 Log.d("Licence Error", errorCode.toString());
             dontAllow();
         }
    }
	
    /**
     * Posted through licenseHandler, so pd.dismiss() runs on the thread that created it in
     * onLoadEngine rather than on the thread that delivered the result.
     */
    private void dismissProgressDialog()
    {
    	licenseHandler.post(new Runnable() {
    	    public void run() {
    	    	pd.dismiss();
    	    }
    	});
    }
    
    /**
     * The dialog is not cancelable and its search key is disabled, so the invalid-copy layout
     * stays on screen; leaving is left to views in that layout, such as closeApp.
     */
    private void displayNotAllowResult() 
    {
    	licenseHandler.post(new Runnable() {
    	    public void run() {
    	    	pd.dismiss();
    	    
    	    	Dialog dialog = new Dialog(MenuActivity.this) 
    	    	{
    	        	@Override
    	        	public boolean onSearchRequested() {
    	        		return false;
    	        	}
    	         };
    	    	
    	    	dialog.setTitle(getString(R.string.invalid_copy));
    	    	View v =  View.inflate(MenuActivity.this, R.layout.invalid_copy_dialog, null);
    	    	dialog.setContentView(v);
    	    	dialog.setCancelable(false);
    	    	dialog.show();
    	    	
    	    }
    	});
    }
    
    
	/**
	 * Imports only when the local star total is zero and the import has never been tried. Each
	 * row's scenario_key, level and star columns go to saveStar. The finally block sets
	 * starsImported even when the query returns null or throws, so the import is tried at most
	 * once.
	 */
	private void importStarsFromFree()
	{
		Cursor levelsCursor = null;
		SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		boolean starsImported = prefs.getBoolean("starsImported", false);
		StarsDBAdapter starAdapter = StarsDBAdapter.getInstance(this);
		int totalStars = starAdapter.getTotalStars();
		
		if(totalStars<=0 && !starsImported)
		{
			try
			{
				Uri starsUri = Uri.parse("content://com.lordalin.greedyspiders.free/levels");
		    	levelsCursor = getContentResolver().query(starsUri, new String[]{"scenario_key","level","star"}, null, null, null);
		        
			    if (levelsCursor != null && levelsCursor.moveToFirst()) 
			    {
			    	do
			    	{
						String scenario = levelsCursor.getString(0);
			    		int level = levelsCursor.getInt(1);
			    		int star = levelsCursor.getInt(2);
			    		starAdapter.saveStar(scenario, level, star);
			            
					}while(levelsCursor.moveToNext());
			    }
			}
			finally
			{
				prefs.edit().putBoolean("starsImported", true).commit();
						
				if(levelsCursor!=null)
				{
					levelsCursor.close();
				}
			}
		}
	}
	
	/**
	 * Returns false with no scene yet. A non-null answer from the scene wins; Back on the menu
	 * opens the quit dialog and consumes nothing; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(mMenuScene==null)
		{
			return false;
		}
		
		Boolean onSceneKeyPressed = mMenuScene.onKeyPressed(keyCode);
		if(onSceneKeyPressed!=null)
		{
			return onSceneKeyPressed;
		}
		
		if(mEngine.getScene() == mMenuScene && keyCode == KeyEvent.KEYCODE_BACK )
		{
			AlertDialog.Builder exitDialog = new AlertDialog.Builder(MenuActivity.this);
			exitDialog.setTitle(getString(R.string.quit));
			exitDialog.setMessage(getString(R.string.quit_message));
			
			exitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	finishGame();
	            }
			});
			
			exitDialog.setNegativeButton(getString(R.string.no), null);
			exitDialog.show();
			
			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event); 
	    }
	}
	
	/**
	 * Request and data are ignored; only the result code reaches the scene.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(mMenuScene!=null)
		{
			mMenuScene.onActivityResult(resultCode);
		}
	}
	 
	public void onResumeGame()
	{
		super.onResumeGame();
		
		//Music logic is done in here
		mMenuScene.restoreMusicAndSounds();
	}
	
	@Override
    public void onPauseGame()
    {
		super.onPauseGame();
		
		// Music may not be loaded yet during the splash, so both the scene and its theme music are
		// checked first.
		if(mMenuScene!=null && mMenuScene.themeMusic!=null)
		{
	        if (mMenuScene.themeMusic.isPlaying())
	        {
	            mMenuScene.themeMusic.pause();
	        }
		}
    }
	
	@Override
	protected void onResume() {
		// Tools.checkContext runs before the base class resumes the engine.
		Tools.checkContext();
		super.onResume();
	}
	
	public void closeApp(View v)
	{
		finishGame();
	}
	
	/**
	 * Finishes the activity and then kills its own process, which also drops static state such as
	 * the camera sizes and Constants.hasContext.
	 */
	private void finishGame()
	{
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
