/*
 * Runs one level of a spider-web puzzle. The player cuts web edges, burns nodes, places decoys or
 * rescues bugs, and after each action every spider steps to its best node; the level is won when
 * only decoys remain in the prey list and lost when a spider lands on a bug. Touch events and
 * D-pad keys feed the same down/move/up callbacks, which change the level graph and prey list and
 * then call moveSpiders, which checks catches, freed bugs and the win. Sprites live in five layer
 * entities created in onLoad, and the pause, win and game-over modals are prebuilt child scenes
 * read back by fixed child indexes. Textures loaded here go into one list that onDestroy unloads,
 * while timer and update handlers drive idle animations, fire paths and delayed effects.
 */
package com.lordalin.greedyspiders.scenes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.andengine.ParallaxBackground2d;
import com.lordalin.greedyspiders.andengine.ParallaxBackground2d.ParallaxBackground2dEntity;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.andengine.SceneManager.SoundType;
import com.lordalin.greedyspiders.andengine.SceneManager.StateAction;
import com.lordalin.greedyspiders.andengine.SceneState;
import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.BugType.BugOrientation;
import com.lordalin.greedyspiders.enums.DecoyType;
import com.lordalin.greedyspiders.enums.GraphicQuality;
import com.lordalin.greedyspiders.enums.Provider;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.model.Background;
import com.lordalin.greedyspiders.model.Background.BackgroundType;
import com.lordalin.greedyspiders.model.Backgrounds;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.BugBehavior;
import com.lordalin.greedyspiders.model.BugBehavior.BugAction;
import com.lordalin.greedyspiders.model.CutThreadFX;
import com.lordalin.greedyspiders.model.Decoy;
import com.lordalin.greedyspiders.model.Edge;
import com.lordalin.greedyspiders.model.FirePathFX;
import com.lordalin.greedyspiders.model.HighlightFX;
import com.lordalin.greedyspiders.model.Hint;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.model.LineOverPattern;
import com.lordalin.greedyspiders.model.MiracleMistFX;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.NodeTaker;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Scenario;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.model.Spider.SpiderAction;
import com.lordalin.greedyspiders.scenes.DialogScene.ButtonAlign;
import com.lordalin.greedyspiders.scenes.DialogScene.DialogButton;
import com.lordalin.greedyspiders.scenes.HelpScene.HelpKeys;
import com.lordalin.greedyspiders.utils.CollectionIds;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.TiledPropsUtil;
import com.lordalin.greedyspiders.utils.Tools;
import com.lordalin.greedyspiders.views.ActionPanel;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.modifier.PathModifier.Path;
import org.anddev.andengine.entity.modifier.RotationAtModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.sprite.batch.SpriteBatch;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder.TextureAtlasSourcePackingException;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;
import org.jgrapht.Graphs;

/**
 * Resources and the three modals are built once in onLoadResources, the level in onLoad and the
 * opening highlight in onPostLoad. reloadLevel and loadNextLevel rebuild only the level part and
 * reuse textures, modals and the ad view.
 */
public class GameScene extends SceneState 
	implements Scene.IOnSceneTouchListener {
	
	/**
	 * Static, so every GameScene instance shares it. showModalScene sets it, and so does
	 * showHelpModal when help opens straight over play. hideModalScene clears it, hideHelpModal
	 * clears it once no child scene is left, and every level load clears it.
	 */
	public static boolean paused;
	/**
	 * Static flag set by moveSpiders when only decoys are left. While it is true the one-second
	 * idle timer does nothing, touches and the D-pad center key start no action, and the back-key
	 * branch of onKeyDown is skipped. Every level load clears it.
	 */
	public static boolean hasWon;
	
	/**
	 * Child indexes of the five empty Entity layers attached first in onLoad; getChild(LAYER_*)
	 * depends on those layers staying the scene's first five children. Children draw in attach
	 * order, so from the bottom up come the web, the preys, the spiders, the over-patterns and the
	 * bugs that fly away.
	 */
	private static int LAYER_BACKGROUND = 0;
	private static int LAYER_PREY = 1;
	private static int LAYER_SPIDER = 2;
	private static int LAYER_OVERPATTERNS = 3;
	private static int LAYER_OVERBUGS = 4;
	
	// ================================================================
	// Commons
	// ================================================================	
	
	private GraphicQuality graphicQuality;
	/**
	 * Level being played. reloadLevel replaces it with LevelsHandler.getCurrentLevel and
	 * loadNextLevel with getNextLevel. Its graph, spiders and preys are the live game state that
	 * every action callback changes.
	 */
	private Level mSelectedLevel;
	private ZoomCamera mCamera;
	/**
	 * Every texture this scene loaded to hardware. Background and over-pattern textures are added
	 * only when they were not on hardware yet. unloadResources unloads the whole list in
	 * onDestroy.
	 */
	private ArrayList<ITexture> mTexturesCache;
	private ActionPanel mActionPanel;
	/**
	 * Prebuilt modal scenes. Each has its dimming rectangle as child 0 and its modal sprite as
	 * child 1, and showModalScene and hideModalScene read them by those indexes.
	 */
	private DPadCameraScene mPauseScene;
	private DPadCameraScene mWinScene;
	private DPadCameraScene mGameOverScene;
	private HelpScene mHelpScene;
	private ParallaxBackground2d mParallaxBckg;
	/**
	 * Banner view created by putAdds on the UI thread. showAds and hideAds change it only when
	 * mustShowAds passes, the same test that decided in onLoad whether putAdds ran.
	 */
	private View adView;
	private Sprite mSpriteFinger;
	private Music gameMusic;
	/**
	 * Name of the asset now held in gameMusic, so loadLevelMusic can keep the same track across
	 * levels that name the same asset.
	 */
	private String lastMusicAsset;
	
	// Listeners
	private TimerHandler updateBugsHandler;
	/**
	 * Both handlers are registered on every level load. updateBugsHandler fires once a second for
	 * idle spider and bug animations, and this one runs every frame to advance fire paths.
	 * reloadLevel and loadNextLevel clear all update handlers before loadLevelCommons registers
	 * them again, so only one of each is active.
	 */
	private IUpdateHandler updateFirePathHandler;
	
	// Fire path
	private List<FirePathFX> firePaths = new ArrayList<FirePathFX>();
	/**
	 * Extinct fire paths are collected here while updateFirePaths iterates firePaths and removed
	 * after the loop, because removing inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private List<FirePathFX> firePathsToRemove = new ArrayList<FirePathFX>();
	/**
	 * Index of the next sprite to highlight in makeHighlightEffect's repeating timer; reset to 0
	 * each time the effect starts.
	 */
	private int highlightCounter;
	/**
	 * Node removed by the last burn action. updateFirePaths waits until FirePathFX.burnCounter is
	 * back to 0, then makes the bug nearest this node react and clears the field, so that happens
	 * once per burn.
	 */
	private Node burnedNode;
	
	// Use controls
	private float dPadAcceleration = 1f;
	/**
	 * Direction keys held down, set in onKeyDown and cleared in onKeyUp. A held direction also
	 * adds its step when another key arrives. dPadAcceleration grows by 1.1 on each repeated press
	 * of a held direction while it is below 4, and resets to 1 once no direction is held.
	 */
	private boolean dPadLeftPressed;
	private boolean dPadRightPressed;
	private boolean dPadUpPressed;
	private boolean dPadDownPressed;
	/**
	 * True between D-pad center down and up. While it is set, every pointer move also calls the
	 * current action's move callback, which can cancel the mark if the pointer strays.
	 */
	private boolean dPadCenterPressed;
	
	
	// ================================================================
	// Panel Actions
	// ================================================================
	
	private int mCurrentActionPoints;
	
	// ================================================================
	// Helpers
	// ================================================================
	
	private Text mLevelText;
	private Font mLevelFont;
	/**
	 * Edge picked by a cut action's down event and tinted red until the up callback cuts it or a
	 * cancel turns it white again. Its hasMarkedForDelete flag keeps cancelMarkedEdge away from an
	 * edge already cut.
	 */
	private Edge markedEdge;
	/**
	 * Node picked by a decoy, burn or rescue down event and tinted red. All three actions share
	 * this field, so a down event while any node is marked is ignored.
	 */
	private Node markedNode;
	/**
	 * Time of the previous up event. An up that arrives within 160 ms of it counts as a second tap
	 * and cancels the pending action instead of starting one.
	 */
	private long tapTimestamp;
	private TimerTask timerTapTask;
	/**
	 * Single pending delay for the last tap's up callback. Each new tap cancels the old Timer
	 * before creating another, so at most one delayed action is waiting.
	 */
	private Timer timerTap;
	
	// ================================================================
	// Textures Regions
	// ================================================================

	private TextureRegion mTexRegFinger;
	private TextureRegion mTexRegModal;
	private TextureRegion mTexRegModalTitlePause;
	private TextureRegion mTexRegModalTitleLose;
	
	private TextureRegion mTexRegFire;
	private TextureRegion mTexRegHintFire;
	private TextureRegion mTexRegPoint;
	private TextureRegion mTexRegEdge;
	private TextureRegion mTexRegNode;
	private TextureRegion mTexRegSpiderVein;

	/**
	 * Star title tiles. showWinModal selects tile 3 - stars, so three stars use tile 0 and one
	 * star uses tile 2.
	 */
	private TiledTextureRegion mTexRegStars;	
	private TiledTextureRegion mTexRegSpiderAngrySparks;
	private TiledTextureRegion mTexRegModalBtnLevels;
	private TiledTextureRegion mTexRegModalBtnHelp;
	/**
	 * Six tiles for the sound button, two per sound setting: even tile n shows setting n / 2 and
	 * the odd tile after it is its pressed look, as used by switchSounds and the callback below.
	 */
	private TiledTextureRegion mTexRegModalBtnSound;
	private TiledTextureRegion mTexRegModalBtnRestart;
	private TiledTextureRegion mTexRegModalBtnBack;
	private TiledTextureRegion mTexRegModalBtnNext;
	private TiledTextureRegion mTexRegModalBtnRetry;
	private TiledTextureRegion mTexRegModalBtnHint;

	// ================================================================
	// Listeners
	// ================================================================

	// Button Switch Sound
	private Callback<BaseSprite> mCallbackBtnSwitchSound = new Callback<BaseSprite>() {
		@Override
		public void onCallback(BaseSprite pCallbackValue) {
			TiledSprite btnSound = (TiledSprite) pCallbackValue;
			int currentTileIndex = btnSound.getCurrentTileIndex();
			
			// Tiles cycle 0/1 → 2, 2/3 → 4 and 4/5 → 0. A touch arrives here on the odd pressed
			// tile that switchSounds set on down, e.g. 1 + 1 = 2. A D-pad press arrives on the
			// even tile, e.g. 0 + 2 = 2. Either way the stored setting is tile / 2, so it is
			// always 0, 1 or 2.
			if(currentTileIndex == 4 || currentTileIndex == 5) {
				currentTileIndex = 0;
			} else {
				if(currentTileIndex % 2 == 0)
					currentTileIndex = currentTileIndex + 2;
				else
					currentTileIndex = currentTileIndex + 1;
			}
			
			btnSound.setCurrentTileIndex(currentTileIndex);
			
			// The setting is saved as "gameSounds". showMusicButtonInModal reads it back and shows
			// tile setting × 2 the next time a modal opens.
			SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("gameSounds", currentTileIndex / 2);
	    	editor.commit();
	    	
	    	playSound("fx_glup");
	    	getSmgr().restoreSoundsConfig();
	    	
	    	// After the tile change, the open D-pad modal re-marks its selected button.
	    	if(Tools.isUsingDPad && 
					getChildScene() != null && 
					getChildScene() instanceof DPadCameraScene) {
				DPadCameraScene pDPadCameraScene = (DPadCameraScene) getChildScene();
				pDPadCameraScene.remarkPadSelection();
			}
		}
	};
	
	// Cut edge actions
	private Callback<PointF> mCutEdgeDown = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			// Only one edge can be marked at a time. A new down is ignored until the current mark
			// is cut or cancelled.
			if(markedEdge != null) return;
			// locateEdgeByPoint returns the best-scoring edge inside the zoom-scaled tolerance, or
			// null, in which case nothing is marked.
			Edge currentEdge = locateEdgeByPoint(pPoint);
			if(currentEdge != null) {
				markedEdge = currentEdge;
				markedEdge.sprite.setColor(1f, 0f, 0f);
			}
		}
	};
	private Callback<PointF> mCutEdgeMove = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			// The mark is dropped as soon as the finger leaves the tolerance around the marked
			// edge; the mark never moves to another edge.
			if(markedEdge != null && !checkDistToEdgePoint(markedEdge, pPoint)) {
				cancelMarkedEdge();
			}			
		}
	};
	private Callback<PointF> mCutEdgeUp = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			// An edge already flagged as cut is not cut a second time, and the flag also stops
			// cancelMarkedEdge from recoloring it.
			if(markedEdge != null && !markedEdge.hasMarkedForDelete) {
				markedEdge.hasMarkedForDelete = true;
				// Each action adds its panel cost to the running total, which getLevelStars
				// compares with the level's minimum.
				mCurrentActionPoints = mCurrentActionPoints + mActionPanel.currentAction.points;
				
				playSound("action_cut_edge");
				
				// Particle effect along the edge sprite. The two timers below stop it after 0.2 s
				// and detach it after 1 s.
				final CutThreadFX cutThreadFX = new CutThreadFX(markedEdge.sprite, mTexRegPoint);
				cutThreadFX.start();
				
				getChild(LAYER_BACKGROUND).attachChild(cutThreadFX.particleSystem);
				
				// The endpoints are read before removeEdge so they can be checked for isolation
				// afterwards. removeIsolatedNode only detaches the sprite of a node left without
				// neighbours; the vertex stays in the graph.
				Node fromNode = mSelectedLevel.graph.getEdgeSource(markedEdge);
				Node toNode = mSelectedLevel.graph.getEdgeTarget(markedEdge);
				mSelectedLevel.graph.removeEdge(markedEdge);
				// Remove empty vertices
				removeIsolatedNode(fromNode);
				removeIsolatedNode(toNode);
				
				// Every action ends the same way: moveSpiders moves the spiders and checks
				// catches, freed bugs and the win, and checkRemaining then updates the panel.
				moveSpiders();
				mActionPanel.checkRemaining();
				
				// Each helper timer unregisters itself on its first tick, so it runs only once.
				registerUpdateHandler(new TimerHandler(0.2f, new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						unregisterUpdateHandler(pTimerHandler);
						cutThreadFX.stop();
					}
				}));
				
				registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						unregisterUpdateHandler(pTimerHandler);
						getSmgr().detachEntity(cutThreadFX.particleSystem);
					}
				}));
				
				// The cut edge's sprite is detached right away. markedEdge is cleared last because
				// the steps above still read it.
				getSmgr().detachEntity(markedEdge.sprite);
				markedEdge = null;
			}
		}
	};
	
	
	// Locate Decoy actions
	private Callback<PointF> mLocateDecoyDown = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			// markedNode is shared by every node action, so a down event while any node is marked
			// is ignored.
			if(markedNode != null) return;
			Node currentNode = locateNodeByPoint(pPoint);
			if(currentNode != null)	{
				// A free node becomes the mark. A taken node only plays the refusal sound.
				if(!currentNode.isTaken()) {
					markedNode = currentNode;
					markedNode.sprite.setColor(1f, 0f, 0f);
				} else {
					playSound("bug_ohoh");
				}
			}
		}
	};
	private Callback<PointF> mLocateDecoyMove = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null && !checkDistToNodePoint(markedNode, pPoint)) {
				cancelMarkedNode();
			}			
		}
	};
	private Callback<PointF> mLocateDecoyUp = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null) {
				// The node's taker becomes the new decoy, of a random type, so later node actions
				// see the node as taken.
				mCurrentActionPoints = mCurrentActionPoints + mActionPanel.currentAction.points;
				
				playSound("action_locate_decoy");
				
				Decoy decoy = new Decoy(markedNode, DecoyType.getRandom());
				markedNode.taker = decoy;
				
				final TextureRegion texReg = decoy.type.textureRegion;
				// The sprite is centered on the node: a 40×40 region on node (200,300) goes to
				// (180,280).
				decoy.sprite = new Sprite(
						markedNode.x - texReg.getWidth() / 2, 
						markedNode.y - texReg.getHeight() / 2, 
						texReg);
				
				// preys is locked because, through touch, this callback runs on the tap Timer's
				// thread, while updateBugs and other handlers iterate the same list from the
				// engine's update thread.
				synchronized (mSelectedLevel.preys) {
					mSelectedLevel.preys.add(decoy);	
				}				
				getChild(LAYER_PREY).attachChild(decoy.sprite);				
				
				moveSpiders();
				mActionPanel.checkRemaining();				
				cancelMarkedNode();				
			}
		}
	};
	
	// Burn Node actions
	private Callback<PointF> mBurnNodeDown = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null) return;
			Node currentNode = locateNodeByPoint(pPoint);
			if(currentNode != null)	{
				if(!currentNode.isTaken()) {
					markedNode = currentNode;
					markedNode.sprite.setColor(1f, 0f, 0f);
				} else {
					playSound("bug_ohoh");
				}
			}
		}
	};
	private Callback<PointF> mBurnNodeMove = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null && !checkDistToNodePoint(markedNode, pPoint)) {
				cancelMarkedNode();
			}			
		}
	};
	private Callback<PointF> mBurnNodeUp = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null) {
				// The burn action flags the node as touched and gives every edge to a neighbour a
				// fire path before the node is removed. removeVertex also drops those edges from
				// the graph, so the neighbours have to be listed first.
				mCurrentActionPoints = mCurrentActionPoints + mActionPanel.currentAction.points;
				
				playSound("action_burn_node");
				
				// Burnt nodes
				markedNode.touched = true;
				final List<Node> nodes = Graphs.neighborListOf(mSelectedLevel.graph, markedNode);
				for(Node toNode : nodes) {
					final Edge edge = mSelectedLevel.graph.getEdge(markedNode, toNode);
					// Each FirePathFX runs along one edge from the burned node to one neighbour.
					// updateFirePaths advances it every frame and drops it when it is extinct.
					FirePathFX firePath = new FirePathFX(markedNode, toNode, edge, mTexRegFire);
					getChild(LAYER_BACKGROUND).attachChild(firePath.particleSystem);	
					// Remove empty vertices
					removeIsolatedNode(firePath.toNode);					
					// updateFirePaths iterates firePaths on the update thread, hence the lock
					// here.
					synchronized(firePaths) {
						firePaths.add(firePath);	
					}					
				}
				// Kept so updateFirePaths can find the nearest bug once all fires are out.
				burnedNode = markedNode;
								
				mSelectedLevel.graph.removeVertex(markedNode);
				
				moveSpiders();
				mActionPanel.checkRemaining();				
				cancelMarkedNode();				
			}
		}
	};
	
	// Rescue Bug actions
	private Callback<PointF> mRescueBugDown = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null) return;
			Node currentNode = locateNodeByPoint(pPoint);
			if(currentNode != null)	{
				// Rescue needs a node held by a Bug. Free nodes and nodes held by decoys play the
				// refusal sound instead.
				if(currentNode.isTaken() && currentNode.taker instanceof Bug) {
					markedNode = currentNode;
					markedNode.sprite.setColor(1f, 0f, 0f);
				} else {
					playSound("bug_ohoh");
				}
			}
		}
	};
	private Callback<PointF> mRescueBugMove = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null && !checkDistToNodePoint(markedNode, pPoint)) {
				cancelMarkedNode();
			}			
		}
	};
	private Callback<PointF> mRescueBugUp = new Callback<PointF>() {
		@Override
		public void onCallback(PointF pPoint) {
			if(markedNode != null) {
				mCurrentActionPoints = mCurrentActionPoints + mActionPanel.currentAction.points;
				
				playSound("action_rescue_bug");
				
				// The taker is read before it is cleared below, so the fade and the delayed detach
				// still reach the bug's sprite.
				final Bug bug = (Bug) markedNode.taker;
				// The mist starts at the node, shifted left by half a particle so the emitter sits
				// centered on it.
				final PointF miracleMistPoint = new PointF(
						markedNode.x - mTexRegPoint.getWidth() / 2,
						markedNode.y);
				final MiracleMistFX miracleMistFX = new MiracleMistFX(miracleMistPoint, mTexRegPoint);
				miracleMistFX.start();				
				getChild(LAYER_SPIDER).attachChild(miracleMistFX.particleSystem);
				
				// Alpha blending is set so the 0.5 s fade-out shows as growing transparency.
				bug.sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				bug.sprite.registerEntityModifier(new FadeOutModifier(0.5f));				
				// The node is free at once for the moveSpiders call below, while the bug's sprite
				// is still fading.
				markedNode.taker = null;
				
				// After 1 s the mist stops and the faded sprite leaves the scene.
				registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						unregisterUpdateHandler(pTimerHandler);
						miracleMistFX.stop();
						getSmgr().detachEntity(bug.sprite);
					}
				}));					
				
				// Removing the bug from preys matters for the win test in moveSpiders, which needs
				// every remaining prey to be a decoy.
				synchronized (mSelectedLevel.preys) {
					mSelectedLevel.preys.remove(bug);	
				}				
				
				moveSpiders();
				mActionPanel.checkRemaining();				
				cancelMarkedNode();				
			}
		}
	};
	
	
	
	
	// ================================================================
	// Commons Functions
	// ================================================================

	public GameScene(SceneManager pSceneManager, int pLevelIndex) {
		// Sets up the level, the camera-gesture callbacks, the stored graphic quality, the action
		// panel as HUD and the help scene. Their textures are loaded later, in onLoadResources.
		super(pSceneManager);
		
		// Level Selection
		mSelectedLevel = LevelsHandler.getLevelByNumber(getSmgr(), pLevelIndex);
		
		// Camera management
		getSmgr().mCameraGestureDetector.mCancelSelectionCallback = new Callback<Void>() {
			@Override
			public void onCallback(Void pCallbackValue) {
				cancelMarkedEdge();
				cancelMarkedNode();
			}
		};
		// Gesture offsets also shift the parallax layers. The null check covers gestures that
		// arrive before drawBackgrounds has built them.
		getSmgr().mCameraGestureDetector.mOffsetBackgroundCallback = new Callback<PointF>(){
			@Override
			public void onCallback(PointF pCallbackValue) {
				if(mParallaxBckg != null) {
					mParallaxBckg.offsetParallaxValue(pCallbackValue.x, pCallbackValue.y);
				}
			}
		};
		
		// With no stored quality the field stays null. loadBackgrounds and loadOverPatterns treat
		// null like any value other than LOW or MEDIUM, so the level's own layers and patterns are
		// used.
		String storedGraphicQuality = getSmgr().getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE).getString("graphicQuality", null);
		if (storedGraphicQuality != null)
			graphicQuality = GraphicQuality.valueOf(storedGraphicQuality);		
		
		// Action Panel
		mCamera = (ZoomCamera) getSmgr().getCamera();
		// The panel is the camera's HUD, so it stays fixed on screen while the level pans and
		// zooms.
		mActionPanel = new ActionPanel(getSmgr(), getSmgr().getScreenWidth(), getSmgr().getScreenHeight());		
		mCamera.setHUD(mActionPanel);
		
		mActionPanel.mSoundCallback = new Callback<String>() {
			@Override
			public void onCallback(String soundKey) {
				playSound(soundKey);					
			}				
		};
		mActionPanel.mShowPauseCallback = new Callback<Void>() {
			@Override
			public void onCallback(Void pCallbackValue) {
				showPauseModal();					
			}					
		};
		
		// Help screen
		mHelpScene = new HelpScene(getSmgr(), mCamera);
		mHelpScene.mHideCallback = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				hideHelpModal();					
			}				
		};
		
	}

	@Override
	protected void onManagedDraw(GL10 pGL, Camera pCamera) {
		ZoomCamera c = (ZoomCamera)pCamera;
		float mZoomFactor = c.getZoomFactor();
		float h = c.getHeight();
		float w = c.getWidth();

		// Projection bounds come from half the zoomed viewport divided by 0.5 + 0.5 × zoom. With
		// width 800, zoom 1 gives a divisor of 1 and bounds 0..800. Zoom 0.5 gives halfZoomedWidth
		// 200, a divisor of 0.75 and bounds about -66.7..466.7. Passing bottom before top makes y
		// grow down the screen.
		float halfZoomedWidth = w * mZoomFactor * 0.5f;
		float halfZoomedHeight = h * mZoomFactor * 0.5f; 

		// Zoom compensated boundaries
		float left = halfZoomedWidth - halfZoomedWidth / ((1-mZoomFactor)*0.5f + mZoomFactor);
		float right = halfZoomedWidth + halfZoomedWidth / ((1-mZoomFactor)*0.5f + mZoomFactor);
		float top = halfZoomedHeight - halfZoomedHeight / ((1-mZoomFactor)*0.5f + mZoomFactor);
		float bottom = halfZoomedHeight + halfZoomedHeight / ((1-mZoomFactor)*0.5f + mZoomFactor);

		GLHelper.setProjectionIdentityMatrix(pGL);
		GLU.gluOrtho2D(pGL, left, right, bottom, top);
		GLHelper.setModelViewIdentityMatrix(pGL);

		// The background is drawn here, under this projection, and then disabled, so the scene's
		// own draw pass in super.onManagedDraw does not paint it a second time.
		getBackground().onDraw(pGL, pCamera);
		setBackgroundEnabled(false);

		super.onManagedDraw(pGL, pCamera);		
	}

	@Override
	public void onLoadResources() {
		// Game textures load first because the three modals are built from mTexRegModal and the
		// button regions set there.
		onLoadResourcesGame();
		loadPauseScene();
		loadWinScene();
		loadGameOverScene();
	}

	@Override
	public void onLoad() {
		// Five empty entities become the layers named by the LAYER_* indexes. They are attached
		// before anything else so those indexes hold.
		for (int i = 0; i < 5; i++) {
			Entity layer = new Entity();
			attachChild(layer);
		}

		// Touches on the scene go to onSceneTouchEvent below.
		setOnSceneTouchListener(this);
		
		// Repeats every second. Once the level is won, the idle animations stop.
		updateBugsHandler = new TimerHandler(1, true, new ITimerCallback() { 
		    @Override 
		    public void onTimePassed(TimerHandler pTimerHandler) {
		    	if (!hasWon) {
		    		updateSpiders();
		    		updateBugs();	
				}
		    }			    				
		});
		updateFirePathHandler = new IUpdateHandler() {
			@Override
			public void reset() { }
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				updateFirePaths();					
			}
		};
		
		// Ads are added once per scene; level reloads do not add another view.
		if (mustShowAds()) {
			putAdds();	
		}		
		
		// Music is loaded before loadLevelCommons because that method ends with restoreMusic,
		// which plays gameMusic.
		loadLevelMusic();
		loadLevelCommons();
			
		// resetCamera reads the max zoom that loadLevelConfig set inside loadLevelCommons. The
		// help check comes last so it can close the panel that drawPanel has just built.
		resetCamera();
		checkInitHelpModal();
	}
	
	@Override
	public void onPostLoad() {		
		// First run of the spider-and-bug highlight, with an extra 0.5 s start delay. The panel
		// opens when it ends.
		makeHighlightEffect(true);
		// In D-pad mode a pointer sprite is placed at the camera center; any touch removes it
		// again.
		if(Tools.isUsingDPad && mSpriteFinger == null) {
			mSpriteFinger = new Sprite(
					mCamera.getCenterX(),
					mCamera.getCenterY(),
					mTexRegFinger);
			attachChild(mSpriteFinger);
		}
	}

	private void loadLevelCommons() {
		// Start loading of level assets
		paused = false;
		// Flags and burn state are reset here because reloadLevel and loadNextLevel reuse the same
		// instance.
		hasWon = false;
		
		burnedNode = null;
		
		// Order matters: loadLevelConfig widens the bounds to at least the screen before the
		// backgrounds and patterns size themselves from them, and texture regions are assigned
		// before the draw methods below use them.
		loadLevelConfig();
		loadBackgrounds();
		loadOverPatterns();
		
		// The spider movement counter is reset, since onSceneTouchEvent ignores actions while it
		// is above 0.
		Spider.MOVING_COUNTER = 0;
		drawSpiderWeb();
		drawOverPatterns();
		drawBackgrounds();	
		mActionPanel.drawPanel(mSelectedLevel);
		
		// Registered again on every load; callers that reload clear all handlers first.
		registerUpdateHandler(updateBugsHandler);
		registerUpdateHandler(updateFirePathHandler);
		
		restoreMusic();		
	}	

	private void onLoadResourcesGame() {

		// A fresh list on each resource load. Every texture added to it is sent to the texture
		// manager in a single call at the end of this method.
		mTexturesCache = new ArrayList<ITexture>();
		// Load Fonts
		mLevelFont = (Font) getSmgr().getResource("FONT_OOGIEBOOGIE");
		
		// ------
		// Modal
		// ------
		
		TexturePack tpMenuModal = null;
		TexturePack tpDecoys = null;
		try {
			// The menu-modal and decoy packs are parsed here, but their textures join the cache
			// only near the end, together with the particle atlas.
			tpMenuModal = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
				.loadFromAsset(getSmgr(), "cfg_menu_modal.xml");
			tpDecoys = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
				.loadFromAsset(getSmgr(), "cfg_decoys.xml");
		} catch (TexturePackParseException e1) {
			e1.printStackTrace();
		}
		
		ITexture texMenuModal = tpMenuModal.getTexture();
		ITexture texDecoys = tpDecoys.getTexture();
		TexturePackTextureRegionLibrary tpMenuModalLib = tpMenuModal.getTexturePackTextureRegionLibrary();
		TexturePackTextureRegionLibrary tpDecoysLib = tpDecoys.getTexturePackTextureRegionLibrary();
		
		this.mTexRegModal = tpMenuModalLib.get("menumodal_bkg.png");
		this.mTexRegModalTitlePause = tpMenuModalLib.get("menumodal_title_pause.png");
		this.mTexRegModalTitleLose = tpMenuModalLib.get("menumodal_title_youlose.png");
		// Button regions are tiled: tile 0 is the normal look and tile 1 the pressed look set by
		// the buttons' touch handlers. Column and row counts come from TiledPropsUtil by name.
		this.mTexRegModalBtnLevels = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_levels.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_levels"), 
				TiledPropsUtil.getTileRows("menumodal_btn_levels"));
		this.mTexRegModalBtnHelp = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_help.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_help"), 
				TiledPropsUtil.getTileRows("menumodal_btn_help"));
		this.mTexRegModalBtnSound = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_sound.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_sound"), 
				TiledPropsUtil.getTileRows("menumodal_btn_sound"));
		this.mTexRegModalBtnRestart = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_restart.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_restart"), 
				TiledPropsUtil.getTileRows("menumodal_btn_restart"));
		this.mTexRegModalBtnBack = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_back.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_back"), 
				TiledPropsUtil.getTileRows("menumodal_btn_back"));
		this.mTexRegModalBtnNext = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_next.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_next"), 
				TiledPropsUtil.getTileRows("menumodal_btn_next"));
		this.mTexRegModalBtnRetry = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_retry.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_retry"), 
				TiledPropsUtil.getTileRows("menumodal_btn_retry"));
		this.mTexRegModalBtnHint = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_btn_hint.png"),
				TiledPropsUtil.getTileColumns("menumodal_btn_hint"), 
				TiledPropsUtil.getTileRows("menumodal_btn_hint"));
		
		this.mTexRegStars = new TiledTextureRegion(
				tpMenuModalLib.get("menumodal_title_stars.png"),
				TiledPropsUtil.getTileColumns("menumodal_title_stars"), 
				TiledPropsUtil.getTileRows("menumodal_title_stars"));
		
		// --------
		// Commons 
		// --------		
		
		TexturePack tpGpCommons = null;
		try {
			tpGpCommons = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
				.loadFromAsset(getSmgr(), "cfg_gp_commons.xml");
		} catch (TexturePackParseException e1) {
			e1.printStackTrace();
		}
		// The shared pack's texture joins the cache now. Its library also supplies the bug costume
		// regions below.
		mTexturesCache.add(tpGpCommons.getTexture());
		TexturePackTextureRegionLibrary tpCommonsLib = tpGpCommons.getTexturePackTextureRegionLibrary();
 
		this.mTexRegSpiderVein = tpCommonsLib.get("spider_vein.png");
		// The sparks region is cut as 1 column by 4 rows.
		this.mTexRegSpiderAngrySparks = new TiledTextureRegion(
				tpCommonsLib.get("spider_sparks.png"), 1, 4);
		this.mTexRegFinger = tpCommonsLib.get("finger.png");
		
		// ----------------------
		// Spider specific assets
		// ----------------------
		
		for (SpiderType spiderType : SpiderType.values()) {
			// One pack per spider type. The regions are stored on the enum constants themselves,
			// so all code using those types shares the regions from the latest load.
			TexturePack tpSpider = null;
			try {
				tpSpider = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), spiderType.aConfig);
			} catch (TexturePackParseException e) {
				e.printStackTrace();
			}
	
			mTexturesCache.add(tpSpider.getTexture());
			TexturePackTextureRegionLibrary tpSpiderLib = tpSpider.getTexturePackTextureRegionLibrary();
			
			int tileColumns = TiledPropsUtil.getTileColumns(spiderType.tPropName);
			int tileRows = TiledPropsUtil.getTileRows(spiderType.tPropName);			
			// Spider frames are cut to the type's tile grid. drawSpiderWeb clones this region for
			// each spider so their animations do not share frame state.
			spiderType.texRegSpider = new TiledTextureRegion(tpSpiderLib.get("spider_frames.png"), tileColumns, tileRows);
			spiderType.texRegBlink0 = tpSpiderLib.get("spider_blink_0.png");
			spiderType.texRegBlink1 = tpSpiderLib.get("spider_blink_1.png");			
		}
		
		// ---------------------
		// Bug specific assets
		// ---------------------
		
		for (BugType bugType : BugType.values()) {
			TexturePack tpBug = null;
			try {
				tpBug = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), bugType.aConfig);
			} catch (TexturePackParseException e) {
				e.printStackTrace();
			}
	
			mTexturesCache.add(tpBug.getTexture());
			TexturePackTextureRegionLibrary tpBugLib = tpBug.getTexturePackTextureRegionLibrary();
			
			int tileColumns = TiledPropsUtil.getTileColumns(bugType.tPropName);
			int tileRows = TiledPropsUtil.getTileRows(bugType.tPropName);	
			
			bugType.textureRegion = new TiledTextureRegion(tpBugLib.get("bug_frames.png"), tileColumns, tileRows);
			// Costume regions exist only for types that name one, and they are looked up in the
			// shared commons pack rather than the bug's own pack.
			bugType.customeTexReg = bugType.costumeName != null ? tpCommonsLib.get(bugType.costumeName) : null;
		}
		
		// --------------------
		// Decoys specific assets
		// --------------------	
		
		for (DecoyType decoyType : DecoyType.values()) {			
			// Decoy images come from the single decoy pack, keyed by each type's resource name.
			decoyType.textureRegion = tpDecoysLib.get(decoyType.resource);
		}
		
		// ----------------------
		// Particle System assets
		// ----------------------	
		
		BuildableBitmapTextureAtlas buildTexParticles = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(90)), 
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(60)),
				TextureOptions.BILINEAR);
		
		// The particle atlas is sized to the next powers of two above 90 × 60 dp; if dipToPixel
		// gives 135 and 90, the atlas is 256 × 128. These three regions are packed into it by
		// build below.
		this.mTexRegFire = BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexParticles, getSmgr(), Tools.assetBaseDpi + "particle_fire.png");
		this.mTexRegPoint = BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexParticles, getSmgr(), Tools.assetBaseDpi + "particle_point.png");		
		this.mTexRegHintFire = BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexParticles, getSmgr(), Tools.assetBaseDpi + "hint_fire.png");
		
		// ---------------
		// Level assets
		// ---------------
		
		this.mTexRegEdge = tpCommonsLib.get("edge.png");
		this.mTexRegNode = tpCommonsLib.get("node.png");
		
		try {
			// build has to run after every createFromAsset call on this atlas, since it packs the
			// sources added so far, with 0 spacing.
			buildTexParticles.build(new BlackPawnTextureBuilder<>(0));
		} catch (TextureAtlasSourcePackingException e) {
			e.printStackTrace();
		}
		
		// ---------------
		// Other
		// ---------------		
		
		mTexturesCache.add(texMenuModal);
		mTexturesCache.add(texDecoys);
		mTexturesCache.add(buildTexParticles);
		
		// The panel's and the help scene's own textures load here with the rest and are unloaded
		// with them in onDestroy.
		mTexturesCache.addAll(Arrays.asList(mActionPanel.loadTextures()));
		mTexturesCache.addAll(Arrays.asList(mHelpScene.loadTextures()));
		
		// Load textures
		ITexture[] texturesToLoad = new ITexture[mTexturesCache.size()];
		getSmgr().getEngine().getTextureManager().loadTextures(
				mTexturesCache.toArray(texturesToLoad));
		
	}
	
	/**
	 * LOW quality gives a solid sky color and no layers. MEDIUM builds three layers from the level
	 * prefix. Any other value, including no stored value, keeps the level's own layers.
	 */
	private void loadBackgrounds() {
		
		if(graphicQuality == GraphicQuality.LOW) {
			setBackground(new ColorBackground(0.44f, 0.69f, 0.85f));
			// The empty list also makes drawBackgrounds skip setBackground, so the solid color
			// stays.
			mSelectedLevel.backgrounds.layers = new ArrayList<Background>();
		} else {
			if(graphicQuality == GraphicQuality.MEDIUM) {
				String bckgPrefix = mSelectedLevel.backgrounds.resourcePrefix;
				ArrayList<Background> backgrounds = new ArrayList<Background>();
				// MEDIUM uses a static zoom image plus the _0 layer at rate 0.1 and the _2 layer
				// at rate 0.7.
				backgrounds.add(new Background(bckgPrefix + "_zoom.png", 0, true, BackgroundType.STATIC));
				backgrounds.add(new Background(bckgPrefix + "_0.png", 0.1f));
				backgrounds.add(new Background(bckgPrefix + "_2.png", 0.7f));
				
				mSelectedLevel.backgrounds.layers = backgrounds;
			}			
			
			Backgrounds backgrounds = mSelectedLevel.backgrounds;
			TexturePack tpBackgrounds = null;
			// The pack is kept in the scene manager's resources under its config name, so reloads
			// and later levels using the same pack skip parsing it again.
			if(getSmgr().getResource(backgrounds.aConfig) != null) {
				tpBackgrounds = (TexturePack) getSmgr().getResource(backgrounds.aConfig);
			} else {				
				try {
					tpBackgrounds = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
						.loadFromAsset(getSmgr(), backgrounds.aConfig);
					getSmgr().addResource(backgrounds.aConfig, tpBackgrounds);
				} catch (TexturePackParseException e1) {
					e1.printStackTrace();
				}
			}
			final ITexture texBacks = tpBackgrounds.getTexture();
			final TexturePackTextureRegionLibrary tpBacksLib = tpBackgrounds.getTexturePackTextureRegionLibrary();
			
			// The texture is loaded and added to the cache only when it is not on hardware yet,
			// e.g. on first use or after onDestroy has unloaded it.
			if(!texBacks.isLoadedToHardware()) {
				mTexturesCache.add(texBacks);
				getSmgr().getEngine().getTextureManager().loadTexture(texBacks);
			}
			
			// Each layer gets its region from the pack by file name.
			for(Background layer : backgrounds.layers) {
				layer.textureRegion = tpBacksLib.get(layer.resName);				
			}
		}		
	}
	
	private void loadOverPatterns() {
		// LOW gives an empty list, so nothing is drawn, but the pack is still loaded. A level with
		// no pattern list (null) returns early.
		if(graphicQuality == GraphicQuality.LOW) {
			mSelectedLevel.overPatterns = new ArrayList<LineOverPattern>();
		}
		if(mSelectedLevel.overPatterns == null) return;
		
		TexturePack tpOverpatterns = null;
		String patternAssetConfig = "overpatterns";
		// The pack is cached under the key "overpatterns", not under the file name it was parsed
		// from.
		if(getSmgr().getResource(patternAssetConfig) != null) {
			tpOverpatterns = (TexturePack) getSmgr().getResource(patternAssetConfig);
		} else {				
			try {
				tpOverpatterns = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_overpatterns.xml");
				getSmgr().addResource(patternAssetConfig, tpOverpatterns);
			} catch (TexturePackParseException e1) {
				e1.printStackTrace();
			}
		}
		
		final ITexture texPatterns = tpOverpatterns.getTexture();
		if(!texPatterns.isLoadedToHardware()) {
			mTexturesCache.add(texPatterns);
			getSmgr().getEngine().getTextureManager().loadTexture(texPatterns);
		}
		
		final TexturePackTextureRegionLibrary tpPatternsLib = tpOverpatterns.getTexturePackTextureRegionLibrary();
		for(LineOverPattern overPattern : mSelectedLevel.overPatterns) {
			String resName = overPattern.getResourceName();
			overPattern.textureRegion = tpPatternsLib.get(resName);				
		}
	}
	
	private void loadLevelMusic() {
		
		// A new track is created when the level names no asset or names a different one from the
		// track held. A level with none always recreates the default "music_time_to_eat". For
		// levels naming "a", "a" and then none, the track loads at the first, is reused at the
		// second and the default is loaded at the third.
		if(mSelectedLevel.musicAsset == null ||
				!mSelectedLevel.musicAsset.equals(lastMusicAsset)) {
						
			if(gameMusic != null) {
				getSmgr().getMusicManager().release(gameMusic);
			}
			
			String musicAsset = null;
			if(mSelectedLevel.musicAsset != null) {
				musicAsset = mSelectedLevel.musicAsset;
			} else {
				musicAsset = "music_time_to_eat";
			}
			
			lastMusicAsset = musicAsset;
			
			try {
				gameMusic = MusicFactory.createMusicFromAsset(
						getSmgr().getMusicManager(), getSmgr(), musicAsset + ".ogg");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			
            // The track loops until a modal pauses it or it is released.
            gameMusic.setLooping(true);		
		}
	}	
		
	private void loadPauseScene() {

		// ------
		// Pause
		// ------
		mPauseScene = new DPadCameraScene(mCamera);
		// Touch-area binding keeps a button receiving the move and up events of a touch that began
		// on it, so the up handler can test contains.
		mPauseScene.setTouchAreaBindingEnabled(true);
		mPauseScene.setBackgroundEnabled(false);

		// Background rectangle
		final Rectangle rectBckg = new Rectangle(0, 0, 
				getSmgr().getScreenWidth(), 
				getSmgr().getScreenHeight());
		// Alpha starts at 0; showModalScene fades the rectangle up to 0.5 each time.
		rectBckg.setColor(0f, 0f, 0f, 0f);
		
		// Modal
		final Sprite spriteModal = new Sprite(getSmgr().getScreenWidth() / 2 - mTexRegModal.getWidth() / 2,
				- mTexRegModal.getHeight(), mTexRegModal);

		// Title
		final Sprite spriteTitle = new Sprite(
				mTexRegModal.getWidth() / 2 - mTexRegModalTitlePause.getWidth() / 2  + Tools.dipToPixel(5),
				Tools.dipToPixel(85), 
				mTexRegModalTitlePause);
		// The modal starts centered and one height above the screen; showModalScene slides it down
		// and hideModalScene slides it back to that initial position. Children are attached as
		// title, levels, help, sound, restart and back, so the sound button is child 3 and the
		// level label added later comes last.
		spriteModal.attachChild(spriteTitle);
		
		// To levels button
		final Callback<BaseSprite> callbackBtnLevels = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				finishGame(Constants.RESULT_OK);
			}			
		};
		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(
				Tools.dipToPixel(49), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnLevels) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Down shows the pressed tile. Up restores the normal tile and fires only when
				// released over the button, so dragging off cancels. Every modal button below
				// follows the same pattern.
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnLevels.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnLevels);
		
		// To help button		
		final Callback<BaseSprite> callbackBtnHelp = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				showHelpModal(mPauseScene, null);
			}			
		};
		final AnimatedSprite spriteBtnHelp = new AnimatedSprite(
				Tools.dipToPixel(127), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnHelp) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnHelp.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnHelp);
		
		// Switch sounds button
		final AnimatedSprite spriteBtnSound = new AnimatedSprite(
				Tools.dipToPixel(203), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnSound) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// The sound button uses switchSounds, which steps through the six-tile set instead
				// of the two-tile pressed look.
				switchSounds(this, pSceneTouchEvent);
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnSound);
		
		// Restart level button
		final Callback<BaseSprite> callbackBtnRestart = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				reloadLevel();
			}			
		};
		final AnimatedSprite spriteBtnRestart = new AnimatedSprite(
				Tools.dipToPixel(281), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnRestart) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnRestart.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnRestart);
		
		// Back button
		final Callback<BaseSprite> callbackBtnBack = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				hidePauseModal();
			}			
		};
		final AnimatedSprite spriteBtnBack = new AnimatedSprite(
				mTexRegModal.getWidth() - mTexRegModalBtnBack.getTileWidth() - Tools.dipToPixel(43),
				mTexRegModal.getHeight() - mTexRegModalBtnBack.getTileHeight() - Tools.dipToPixel(43), 
				mTexRegModalBtnBack) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnBack.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnBack);		
		// Attach elements and listeners
		mPauseScene.attachChild(rectBckg);
		// Attach order matters: the rectangle is child 0 and the modal sprite child 1.
		mPauseScene.attachChild(spriteModal);		
		mPauseScene.registerTouchArea(spriteBtnLevels);
		mPauseScene.registerTouchArea(spriteBtnHelp);
		mPauseScene.registerTouchArea(spriteBtnSound);
		mPauseScene.registerTouchArea(spriteBtnRestart);
		mPauseScene.registerTouchArea(spriteBtnBack);
		
		// Use controls
		final DPadSprite[][] dPadSprite = new DPadSprite[2][];
		// D-pad grid: row 0 holds the four top buttons from left to right and row 1 the back
		// button. showModalScene first marks the last button of row 1.
		dPadSprite[0] = new DPadSprite[]{		
				DPadSprite.create(spriteBtnLevels, callbackBtnLevels),
				DPadSprite.create(spriteBtnHelp, callbackBtnHelp),
				DPadSprite.create(spriteBtnSound, mCallbackBtnSwitchSound),
				DPadSprite.create(spriteBtnRestart, callbackBtnRestart)};
		dPadSprite[1] = new DPadSprite[]{
				DPadSprite.create(spriteBtnBack, callbackBtnBack)};
		mPauseScene.setDPadButtons(dPadSprite, Color.parseColor("#E99F10"));
		// ------
		// Pause
		// ------
	
	}
	
	private void loadWinScene() {	
		// ------
		// Win
		// ------
		mWinScene = new DPadCameraScene(mCamera);
		mWinScene.setTouchAreaBindingEnabled(true);
		mWinScene.setBackgroundEnabled(false);

		// Background rectangle
		final Rectangle rectBckg = new Rectangle(0, 0, 
				getSmgr().getScreenWidth(), 
				getSmgr().getScreenHeight());
		// Same layout as the pause modal but without a title. showWinModal attaches the star title
		// after the four buttons.
		rectBckg.setColor(0f, 0f, 0f, 0.5f);
		
		// Modal
		final Sprite spriteModal = new Sprite(getSmgr().getScreenWidth() / 2 - mTexRegModal.getWidth() / 2,
				- mTexRegModal.getHeight(), mTexRegModal);
		
		// To levels button
		final Callback<BaseSprite> callbackBtnLevels = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				finishGame(Constants.RESULT_OK);
			}			
		};
		// Win buttons are attached as levels, sound (child 1, used by showWinModal), restart and
		// next.
		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(
				Tools.dipToPixel(70), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnLevels) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnLevels.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnLevels);
		
		// Switch sounds
		final AnimatedSprite spriteBtnSound = new AnimatedSprite(
				Tools.dipToPixel(160), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnSound) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				switchSounds(this, pSceneTouchEvent);
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnSound);
		
		// Restart level button
		final Callback<BaseSprite> callbackBtnRestart = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				reloadLevel();
			}			
		};
		final AnimatedSprite spriteBtnRestart = new AnimatedSprite(
				Tools.dipToPixel(250), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnRestart) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnRestart.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnRestart);
		
		// Play Next button
		final Callback<BaseSprite> callbackBtnNext = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				loadNextLevel();				
			}			
		};
		// Next sits in the modal's bottom-right corner, 43 dp in from both edges. It is the only
		// button in D-pad row 1, so it is the first one marked.
		final AnimatedSprite spriteBtnNext = new AnimatedSprite(
				mTexRegModal.getWidth() - mTexRegModalBtnNext.getTileWidth() - Tools.dipToPixel(43),
				mTexRegModal.getHeight() - mTexRegModalBtnNext.getTileHeight() - Tools.dipToPixel(43), 
				mTexRegModalBtnNext) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnNext.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnNext);
		 
		// Attach elements and listeners
		mWinScene.attachChild(rectBckg);
		mWinScene.attachChild(spriteModal);		
		mWinScene.registerTouchArea(spriteBtnLevels);
		mWinScene.registerTouchArea(spriteBtnRestart);
		mWinScene.registerTouchArea(spriteBtnNext);
		mWinScene.registerTouchArea(spriteBtnSound);
		
		// Use controls
		final DPadSprite[][] dPadSprite = new DPadSprite[2][];
		dPadSprite[0] = new DPadSprite[]{		
				DPadSprite.create(spriteBtnLevels, callbackBtnLevels),
				DPadSprite.create(spriteBtnSound, mCallbackBtnSwitchSound),
				DPadSprite.create(spriteBtnRestart, callbackBtnRestart)};
		dPadSprite[1] = new DPadSprite[]{
				DPadSprite.create(spriteBtnNext, callbackBtnNext)};
		mWinScene.setDPadButtons(dPadSprite, Color.parseColor("#E99F10"));
		// ------
		// Win
		// ------
	
	}
	
	private void loadGameOverScene() {
		// -----------
		// Game Over
		// -----------
		mGameOverScene = new DPadCameraScene(mCamera);
		mGameOverScene.setTouchAreaBindingEnabled(true);
		mGameOverScene.setBackgroundEnabled(false);

		// Background rectangle
		final Rectangle rectBckg = new Rectangle(0, 0, 
				getSmgr().getScreenWidth(), 
				getSmgr().getScreenHeight());
		rectBckg.setColor(0f, 0f, 0f, 0.5f);
		
		// Modal
		final Sprite spriteModal = new Sprite(getSmgr().getScreenWidth() / 2 - mTexRegModal.getWidth() / 2,
				- mTexRegModal.getHeight(), mTexRegModal);

		// Title
		final Sprite spriteTitle = new Sprite(
				mTexRegModal.getWidth() / 2 - mTexRegModalTitleLose.getWidth() / 2 + Tools.dipToPixel(5), 
				Tools.dipToPixel(85), 
				mTexRegModalTitleLose);
		spriteModal.attachChild(spriteTitle);
		
		// To levels button
		final Callback<BaseSprite> callbackBtnLevels = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				finishGame(Constants.RESULT_OK);
			}			
		};
		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(
				Tools.dipToPixel(70),
				Tools.dipToPixel(179), 
				mTexRegModalBtnLevels) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnLevels.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnLevels);
		
		// To help button		
		final Callback<BaseSprite> callbackBtnHelp = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				playSound("fx_glup");
				showHelpModal(mGameOverScene, null);
			}			
		};
		final AnimatedSprite spriteBtnHelp = new AnimatedSprite(
				Tools.dipToPixel(160), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnHelp) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnHelp.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnHelp);
		
		// Switch sounds button
		final AnimatedSprite spriteBtnSound = new AnimatedSprite(
				Tools.dipToPixel(250), 
				Tools.dipToPixel(179), 
				mTexRegModalBtnSound) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				switchSounds(this, pSceneTouchEvent);
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnSound);
		
		// Use Hint button
		final Callback<BaseSprite> callbackBtnHint = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				showHintModal();
			}			
		};
		// Hint sits in the bottom-left corner. It is not registered as a touch area here;
		// showHintButtonInModal shows and registers it, or hides it, for each level.
		final AnimatedSprite spriteBtnHint = new AnimatedSprite(
				Tools.dipToPixel(43),
				mTexRegModal.getHeight() - mTexRegModalBtnHint.getTileHeight() - Tools.dipToPixel(43), 
				mTexRegModalBtnHint) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.isActionDown()) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.isActionUp()) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnHint.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnHint);
		
		// Index of the hint button, 4 after the title, levels, help and sound, stored so
		// showHintButtonInModal can find it again.
		CollectionIds.GAME_MODAL_HINT_BTN = spriteModal.getChildIndex(spriteBtnHint);
		 
		// Retry button
		final Callback<BaseSprite> callbackBtnRetry = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				reloadLevel();
			}			
		};
		final AnimatedSprite spriteBtnRetry = new AnimatedSprite(
				mTexRegModal.getWidth() - mTexRegModalBtnRetry.getTileWidth() - Tools.dipToPixel(43),
				mTexRegModal.getHeight() - mTexRegModalBtnRetry.getTileHeight() - Tools.dipToPixel(43), 
				mTexRegModalBtnRetry) {
			@Override 
			 public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					setCurrentTileIndex(0);	
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						callbackBtnRetry.onCallback(this);
					}
				}
				return true;
			 };
		 };
		spriteModal.attachChild(spriteBtnRetry);
		 
		// Attach elements and listeners
		mGameOverScene.attachChild(rectBckg);
		mGameOverScene.attachChild(spriteModal);		
		mGameOverScene.registerTouchArea(spriteBtnLevels);
		mGameOverScene.registerTouchArea(spriteBtnSound);
		mGameOverScene.registerTouchArea(spriteBtnHelp);
		mGameOverScene.registerTouchArea(spriteBtnRetry);
		// -----------
		// Game Over
		// ------------
		
		// Use controls
		final DPadSprite[][] dPadSprite = new DPadSprite[2][];
		dPadSprite[0] = new DPadSprite[]{		
				DPadSprite.create(spriteBtnLevels, callbackBtnLevels),
				DPadSprite.create(spriteBtnHelp, callbackBtnHelp),
				DPadSprite.create(spriteBtnSound, mCallbackBtnSwitchSound)};
		// Row 1 holds hint and then retry, so retry is the button marked first.
		dPadSprite[1] = new DPadSprite[]{		
				DPadSprite.create(spriteBtnHint, callbackBtnHint),
				DPadSprite.create(spriteBtnRetry, callbackBtnRetry)};
		mGameOverScene.setDPadButtons(dPadSprite, Color.parseColor("#E99F10"));	
		
	}
	
	/**
	 * Show a fade rectangle over the screen when restarting scene. 
	 */
	private void makeFadeoutEffect() {
		// The rectangle spans three times the level bounds, starting one bound before the origin.
		// Bounds of 1200×800 give x -1200..2400 and y -800..1600.
		final Rectangle fadeRectangle = new Rectangle(-mSelectedLevel.boundMaxX, -mSelectedLevel.boundMaxY, 
				mSelectedLevel.boundMaxX * 3, mSelectedLevel.boundMaxY * 3);
		fadeRectangle.setColor(0f, 0f, 0f, 0.5f);
		// Darkens from 0.5 to full in 0.1 s, clears in 0.3 s, then detaches itself.
		fadeRectangle.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						getSmgr().detachEntity(fadeRectangle);
					}				
				},
				new AlphaModifier(0.1f, 0.5f, 1f),
				new AlphaModifier(0.3f, 1f, 0f)));
		attachChild(fadeRectangle);
	}
	
	
	/**
	 * Show a modal scene (win, game over, pause)
	 */
	private void showModalScene(DPadCameraScene mScene) {
		// Shared by the win, game-over and pause modals. It pauses music and clears any running
		// slide, so repeated shows always start from the top.
		GameScene.paused = true;
		if(gameMusic != null && gameMusic.isPlaying()) gameMusic.pause();
		
		// Relies on the rectangle being child 0 and the modal sprite child 1.
		final Rectangle rectBckg = (Rectangle) mScene.getChild(0);
		final Sprite spriteModal = (Sprite) mScene.getChild(1);
		
		rectBckg.clearEntityModifiers();
		spriteModal.clearEntityModifiers();
		spriteModal.setPosition(spriteModal.getInitialX(), spriteModal.getInitialY());
		
		rectBckg.setAlpha(0f);
		rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0, 0.5f));
		// Slides from the initial y, one modal height above the screen, to -35 dp in 0.5 s, easing
		// out.
		spriteModal.registerEntityModifier(new MoveYModifier(
				0.5f, spriteModal.getInitialY(), Tools.dipToPixel(-35),
				EaseQuadOut.getInstance()));
						
		// The flags after the scene are modal draw, modal update and modal touch. The win modal
		// leaves the game updating, so running timers and animations continue under it. Pause and
		// game over stop updates and close the action panel.
		if (mScene == mWinScene) {
			setChildScene(mScene, false, false, true);
		} else {
			setChildScene(mScene, false, true, true);
			mActionPanel.closePanel();	
		}
		
		// D-pad focus starts on the last button of row 1: back, next or retry.
		if(Tools.isUsingDPad) {
			mScene.markPadSelection(1, mScene.getSubLength(1) - 1, Color.parseColor("#E99F10"));
		}
	}
	
	/**
	 * Hide a modal scene (win, game over, pause)
	 */
	private void hideModalScene(DPadCameraScene mScene) {
		// Play and music resume at once while the modal is still sliding up; the child scene is
		// cleared only when the slide ends.
		GameScene.paused = false;
		restoreMusic();
		
		final Rectangle rectBckg = (Rectangle) mScene.getChild(0);
		final Sprite spriteModal = (Sprite) mScene.getChild(1);
		
		// Path from the shown position back up to the initial y, the reverse of showModalScene's
		// slide.
		final Path modalPath = new Path(2)
		.to(spriteModal.getX(), Tools.dipToPixel(-35))
		.to(spriteModal.getX(), spriteModal.getInitialY());
		
		rectBckg.setAlpha(0.5f);
		rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0.5f, 0f));
		spriteModal.registerEntityModifier(new PathModifier(
				0.5f, 
				modalPath,
				new IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,	IEntity pItem) {
					}			
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						GameScene.this.clearChildScene();
					}				
				}));	
		
		// The panel comes back set to the cut-edge action.
		mActionPanel.setCurrentAction(ActionPanel.Action.CUT_EDGE, false);
		mActionPanel.openPanel();
		mScene.unmarkPadSelection();
	}
	
	public void showPauseModal() {
		// Runs only when nothing is shown over the game, so a pause never stacks on another modal,
		// dialog or help screen.
		if(getChildScene() == null) {
			// The sound button is child 3 of the pause modal.
			showMusicButtonInModal(mPauseScene,3);
			addLevelNameInModal(mPauseScene);
			showModalScene(mPauseScene);
		}		
	}
	
	public void hidePauseModal() {
		hideModalScene(mPauseScene);
	}
	
	public void showWinModal() {
		if(getChildScene() == null) {
			// The last level (no next level) of Scary Crypts in the full version, or of Wild Hills
			// in the free version, plays "fx_aleluya". Every other win plays "fx_yeah".
			if(!Tools.isFreeVersion(getSmgr()) && 
					ScenarioName.SCARY_CRYPTS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario) && 
					!LevelsHandler.hasNextLevel()) {
				playSound("fx_aleluya");	
			} else if(
					Tools.isFreeVersion(getSmgr()) && 
					ScenarioName.WILD_HILLS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario) && 
					!LevelsHandler.hasNextLevel()) {
				playSound("fx_aleluya");
			} else {
				playSound("fx_yeah");
			}
			
			final AnimatedSprite spriteTitle = new AnimatedSprite(
					mTexRegModal.getWidth() / 2 - mTexRegStars.getTileWidth() / 2  + Tools.dipToPixel(5),
					Tools.dipToPixel(95), 
					mTexRegStars);
			// Stars depend on the action points spent, and tile 3 - stars selects the matching
			// image.
			int stars = getLevelStars();
			spriteTitle.setCurrentTileIndex(3 - stars);
			
			Sprite spriteModal = (Sprite) mWinScene.getChild(1);
			// The stars of an earlier win come off first; the modal's own children are its four
			// buttons: levels, sound, restart and next, in attach order.
			if(spriteModal.getChildCount() > 4) {
				getSmgr().detachEntity(spriteModal.getLastChild());
			}
			spriteModal.attachChild(spriteTitle);
			
			// The sound button is child 1 here, since the win modal has no title sprite.
			showMusicButtonInModal(mWinScene,1);
			
			showModalScene(mWinScene);
			
			// Save stars into DB
			StarsDBAdapter starsDB = StarsDBAdapter.getInstance(getSmgr());
			// A level from the level editor has no scenario, so it keeps no stars.
			if (mSelectedLevel.scenarioKey != null)
				starsDB.saveStar(
						mSelectedLevel.scenarioKey, mSelectedLevel.number, stars);
			
			// number / levels per page is integer division, so the ceil has no effect. The page
			// of the next level is stored: at 16 a page, levels 1-15 store page 1, 16-31 page 2.
			int currentLevelPage = (int) Math.ceil(mSelectedLevel.number / Tools.getLevelsPerPage(LevelsHandler.currentKeyScenario)) + 1;
			SharedPreferences prefs = getSmgr().getSharedPreferences(
					"GreedySpidersPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt(LevelsHandler.currentKeyScenario + "_last_page", currentLevelPage);
	    	editor.commit();
			
		}
	}
	
	public void showGameOverModal() {
		// Guarded like the pause modal. The hint button and the level label are refreshed each
		// time the modal shows.
		if(getChildScene() == null) {
			playSound("game_over");
			// Title, levels, help, then the sound button, in attach order.
			showMusicButtonInModal(mGameOverScene,3);
			showHintButtonInModal(mGameOverScene);
			addLevelNameInModal(mGameOverScene);
			showModalScene(mGameOverScene);	
		}
	}
	
	private void showHintButtonInModal(final Scene pScene) {
		final AnimatedSprite spriteBtnHint = 
			(AnimatedSprite) pScene.getChild(1).getChild(CollectionIds.GAME_MODAL_HINT_BTN);
		// The button is found by the index stored in loadGameOverScene. On a level with no hints
		// it is hidden and unregistered, so it cannot be tapped.
		if(mSelectedLevel.hasHints()) {
			spriteBtnHint.setVisible(true);
			pScene.registerTouchArea(spriteBtnHint);
		} else {
			spriteBtnHint.setVisible(false);
			pScene.unregisterTouchArea(spriteBtnHint);
		}
	}
	
	private void showMusicButtonInModal(final Scene pScene, final int btnIndex) {
		SharedPreferences prefs = getSmgr().getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		// The tile is setting × 2; a stored 2 gives tile 4, the normal look for that setting.
		int storedGameSounds = prefs.getInt("gameSounds", 0);
		final AnimatedSprite spriteBtnSound = 
				(AnimatedSprite) pScene.getChild(1).getChild(btnIndex);
		spriteBtnSound.setCurrentTileIndex(storedGameSounds * 2);		
	}
	
	private void showHintModal() {
		SharedPreferences prefs = getSmgr().getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		// The level whose hint was shown last can replay it at once. Any other level must wait an
		// hour after that hint, and test mode skips both checks.
		int hintLevelResId = prefs.getInt("hintLevel", 0);
		long hintDatetime = prefs.getLong("hintDatetime", 0);
		long diffHintDatetime = System.currentTimeMillis() - hintDatetime;
		// Closing either dialog puts the game-over modal back as the child scene and shows the ads
		// again.
		final Callback<BaseSprite> closeCallback = new Callback<BaseSprite>() {
			@Override
			public void onCallback(BaseSprite pCallbackValue) {
				GameScene.this.setChildScene(mGameOverScene, false, true, true);
				showAds();
			}
		}; 
		
		if(hintLevelResId != mSelectedLevel.resourceId && !Configuration.testMode) {
			if(diffHintDatetime >= 3600000L) {
				// Yes reloads the level with hints shown. The dialog replaces the game-over modal
				// as the child scene while ads are hidden.
				final DialogScene mDialogScene = new DialogScene(mCamera);
				mDialogScene.showDialog(
						getSmgr().getString(R.string.hint_view_header),
						getSmgr().getString(R.string.hint_view_body, 1), 
						new DialogButton[] { 
							new DialogButton(getSmgr().getString(R.string.yes), ButtonAlign.LEFT, new Callback<BaseSprite>() {
								@Override
								public void onCallback(BaseSprite pCallbackValue) {
									reloadLevel(true);
									showAds();
								}
							}), 
							new DialogButton(getSmgr().getString(R.string.no), ButtonAlign.RIGHT, closeCallback)
						}, 
						true, closeCallback);
				setChildScene(mDialogScene, false, true, true);
				hideAds();
			} else {
				final DialogScene mDialogScene = new DialogScene(mCamera);
				// Remaining wait: a hint used 20 minutes ago leaves 2,400,000 ms, so hoursRem is
				// 0, minsRem is 40 and the text reads "40 minutes".
				long remDatetime = 3600000L - (System.currentTimeMillis() - hintDatetime);
				long hoursRem = remDatetime / 3600000L;
				long minsRem = remDatetime / 60000L;
				long difMins = minsRem - (60L * hoursRem);
				
				String s = hoursRem > 0 ? 
					hoursRem + " " + getSmgr().getString(R.string.hours) + ", " + difMins + " " + getSmgr().getString(R.string.minutes) :
						minsRem + " " + getSmgr().getString(R.string.minutes);				
				
				mDialogScene.showDialog(
						getSmgr().getString(R.string.hint_disabled_header),
						getSmgr().getString(R.string.hint_disabled_body, s), 
						new DialogButton[] { 
							new DialogButton(getSmgr().getString(R.string.ok), ButtonAlign.CENTER, closeCallback)
						}, 
						true, closeCallback);
				setChildScene(mDialogScene, false, true, true);
				hideAds();
			}
		} else {
			// Same level, or test mode: the level reloads with hints and no dialog appears.
			reloadLevel(true);
		}		
	}
	
	private void showLevelHints() {
		if(!mSelectedLevel.hasHints()) return;
		
		SharedPreferences prefs = getSmgr().getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		long hintDatetime = prefs.getLong("hintDatetime", 0);
		// This level and the current time are recorded as the last hint use, which starts the
		// one-hour wait for other levels in showHintModal.
		if(System.currentTimeMillis() - hintDatetime >= 1L) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("hintLevel",mSelectedLevel.resourceId);
			editor.putLong("hintDatetime", System.currentTimeMillis());
			editor.commit();	
		}		
		
		// Hints play one after another, each delayed by i × 1.35 s, so the third (i = 2) starts at
		// 2.7 s. Edge and bug hints tint the existing sprite, while burn and decoy hints add a
		// temporary sprite that fades in, fades out and detaches itself.
		int i = 0;
		for(final Hint hint : mSelectedLevel.hints) {
			if(hint.action == ActionPanel.Action.CUT_EDGE) {				
				// ColorModifier takes red, green and blue as from/to pairs. Green drops from 1 to
				// 0.3 and back while red and blue stay at 1, with a 0.75 s hold between.
				SequenceEntityModifier seqModifier = new SequenceEntityModifier(
						new DelayModifier((i * 1.5f) * 0.9f),
						new ColorModifier(0.375f, 1f, 1f, 1f, 0.3f, 1f, 1f),
						new DelayModifier(0.75f),
						new ColorModifier(0.375f, 1f, 1f, 0.3f, 1f, 1f, 1f));
				hint.inEdge.sprite.registerEntityModifier(seqModifier);	
			} else if (hint.action == ActionPanel.Action.BURN_NODE) {
				// The burn hint shows the fire image 10 dp above the node, starting transparent,
				// and the sprite detaches itself when the sequence ends.
				SequenceEntityModifier seqModifier = new SequenceEntityModifier(
						new IEntityModifierListener() {
							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier,IEntity pItem) { }
							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier,IEntity pItem) {
								getSmgr().detachEntity(pItem);								
							}
						},
						new DelayModifier((i * 1.5f) * 0.9f),
						new FadeInModifier(0.375f),
						new DelayModifier(0.75f),
						new FadeOutModifier(0.375f));
				final Sprite fireSprite = new Sprite(
						hint.inNode.x - mTexRegHintFire.getWidth() / 2, 
						hint.inNode.y - mTexRegHintFire.getHeight() / 2 - Tools.dipToPixel(10),
						mTexRegHintFire);
				fireSprite.setAlpha(0);
				fireSprite.registerEntityModifier(seqModifier);
				attachChild(fireSprite);
			} else if (hint.action == ActionPanel.Action.LOCATE_DECOY) {
				SequenceEntityModifier seqModifier = new SequenceEntityModifier(
						new IEntityModifierListener() {
							@Override
							public void onModifierStarted(
									IModifier<IEntity> pModifier,IEntity pItem) { }
							@Override
							public void onModifierFinished(
									IModifier<IEntity> pModifier,IEntity pItem) {
								getSmgr().detachEntity(pItem);								
							}
						},
						new DelayModifier((i * 1.5f) * 0.9f),
						new FadeInModifier(0.375f),
						new DelayModifier(0.5f),
						new FadeOutModifier(0.375f));
				// Decoy hints always show the DecoyType.ONE image, tinted and placed 5 dp above
				// the node.
				final TextureRegion texReg = DecoyType.ONE.textureRegion;
				final Sprite decoySprite = new Sprite(
						hint.inNode.x - texReg.getWidth() / 2, 
						hint.inNode.y - texReg.getHeight() / 2 - Tools.dipToPixel(5),
						texReg);
				decoySprite.setColor(1f, 0.3f, 1f);
				decoySprite.setAlpha(0);
				decoySprite.registerEntityModifier(seqModifier);
				attachChild(decoySprite);				
			} else if (hint.action == ActionPanel.Action.RESCUE_BUG) {
				// Skipped when the node has no taker.
				if(hint.inNode.taker != null) {
					SequenceEntityModifier seqModifier = new SequenceEntityModifier(
							new DelayModifier((i * 1.5f) * 0.9f),
							new ColorModifier(0.375f, 1f, 1f, 1f, 0.3f, 1f, 1f),
							new DelayModifier(0.75f),
							new ColorModifier(0.375f, 1f, 1f, 0.3f, 1f, 1f, 1f));
					((Bug) hint.inNode.taker).sprite.registerEntityModifier(seqModifier);
				}								
			}
			i++;
		}		
	}
	
	private void addLevelNameInModal(final CameraScene mScene) {
		int colorBrown = Color.parseColor("#99692E");
		float fontScale = 0.8f;
		
		// The previous level label is detached first, so each modal shows one label. It is
		// attached last, so the button indexes stay fixed.
		if(mLevelText != null && mLevelText.hasParent()) {
			getSmgr().detachEntity(mLevelText);
		}
		// A level without a scenario key gets an empty label.
		String levelString = "";
		if (mSelectedLevel.scenarioKey != null) {
			levelString = ScenarioName.getScenarioByKey(mSelectedLevel.scenarioKey).mName
					+ " - " + mSelectedLevel.number;
		}
		Sprite spriteModal = (Sprite) mScene.getChild(1);
		
		// The label is centered using the font's string width and shifted 5 dp, like the titles.
		mLevelText = new Text(
				mTexRegModal.getWidth() / 2 - mLevelFont.getStringWidth(levelString) / 2  + Tools.dipToPixel(5),
				Tools.dipToPixel(125),
				mLevelFont,				
				levelString);
		// Color channels are divided by 255 into the 0–1 range that setColor takes.
		mLevelText.setColor(
				(float)Color.red(colorBrown) / 255, 
				(float)Color.green(colorBrown) / 255, 
				(float)Color.blue(colorBrown) / 255);
		mLevelText.setScale(fontScale);
		
		spriteModal.attachChild(mLevelText);
	    
	}
	
	private void checkInitHelpModal() {
		SharedPreferences prefs = getSmgr().getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		boolean helpKeyShowed;		
		ArrayList<HelpKeys> helpKeysInModal = new ArrayList<HelpKeys>();
		boolean hasSpiderCorn = mSelectedLevel.hasSpiderType(SpiderType.CORN);
		boolean hasSpiderEvil = mSelectedLevel.hasSpiderType(SpiderType.EVIL);		
		final SharedPreferences.Editor editorPrefs = prefs.edit();
		
		// A help key qualifies when the prefs say it was not shown yet and the level allows its
		// action (count present and non-zero) or uses its spider type. Qualifying keys are written
		// as shown at once, so the first level that allows a key's action shows it and later loads
		// skip it.
		for (HelpKeys helpKey : HelpKeys.values()) {
			helpKeyShowed = prefs.getBoolean(helpKey.mPrefKey, false);
			boolean helpKeySpiderCorn = hasSpiderCorn && helpKey == HelpKeys.SPIDER_CORN ? true : false;
			boolean helpKeySpiderEvil = hasSpiderEvil && helpKey == HelpKeys.SPIDER_EVIL ? true : false;
			Integer qAction = mSelectedLevel.allowedActions.get(helpKey.mAction);
			boolean hasAllowedAction = qAction != null && qAction != 0;
			
			if(!helpKeyShowed && (hasAllowedAction || helpKeySpiderCorn || helpKeySpiderEvil)) {
				helpKeyShowed = true;
				helpKeysInModal.add(helpKey);
				editorPrefs.putBoolean(helpKey.mPrefKey, helpKeyShowed);
				editorPrefs.commit();
			}	 						
			// The showed flag is set on the enum constant for every key, qualifying or not.
			helpKey.showed = helpKeyShowed;
		}		
		
		// Only the first qualifying key goes to showHelpModal, and the panel stays closed while
		// help is up.
		if(!helpKeysInModal.isEmpty()) {
			showHelpModal(null, helpKeysInModal.get(0));
			mActionPanel.closePanel();
		} else {
			mActionPanel.restorePanel();
		}			
	}
	
	public void showHelpModal(Scene inScene, HelpKeys helpKey) {
		boolean pDraw = false;
		// The help modal is built the first time it is needed.
		if(!mHelpScene.loaded) {
			mHelpScene.loadModal();
		}
		
		// With no host scene, help opens over the game itself, drawn modally and with play paused.
		// Otherwise it opens over the given modal.
		if (inScene == null) {
			inScene = this; 
			pDraw = true;
			paused = true;
		}
		
		mHelpScene.showEffect(helpKey);
		inScene.setChildScene(mHelpScene, pDraw, true, true);
		hideAds();
		
		if(Tools.isUsingDPad) {
			mHelpScene.markPadSelection(0, 0, Constants.SEL_PAD_COLOR);
		}
	}
	
	public void hideHelpModal() {
		playSound("fx_glup");		
		mHelpScene.back();
		// Help shown directly over the game paused it; closing it resumes play.
		if (getChildScene() == null) paused = false;
		showAds();
		mHelpScene.unmarkPadSelection();
		// Re-marks the D-pad selection of the modal that shows again under the closed help screen.
		if(Tools.isUsingDPad && 
				getChildScene() != null && 
				getChildScene() instanceof DPadCameraScene) {
			DPadCameraScene pDPadCameraScene = (DPadCameraScene) getChildScene();
			pDPadCameraScene.remarkPadSelection();
		}
	}
	
	private void showAds() {
		if (mustShowAds()) {
			// View changes must run on the UI thread. They are made only when mustShowAds passes,
			// the same test that decided whether putAdds ran.
			getSmgr().runOnUiThread(new Runnable() { 
			    public void run() {
			    	adView.setVisibility(View.VISIBLE);
			    }
			});	
		}
	}
	
	private void hideAds() {
		if (mustShowAds()) {
			getSmgr().runOnUiThread(new Runnable() { 
			    public void run() {
			    	adView.setVisibility(View.INVISIBLE);
			    }
			});	
		}
	}
	
	/**
	 * Updates the sound button tile on touch and switches
	 * the sound configuration when released over it
	 * 
	 * @param btnSound Sound button
	 * @param pTouchEvent Touch event on the button
	 */
	private void switchSounds(AnimatedSprite btnSound, TouchEvent pTouchEvent) {
		// Trace: tile 0 goes to 1 on down. Released inside, the callback makes it 2 and stores
		// setting 1; released outside, it rolls back to 0.
		if(pTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			int currentTileIndex = btnSound.getCurrentTileIndex();
			currentTileIndex++;
			btnSound.setCurrentTileIndex(currentTileIndex);			
		} else if(pTouchEvent.getAction() == TouchEvent.ACTION_UP) {
			// Event done
			if (btnSound.contains(pTouchEvent.getX(), pTouchEvent.getY())) {
				mCallbackBtnSwitchSound.onCallback(btnSound);				
			} else {
				// Rollback
				int currentTileIndex = btnSound.getCurrentTileIndex();
				currentTileIndex--;
				btnSound.setCurrentTileIndex(currentTileIndex);
			}
		}
	}
	
	/***
	 * Rearrange camera with default values
	 */
	private void resetCamera() {
		// Centers the camera on the middle of the level bounds and zooms to the max zoom that
		// loadLevelConfig set.
		mCamera.setCenter(mSelectedLevel.boundMaxX / 2, mSelectedLevel.boundMaxY / 2);

		final float maxZoom = getSmgr().mCameraGestureDetector.getMaxZoom();
		mCamera.setZoomFactor(maxZoom);
	}
	
	/**
	 * Sets level bounds, camera bounds and max zoom
	 */
	private void loadLevelConfig() {
		
		// Action points start at 0 on every level load.
		mCurrentActionPoints = 0;
		
		// Bound levels
		if(mSelectedLevel.boundMaxX < getSmgr().getScreenWidth()) {
			// Bounds are widened to the screen: a 600-wide level on an 800-wide screen becomes
			// 800, so the camera bounds are never smaller than the screen.
			mSelectedLevel.boundMaxX = getSmgr().getScreenWidth();			
		}
		
		if(mSelectedLevel.boundMaxY < getSmgr().getScreenHeight()) {
			mSelectedLevel.boundMaxY = getSmgr().getScreenHeight();			
		}
		
		// Max zoom comes from the screen and level sizes and is handed to the gesture detector,
		// which resetCamera and the L1 key read back.
		float zFactor = Tools.getMaxZoomFactor(getSmgr().getScreenWidth(), getSmgr().getScreenHeight(), 
			mSelectedLevel.boundMaxX, mSelectedLevel.boundMaxY);
		
		getSmgr().mCameraGestureDetector.setMaxZoom(
				zFactor);
		
		mCamera.setBounds(0, mSelectedLevel.boundMaxX, 0, mSelectedLevel.boundMaxY);
        mCamera.setBoundsEnabled(true);

	}
	
	/**
	 * Loads the current selected level
	 */
	private void reloadLevel() {
		reloadLevel(false);
	}
	
	/**
	 * Loads the current selected level
	 */
	private void reloadLevel(boolean pShowHints) {
		// Teardown order: the modal is closed, all update handlers are dropped (loadLevelCommons
		// adds them back), the fade starts, and the level is fetched again from LevelsHandler.
		clearChildScene();
		clearUpdateHandlers();
		makeFadeoutEffect();
		
		mSelectedLevel = LevelsHandler.getCurrentLevel(getSmgr());
		
		playSound("action_pause_restart");
		
		// Detaching and rebuilding are deferred with postRunnable, so they run in the scene's
		// update pass rather than inside a touch or timer callback.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				getChild(LAYER_BACKGROUND).detachChildren();
				getChild(LAYER_OVERPATTERNS).detachChildren();
				getChild(LAYER_PREY).detachChildren();
				getChild(LAYER_SPIDER).detachChildren();
				getChild(LAYER_OVERBUGS).detachChildren();
				
				loadLevelCommons();
				mActionPanel.restorePanel();				
				
				// With hints, the camera zooms to max zoom and the hints start over the rebuilt
				// web.
				if(pShowHints) {
					final float maxZoom = getSmgr().mCameraGestureDetector.getMaxZoom();
					mCamera.setZoomFactor(maxZoom);
					showLevelHints();
				}
			}
		});
		
	}
	
	/**
	 * Loads the next level
	 */
	private void loadNextLevel() {
		clearChildScene();
		clearUpdateHandlers();
		makeFadeoutEffect();
		
		// The old level's references are cleared before the next level replaces it.
		mSelectedLevel.backgrounds = null;
		mSelectedLevel.allowedActions = null;
		mSelectedLevel.graph = null;
		mSelectedLevel.overPatterns = null;
		mSelectedLevel.spiders = null;
		mSelectedLevel.preys = null;
		mSelectedLevel = null;
		mSelectedLevel = LevelsHandler.getNextLevel(getSmgr());
		
		if(mSelectedLevel != null) {
			Scenario currentScenario = LevelsHandler
					.getScenario(LevelsHandler.currentKeyScenario);
			// A free version stops at the scenario's free limit: with a limit of 10, moving on to
			// level 11 ends with RESULT_GAME_COMPLETED. A limit of 0 turns the check off.
			if (currentScenario.freeLimit > 0 &&
					mSelectedLevel.number > currentScenario.freeLimit && 
					Tools.isFreeVersion(getSmgr())) {
				finishGame(Constants.RESULT_GAME_COMPLETED);				
			} else {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						getChild(LAYER_BACKGROUND).detachChildren();
						getChild(LAYER_OVERPATTERNS).detachChildren();
						getChild(LAYER_PREY).detachChildren();
						getChild(LAYER_SPIDER).detachChildren();
						getChild(LAYER_OVERBUGS).detachChildren();
						
						// Unlike reloadLevel, this path can change the music, resets the camera,
						// checks for help and runs the highlight again without the first-time
						// delay.
						loadLevelMusic();
						loadLevelCommons();
						resetCamera();
						checkInitHelpModal();
						makeHighlightEffect(false);
					}
				});
				
			}
		} else {
			// No next level: after Scary Crypts the story-end scene replaces this one, the free
			// version ends after Wild Hills, and every other scenario ends with
			// RESULT_SCENARIO_UNLOCK.
			if (ScenarioName.SCARY_CRYPTS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario)) {
				removeAdds();
				pauseMusic();
				try {
					// The class is looked up by name under the app's package and built through its
					// SceneManager constructor; any failure is only printed.
					Class<?> c = Class.forName(getSmgr().getPackageName() + ".scenes.StoryEndScene");
					SceneState storyScene = (SceneState) c.getDeclaredConstructor(SceneManager.class).newInstance(getSmgr());
					getSmgr().showLoadingScene(this, storyScene, StateAction.CHANGE);
					mActionPanel.setCamera(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(
					Tools.isFreeVersion(getSmgr()) && 
					ScenarioName.WILD_HILLS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario)) {
				finishGame(Constants.RESULT_GAME_COMPLETED);
			} else {
				finishGame(Constants.RESULT_SCENARIO_UNLOCK);				
			}
		}
	}
	
	// ================================================================
	// Draw Functions
	// ================================================================
		
	private void drawBackgrounds() {
		
		mParallaxBckg = new ParallaxBackground2d(0f, 0f, 0f);

		int texRegWidthStacked = 0;
		// Layers cover the level plus a margin of a quarter of the bounds on each side: a level
		// 1200 wide gives xBoundZoom 300 and a total width of 1800.
		final float xBoundZoom = mSelectedLevel.boundMaxX * 0.5f / 2;
		final float yBoundZoom = mSelectedLevel.boundMaxY * 0.5f / 2;	

		final float totalWidth = mSelectedLevel.boundMaxX + xBoundZoom * 2;
		final float totalHeight = mSelectedLevel.boundMaxY + yBoundZoom * 2;

		for (Background background : mSelectedLevel.backgrounds.layers) {
			float overflowX = - (mSelectedLevel.boundMaxX * 0.5f) / 2;  
			float overflowY = 0;
			// Parallax layers sit lower by their source offset plus a share of the level's extra
			// height: boundMaxY 1200 on an 800 screen at rate 0.7 adds 400 × 0.07 = 28. Static
			// layers are centered vertically over the total height.
			if(background.type == BackgroundType.PARALLAX) {
				overflowY = background.textureRegion.getSourceY() + ((mSelectedLevel.boundMaxY - getSmgr().getScreenHeight()) * background.rate * 0.1f);
			} else if(background.type == BackgroundType.STATIC) {
				background.repeat = false;
				overflowY = (getSmgr().getScreenHeight() - totalHeight) / 2;
			}
			// A repeating layer records its width, and a later non-repeating layer is shifted onto
			// the middle tile. Width 512 and total 1800 give ceil(3.52) = 4, 4 / 2 - 1 = 1, so x =
			// -300 + 512 + sourceX. With no repeating layer before it the width is 0 and the shift
			// is 0.
			if(background.repeat) {
				texRegWidthStacked = background.textureRegion.getWidth();
			} else {
				final int iCenter = (int) Math.floor((Math.ceil(totalWidth / texRegWidthStacked) / 2) - 1);
				overflowX = overflowX + (iCenter * texRegWidthStacked) + background.textureRegion.getSourceX();
			}
			
			final Sprite bckgSprite = new Sprite(
					overflowX, 
					overflowY, 
					background.textureRegion) {
				@Override
				protected void onManagedDraw(GL10 pGL, Camera pCamera) {
					// Dithering is on only while this sprite draws.
					GLHelper.enableDither(pGL);
					super.onManagedDraw(pGL, pCamera);
					GLHelper.disableDither(pGL);
				};
			};
			
			// Static layers are stretched over the whole margin-extended area.
			if(background.type == BackgroundType.STATIC) {
				bckgSprite.setWidth(totalWidth);
				bckgSprite.setHeight(totalHeight);				
			}

			// The horizontal rate is the layer rate and the vertical rate 15% of it; the next two
			// values are the level bounds plus one margin.
			mParallaxBckg.addParallaxEntity(new ParallaxBackground2dEntity(
					background.rate, background.rate * 0.15f, 
					bckgSprite, 
					mSelectedLevel.boundMaxX + xBoundZoom, 
					mSelectedLevel.boundMaxY + yBoundZoom, 
					background.textureRegion.getWidth(), 
					background.textureRegion.getHeight(), 
					background.repeat, false));	

		}		

		// At LOW quality there are no layers, so the color background from loadBackgrounds stays.
		if(!mSelectedLevel.backgrounds.layers.isEmpty()) setBackground(mParallaxBckg);

	}
	
	private void drawOverPatterns() {
		if(mSelectedLevel.overPatterns == null) return;
		
		final float xBoundZoom = mSelectedLevel.boundMaxX * 0.5f / 2;
		final float yBoundZoom = mSelectedLevel.boundMaxY * 0.5f / 2;
		
		for(LineOverPattern overPattern : mSelectedLevel.overPatterns) {
			// Horizontal patterns span the margin-extended width and vertical ones the
			// margin-extended height.
			if(overPattern.mOrientation == LineOverPattern.Orientation.HORIZONTAL) {
				final SpriteBatch spriteBatch = overPattern.generateLayer(
					-xBoundZoom, mSelectedLevel.boundMaxX + xBoundZoom);
				getChild(LAYER_OVERPATTERNS).attachChild(spriteBatch);
			} else if(overPattern.mOrientation == LineOverPattern.Orientation.VERTICAL) {
				final SpriteBatch spriteBatch = overPattern.generateLayer(
					-yBoundZoom, mSelectedLevel.boundMaxY + yBoundZoom);
				getChild(LAYER_OVERPATTERNS).attachChild(spriteBatch);
			}
		}
	}
		
	private void drawSpiderWeb() {
		
		// Node sprites are centered on the node coordinates.
		for(Node node : mSelectedLevel.graph.vertexSet()) {
			float x = node.x - mTexRegNode.getWidth() / 2;
			float y = node.y - mTexRegNode.getHeight() / 2;
			node.sprite = new Sprite(x, y, mTexRegNode);
			getChild(LAYER_BACKGROUND).attachChild(node.sprite);
		}
		
		for(Edge edge : mSelectedLevel.graph.edgeSet()) {
			float xdiff = edge.getSource().x - edge.getTarget().x;
			float ydiff = edge.getSource().y - edge.getTarget().y;
			float module = (float) Math.sqrt(xdiff * xdiff + ydiff * ydiff);
			float x = edge.getSource().x;
			float y = edge.getSource().y - mTexRegEdge.getHeight() / 2;
			// Edge sprites start at the source, are as wide as the edge is long and rotate about
			// their left-middle point toward the target. With diff = source - target, 180° is
			// added when xdiff ≥ 0: source (100,0) to target (0,0) gives 0 + 180 = 180°, and
			// source (0,0) to (0,100) gives atan(-∞) = -90°, then 90°.
			float angle = (float) Math.toDegrees(Math.atan(ydiff / xdiff));
			if(xdiff >= 0) angle += 180;
			// The midpoint is kept for the touch tests in locateEdgeByPoint and
			// checkDistToEdgePoint.
			edge.centerPoint = new PointF(
					(edge.getSource().x + edge.getTarget().x) / 2, 
					(edge.getSource().y + edge.getTarget().y) / 2);
			edge.sprite = new Sprite(x, y, module, mTexRegEdge.getHeight(), mTexRegEdge);
			edge.sprite.setRotationCenter(0f, mTexRegEdge.getHeight() / 2);
			edge.sprite.setRotation(angle);
			getChild(LAYER_BACKGROUND).attachChild(edge.sprite);
		}
		
		for(Spider spider : mSelectedLevel.spiders) {
			float x = spider.x - spider.type.texRegSpider.getTileWidth() / 2;
			float y = spider.y - spider.type.texRegSpider.getTileHeight() / 2;
			// The texture region is cloned per spider, so each sprite animates its own frame.
			spider.sprite = new AnimatedSprite(x, y, spider.type.texRegSpider.clone());
			spider.addOverLayers(mTexRegSpiderAngrySparks, mTexRegSpiderVein);
			getChild(LAYER_SPIDER).attachChild(spider.sprite);
		}
			
		// Only Bug preys get sprites here; decoys are created later by the decoy action.
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				if(prey instanceof Bug) {
					Bug bug = (Bug) prey;
					TiledTextureRegion texRegion = bug.type.textureRegion;
					float x = bug.node.x - texRegion.getTileWidth() / 2;
					float y = bug.node.y - texRegion.getTileHeight() / 2;
					bug.sprite = new AnimatedSprite(x, y, texRegion.clone());
					getChild(LAYER_PREY).attachChild(bug.sprite);
					
					// Bugs wear their costume only in the Silent Night scenario.
					if(ScenarioName.SILENT_NIGHT.getKey().equals(LevelsHandler.currentKeyScenario)) {
						bug.attachCustome();
					}
				}
			}
		}		
	}
	
	/**
	 * Do some actions for each spider. 
	 * At the moment, only animate spider for idle actions
	 */
	private void updateSpiders() {
		int qSpiders = mSelectedLevel.spiders.size();
		for(Spider spider : mSelectedLevel.spiders) {
			// Each spider starts an idle animation with probability 1/(4n+1) per second, where n
			// is the spider count; with 2 spiders that is 1 in 9. Licking adds a sound at a random
			// rate between 0.75 and 1.25.
			if(MathUtils.random(0, qSpiders * 4) == 0) {
				SpiderAction spiderAction = spider.makeIdleAnimation();
				if(spiderAction == SpiderAction.LICKING) {
					float soundRate = MathUtils.random(0.75f, 1.25f);
					playSound(soundRate, "spider_licking");
				}
			}			
		}
	}
	
	/**
	 * Do some actions for each bug. 
	 * At the moment, only animate bugs for idle actions
	 */
	private void updateBugs() {
		// Bugs use 1/(5n+1), where n counts every prey including decoys; 3 preys give 1 in 16.
		int qPreys = mSelectedLevel.preys.size();
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				if(prey instanceof Bug) {
					if (MathUtils.random(0, qPreys * 5) == 0) {
						Bug bug = (Bug) prey;	
						BugAction bugAction = bug.makeIdleAnimation();
						if(bugAction == BugAction.FLAPPING) {
							playSound("bug_flapping");
						} else if (bugAction == BugAction.LAUGHING) {
							float soundRate = MathUtils.random(0.5f, 1.5f);
							playSound(soundRate, "bug_laugh");
						}
					}
				}					
			}
		}
	}
	
	/**
	 * Do some actions for each burning path.
	 */
	private void updateFirePaths() {
		// Runs every frame under the same firePaths lock that the burn callback takes.
		synchronized(firePaths) {
			for(FirePathFX firePath : firePaths) {
				firePath.update();
				// On a path's first burn, the sprites it lists are detached, once.
				if(firePath.firstTimeBurned) {
					firePath.firstTimeBurned = false;
					for(final Sprite sprite : firePath.spriteToRemove) {
						getSmgr().detachEntity(sprite);						
					}		
				}
				// An extinct path loses its particle system now and leaves the list after the
				// loop.
				if(firePath.isExtinct) {
					getSmgr().detachEntity(firePath.particleSystem);
					firePathsToRemove.add(firePath);	
				}
			}			
		
			while(firePathsToRemove.size() > 0) {
				firePaths.remove(firePathsToRemove.get(0));
				firePathsToRemove.remove(0);
			}
		}
		
		// FirePathFX.burnCounter is static. Once it reads 0 all fires are out, and the bug nearest
		// the burned node laughs with one of two sounds.
		if(burnedNode != null && FirePathFX.burnCounter == 0) {
			final Bug nBug = getNearestBug(burnedNode);
			if(nBug != null) {					
				nBug.makeLaughingAnimation();
				playSound(1f, "bug_waw", "bug_wow");	
			}
			
			burnedNode = null;
		}
	}	
	
	/**
	 * Makes a freed bug fly away off the map
	 * @param bug
	 */
	private void makeBugFlyAnimation(final Bug bug) {
		// The layer change is posted, so it happens in the update pass; the sprite then draws
		// above spiders and patterns.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				getChild(LAYER_PREY).detachChild(bug.sprite);
				getChild(LAYER_OVERBUGS).attachChild(bug.sprite);	
			}
		});
		
		final HashMap<Integer, Object> happyFlyBehaviorMap = BugBehavior.getHappyFlyFrames(bug.type);
		final HashMap<Integer, Object> flyingBehaviorMap = BugBehavior.getFlyingFrames(bug.type);
				
		// The flight runs only when both behaviours define frame indexes; otherwise the bug only
		// changes layer.
		if(happyFlyBehaviorMap.containsKey(BugBehavior.MKEY_FRAME_INDEXES) &&
				flyingBehaviorMap.containsKey(BugBehavior.MKEY_FRAME_INDEXES)) {
			
			bug.detachCustome();
			
			long[] happyFrameDurations = (long[]) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_DURATIONS);
			int[] happyFrameIndexes =(int[]) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_INDEXES);
			int happyFrameRepeat = (Integer) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_REPEAT);
			
			bug.sprite.animate(happyFrameDurations, happyFrameIndexes, happyFrameRepeat, new IAnimationListener() {
				@Override
				public void onAnimationEnd(final AnimatedSprite pAnimatedSprite) {
					
					// Half of the flights get one of two sounds at a rate between 1 and 1.15.
					if(MathUtils.random(0, 1) == 0) {
						GameScene.this.playSound(MathUtils.random(1f, 1.15f), "bug_iujuuu", "bug_jupeee");
					}
										
					long[] flyingFrameDurations = (long[]) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_DURATIONS);
					int[] flyingFrameIndexes = (int[]) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_INDEXES);
					int flyingFrameRepeat = (Integer) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_REPEAT);
					pAnimatedSprite.animate(flyingFrameDurations, flyingFrameIndexes, flyingFrameRepeat);				
					
					// The bug flies one level width sideways, left for RIGHT-oriented types and
					// right for the rest, and rises 75 dp over 3.5 s before detaching.
					float toX = mSelectedLevel.boundMaxX + pAnimatedSprite.getX();
					if (bug.type.orientation == BugOrientation.RIGHT) {
						toX = pAnimatedSprite.getX() - mSelectedLevel.boundMaxX;
					}
					
					pAnimatedSprite.registerEntityModifier(
							new MoveModifier(3.5f, 
									pAnimatedSprite.getX(), 
									toX, 
									pAnimatedSprite.getY(), 
									pAnimatedSprite.getY() - Tools.dipToPixel(75),
									new IEntityModifierListener() {
										@Override
										public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }
										@Override
										public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
											getSmgr().detachEntity(pAnimatedSprite);
										}				
									}));
				}
			});
			
		}
		
	}
	
	/**
	 * Make some actions for spider when goes angry on a decoy
	 * @param spider Spider that touch decoy
	 * @param decoy Decoy touched
	 */
	private void getSpiderAngry(final Spider spider, final Decoy decoy) {
		
		// The decoy leaves preys at once, so the win test in moveSpiders no longer sees it.
		synchronized (mSelectedLevel.preys) {
			mSelectedLevel.preys.remove(decoy);	
		}		
		
		final float fallToAngle;
		final float pivotX;
		// The fall is 3.5 × boundMaxY plus the decoy height, at 200 units per second: boundMaxY
		// 800 and height 50 give 2850 units over 14.25 s.
		final float yMaxBound = mSelectedLevel.boundMaxY + (mSelectedLevel.boundMaxY * 2.5f);
		
		if (spider.goToRight()) {
			fallToAngle = 280;
		} else {
			fallToAngle = -280;
		}
		// The pivot is the decoy's bottom-right corner when the spider goes right and bottom-left
		// otherwise, and the sprite turns 280° that way over 2.6 s.
		pivotX = spider.goToRight() ? decoy.sprite.getBaseWidth() : 0;
		float decoyDistanceY = yMaxBound + decoy.sprite.getBaseHeight();
		float duration = decoyDistanceY / 200; 
		
		final MoveYModifier moveModifier = new MoveYModifier(duration, decoy.sprite.getY(), decoy.sprite.getY() + decoyDistanceY);
		final RotationAtModifier rotationModifier = new RotationAtModifier(2.6f, 0, fallToAngle, pivotX, decoy.sprite.getBaseHeight());		
		final SequenceEntityModifier seqModifier = new SequenceEntityModifier(new DelayModifier(1f), new FadeOutModifier(1.5f));
		// After 0.75 s the fall, the rotation and a 1 s wait followed by a 1.5 s fade run
		// together.
		decoy.sprite.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(0.75f),
				new ParallelEntityModifier(
						moveModifier,
						rotationModifier,
						seqModifier)));
		
		// At 1 s the spider turns angry; 0.75 s later the bug nearest the decoy's node laughs.
		registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				unregisterUpdateHandler(pTimerHandler);
				spider.registerAngryModifier();
				GameScene.this.playSound("spider_angry");
				
				final Bug nBug = getNearestBug(decoy.node);
				if(nBug != null) {
					registerUpdateHandler(new TimerHandler(0.75f, new ITimerCallback() {
						@Override
						public void onTimePassed(final TimerHandler pTimerHandler) {
							unregisterUpdateHandler(pTimerHandler);
							nBug.makeLaughingAnimation();
							GameScene.this.playSound("bug_laugh");									
						}
					}));
				}
			}
		}));
		
	}
	
	/**
	 * Linear scan over Bug preys that have a node. Ties keep the first one found, and null means
	 * there is no such bug.
	 */
	private Bug getNearestBug(Node node) {
		Bug nearestBug = null;
		float nearestDist = Float.MAX_VALUE;
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				if(prey instanceof Bug && prey.node != null) {
					float dist = MathUtils.distance(prey.node.x, prey.node.y, node.x, node.y);
					if(dist < nearestDist) {
						nearestBug = (Bug) prey;
						nearestDist = dist;
					}
				}
			}
		}		
		return nearestBug;
	}
	
	/** 
	 * For every spiders finds the best node and move it.
	 */
	private void moveSpiders() {		
		// Starts true and stays true only while every prey seen is a Decoy, so an empty prey list
		// also counts as a win.
		boolean pHasWon = true;	
		
		for(Spider spider : mSelectedLevel.spiders) {
			Node bestNode = spider.findBestNode();
			if(bestNode != null) {	
				// The taker is read before changeNode, so the catch check sees what occupied the
				// node before the spider arrived.
				NodeTaker nodeTaker = bestNode.taker;				
				spider.changeNode(bestNode);
				checkIfCatchesPrey(spider, nodeTaker);
				adjacentBugsPanic(spider);
				playSound("spider_walk");
			}			
		}
		
		// Freed bugs leave preys here, before the win test reads the list.
		checkBugsFreedom();
		
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				if(pHasWon && prey instanceof Decoy) {
					pHasWon = true;
				} else {
					pHasWon = false;
				}
			}
		}		
		
		// On a win the panel closes and hasWon blocks input at once; the win modal appears after 2
		// s.
		if(pHasWon) {
			registerUpdateHandler(new TimerHandler(2.0f, new ITimerCallback() {
				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) {
					unregisterUpdateHandler(pTimerHandler);
					showWinModal();
				}
			}));
			mActionPanel.closePanel();				
			hasWon = true;
		}
	}
	
	/**
	 * Check if after moving to a specific node, 
	 * the spider has eaten a Bug or Decoy 
	 * @param spider 
	 * @param pTaker
	 */
	private void checkIfCatchesPrey(final Spider spider, NodeTaker pTaker) {
		if(pTaker == null) return;
		
		// A caught bug shows game over after 0.85 s, and a caught decoy makes the spider angry.
		if(pTaker instanceof Bug) {
			// Bug eaten - game over
			registerUpdateHandler(new TimerHandler(0.85f, new ITimerCallback() {
				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) {
					unregisterUpdateHandler(pTimerHandler);
					showGameOverModal();						
				}
			}));
		} else if(pTaker instanceof Decoy) {
			// Decoy eaten - Spider Angry
			getSpiderAngry(spider, (Decoy) pTaker);
		}
	}
	
	/**
	 * Makes the bugs next to the spider play a panic or afraid animation
	 * @param spider
	 */
	private void adjacentBugsPanic(Spider spider) {
		// Bugs next to the spider's new node react. Bug.PANIC_COUNTER is static: from 0, the first
		// reacting bug panics and screams, the next five are only afraid and the seventh panics
		// again.
		List<Node> neighborNodes = Graphs.neighborListOf(mSelectedLevel.graph, spider.node);
		for(Node node : neighborNodes) {
			if(node.taker != null && node.taker instanceof Bug) {
				Bug bug = (Bug) node.taker;
				if(Bug.PANIC_COUNTER % 6 == 0) {
					bug.makePanicAnimation();
					playSound("bug_scream");
				} else {
					bug.makeAfraidAnimation();
				}
				Bug.PANIC_COUNTER++;
			}
		}				
	}	
	
	/**
	 * Checks if every bug can reach to any spider;
	 * if not they will flying away 
	 */
	public void checkBugsFreedom() {
		final List<Node> nodesToRemove = new ArrayList<Node>();
		final List<Edge> edgesToRemove = new ArrayList<Edge>();
		final List<Prey> preysToRemove = new ArrayList<Prey>();
		
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				if(prey instanceof Bug) {
					final Bug bug = (Bug) prey;
					boolean accesible = false;
					// A bug is reachable when any spider sits on its node or has a non-empty
					// shortest path to it. Once true it stays true for the remaining spiders.
					for(Spider spider : mSelectedLevel.spiders) {					
						if (accesible || 
								spider.node == bug.node || 
								!spider.getShortestPath(bug.node).isEmpty()) {
							accesible = true;
						} else {
							accesible = false;
						}
					}
					// An unreachable bug flies off after a random 0–1 s delay, and its whole web
					// component is queued for removal.
					if(!accesible) {
						float flyRnd = MathUtils.random(0f, 1f);
						registerUpdateHandler(new TimerHandler(flyRnd, new ITimerCallback() {
							@Override
							public void onTimePassed(final TimerHandler pTimerHandler) {
								unregisterUpdateHandler(pTimerHandler);
								GameScene.this.makeBugFlyAnimation(bug);		
							}
						}));
						getConnectedNodesRecursive(nodesToRemove, edgesToRemove, bug.node);
						preysToRemove.add(prey);
					}
				}
			}
			// Removed after the loop, since removing inside the for-each would throw.
			mSelectedLevel.preys.removeAll(preysToRemove);	
		}		
		
		// After 1.3 s the queued nodes and edges fade out and leave the graph. The timer is
		// registered on every call, even when nothing was queued.
		registerUpdateHandler(new TimerHandler(1.3f, new ITimerCallback() {			
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				unregisterUpdateHandler(pTimerHandler);
				GameScene.this.dismissSpiderWeb(nodesToRemove, edgesToRemove);	
			}
		}));
		
	}
	
	/**
	 * Returns connected nodes and its edges. This iteration is recursive 
	 * @param nodesToRemove Connected nodes
	 * @param edgesToRemove Connected edges
	 * @param targetNode	Target node. It will be changed recursively.
	 */
	private void getConnectedNodesRecursive(
			final List<Node> nodesToRemove,
			final List<Edge> edgesToRemove,			
			final Node targetNode) {		
		// Depth-first walk of the component containing targetNode. A node is added to the list
		// before recursing into it, which stops cycles. Recursion depth can grow up to the size of
		// the component. A node already in the list (added by the caller just before, or by an
		// earlier freed bug's walk) is not added again.
		if(!nodesToRemove.contains(targetNode))
			nodesToRemove.add(targetNode);		
		final List<Node> neighborNodes = Graphs.neighborListOf(mSelectedLevel.graph, targetNode);
		for (Node neighborNode : neighborNodes) {
			if(!nodesToRemove.contains(neighborNode)) {
				nodesToRemove.add(neighborNode);				
				getConnectedNodesRecursive(nodesToRemove, edgesToRemove, neighborNode);
			}						
			// An edge can be reached from both of its ends, so the contains check keeps a single
			// entry.
			Edge edgeToRemove = mSelectedLevel.graph.getEdge(targetNode, neighborNode);
			if(!edgesToRemove.contains(edgeToRemove))
				edgesToRemove.add(edgeToRemove);		
		}
	}
	
	/**
	 * Dismiss spider web with some elements in it
	 * @param nodesToRemove List of nodes to remove
	 * @param edgesToRemove List of edges to remove
	 */
	private void dismissSpiderWeb(
			final List<Node> nodesToRemove,
			final List<Edge> edgesToRemove	) {
		
		// Sprites fade over 1.2 s and detach themselves, while the graph drops the elements right
		// away.
		for(Node nodeToRemove : nodesToRemove) {
			nodeToRemove.sprite.registerEntityModifier(new AlphaModifier(1.2f, 1f, 0f, new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,	IEntity pItem) { }
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,IEntity pItem) {
					getSmgr().detachEntity(pItem);							
				}				
			}));
		}
		for(Edge edgeToRemove : edgesToRemove) {
			edgeToRemove.sprite.registerEntityModifier(new AlphaModifier(1.2f, 1f, 0f, new IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,	IEntity pItem) { }
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,IEntity pItem) {
					getSmgr().detachEntity(pItem);							
				}				
			}));
		}
		
		// In JGraphT, removing a vertex also removes its edges, so removeAllEdges only finds what
		// is left.
		mSelectedLevel.graph.removeAllVertices(nodesToRemove);
		mSelectedLevel.graph.removeAllEdges(edgesToRemove);
		
	}
	
	public void makeHighlightEffect(boolean firstTime) {
		highlightCounter = 0;
		// The first run waits 0.5 s; later runs start on the next update.
		float delayTime = 0f + (firstTime ? 0.5f : 0f);
		
		final ArrayList<AnimatedSprite> mSprites = new ArrayList<AnimatedSprite>();

		// Spiders come first in the list, then the preys, each cast to Bug; firstBugIndex marks
		// where the bugs start.
		for (Spider spider : mSelectedLevel.spiders) {			
			mSprites.add(spider.sprite);
		}		
		// Sprites before firstBugIndex are spiders and after it are bugs; HighlightFX is told which
		// kind it is.
		final int firstBugIndex = mSprites.size();
		synchronized (mSelectedLevel.preys) {
			for(Prey prey : mSelectedLevel.preys) {
				Bug bug = (Bug) prey;
				mSprites.add(bug.sprite);
			}
		}		
		
		registerUpdateHandler(new TimerHandler(delayTime, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// The first tick turns the one-shot timer into a repeating 0.6 s timer. Each later
				// tick highlights one sprite until the counter reaches the list size, and then the
				// panel opens. With 2 spiders and 3 bugs on the first run, highlights come at 1.1,
				// 1.7, 2.3, 2.9 and 3.5 s and the panel opens at 4.1 s.
				if(!pTimerHandler.isAutoReset()) {
					pTimerHandler.setTimerSeconds(0.6f);
					pTimerHandler.setAutoReset(true);
					pTimerHandler.reset();
				} else if (highlightCounter == mSprites.size()) {
					unregisterUpdateHandler(pTimerHandler);
					mActionPanel.openPanel();
				} else {
					// Pitch rises 5% per sprite, e.g. 1.15 for the fourth.
					playSound(1f + (highlightCounter * 0.05f), "highlight");	
					final AnimatedSprite sprite = mSprites.get(highlightCounter);
					final PointF highlightPoint = new PointF(
							sprite.getX() + (sprite.getBaseWidth() / 2) - mTexRegPoint.getWidth() / 2,
							sprite.getY() + (sprite.getBaseHeight() / 2) - mTexRegPoint.getHeight() / 2);
					final HighlightFX highlightFX = new HighlightFX(
							highlightPoint, 
							mTexRegPoint, 
							highlightCounter < firstBugIndex ? true : false);
					highlightFX.start();				
					getChild(LAYER_BACKGROUND).attachChild(highlightFX.particleSystem);
					
					registerUpdateHandler(
							new TimerHandler(0.5f, true, new ITimerCallback() { 
								@Override
								public void onTimePassed(final TimerHandler pTimerHandler) {
									// The first tick, at 0.5 s, stops the emitter and turns the
									// auto-reset off; the second, at 1 s, detaches it.
									if(!pTimerHandler.isAutoReset()) {
										getSmgr().detachEntity(highlightFX.particleSystem);
										unregisterUpdateHandler(pTimerHandler);
									} else {
										highlightFX.stop();										
										pTimerHandler.setAutoReset(false);
									}
								}
							}));
					highlightCounter++;
				}
			}
		}));
	}	
	
	
	// ================================================================
	// Event Functions
	// ================================================================	
	
	@Override 
	public boolean onSceneTouchEvent (Scene pScene, TouchEvent pSceneTouchEvent) {
		boolean result = true;
		
		// Pinch zoom sees every event first; camera dragging gets the event only while no pinch is
		// in progress.
		if(getSmgr().mPinchZoomDetector != null) {
			getSmgr().mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);
			if(!getSmgr().mPinchZoomDetector.isZooming()) {
				getSmgr().mCGDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
			}
		} else {
			getSmgr().mCGDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
		}
		
		// Any touch ends D-pad mode and removes the pointer sprite.
		if(mSpriteFinger != null) {
			detachChild(mSpriteFinger);
			Tools.isUsingDPad = false;
			mSpriteFinger = null;
		}
		
		// No action runs while spiders are moving, after a win or without a panel, but the event
		// still counts as handled.
		if(Spider.MOVING_COUNTER > 0 || hasWon || mActionPanel == null)
			return result;	

		if (mActionPanel.currentAction == ActionPanel.Action.CUT_EDGE) {
			result = cutEdge(pSceneTouchEvent);
		} else if (mActionPanel.currentAction == ActionPanel.Action.LOCATE_DECOY) {
			result = locateDecoy(pSceneTouchEvent);
		} else if (mActionPanel.currentAction == ActionPanel.Action.BURN_NODE) {
			result = burnNode(pSceneTouchEvent);
		} else if (mActionPanel.currentAction == ActionPanel.Action.RESCUE_BUG) {
			result = rescueBug(pSceneTouchEvent);
		}

		return result;
	}
	
	private boolean checkDistToEdgePoint(Edge pEdge, PointF pFingerPoint) {
		float currentDistance = MathUtils.distance(
				pEdge.centerPoint.x, 
				pEdge.centerPoint.y, 
				pFingerPoint.x, 
				pFingerPoint.y);
		
		float edgeLength = MathUtils.distance(pEdge.getSource().x, pEdge.getSource().y, 
				pEdge.getTarget().x, pEdge.getTarget().y);
		
		// Score = (distance to the midpoint + distance to the nearer end) / edge length, and any
		// point on the segment scores exactly 0.5. For edge (0,0)-(100,0) and finger (50,10): (10
		// + 51) / 100 ≈ 0.61, inside the 0.7 limit at zoom factor 1. The limit scales with 1 /
		// zoom factor, e.g. 1.4 at 0.5.
		currentDistance = (currentDistance + Math.min(
				MathUtils.distance(pEdge.getSource().x, pEdge.getSource().y, 
						pFingerPoint.x, pFingerPoint.y), 
				MathUtils.distance(pEdge.getTarget().x, pEdge.getTarget().y, 
						pFingerPoint.x, pFingerPoint.y)))
				/ edgeLength;
		
		return currentDistance < 0.7f * (1 / mCamera.getZoomFactor()); 
	}
	
	/**
	 * Finds the nearest edge to the given point within the touch tolerance
	 * @param pPoint Touched point
	 * @return The nearest edge, or null if none is close enough
	 */
	private Edge locateEdgeByPoint(PointF pPoint) {
		Edge currentEdge = null;
		float lastDistance = Float.MAX_VALUE;
		for (Edge edge : mSelectedLevel.graph.edgeSet()) {
			// Same score as checkDistToEdgePoint. Edges without a sprite are skipped, and the
			// lowest score under the limit wins.
			if (edge.sprite == null) continue;
			float currentDistance = MathUtils.distance(edge.centerPoint.x, edge.centerPoint.y, 
					pPoint.x, pPoint.y);			
			float edgeLength = MathUtils.distance(edge.getSource().x, edge.getSource().y, 
					edge.getTarget().x, edge.getTarget().y);
			currentDistance = (currentDistance + Math.min(
					MathUtils.distance(edge.getSource().x, edge.getSource().y, pPoint.x,
							pPoint.y), MathUtils.distance(edge.getTarget().x,
							edge.getTarget().y, pPoint.x, pPoint.y))) / edgeLength;
			
			if (currentDistance < 0.7f * (1 / mCamera.getZoomFactor())
					&& currentDistance < lastDistance) {
				currentEdge = edge;
				lastDistance = currentDistance;
			}
		}
		
		return currentEdge;
	}
	
	private boolean checkDistToNodePoint(Node pNode, PointF pFingerPoint) {
		float currentDistance = MathUtils.distance(
				pNode.x, 
				pNode.y, 
				pFingerPoint.x, 
				pFingerPoint.y);					
		// Node tolerance is 22 units at zoom factor 1 and 44 at 0.5.
		return currentDistance < 22 * (1 / mCamera.getZoomFactor()); 
	} 
	
	
	/**
	 * Finds the nearest node to the given point within the touch tolerance
	 * @param pPoint Touched point
	 * @return The nearest node, or null if none is close enough
	 */
	private Node locateNodeByPoint(PointF pPoint) {
		Node currentNode = null;
		float lastDistance = Float.MAX_VALUE;
		for (Node node : mSelectedLevel.graph.vertexSet()) {
			float currentDistance = MathUtils.distance(node.x, node.y, 
					pPoint.x, pPoint.y);					
			// The nearest node inside the tolerance wins; null when none is close enough.
			if (currentDistance < 22 * (1 / mCamera.getZoomFactor())
					&& currentDistance < lastDistance) {
				currentNode = node;
				lastDistance = currentDistance;
			}
		}
		return currentNode;
	}
	
	public void cancelMarkedEdge() {
		// An edge already cut keeps its state; only a pending mark is cleared and turned white.
		if(markedEdge != null && !markedEdge.hasMarkedForDelete) {
			if(markedEdge.sprite != null)
				markedEdge.sprite.setColor(1f, 1f, 1f);
			markedEdge = null;
		}
	}
	
	public void cancelMarkedNode() {
		// The mark is always cleared; the color is restored only when the node has a sprite.
		if(markedNode != null && markedNode.sprite != null)
			markedNode.sprite.setColor(1f, 1f, 1f);	
		
		markedNode = null;
	}
	
	private boolean cutEdge(final TouchEvent touchEvent) {
		// Down marks an edge and move may cancel it, while up is delayed by 160 ms so that a
		// second up within 160 ms cancels it. For ups at t = 0 and t = 100 ms, the first schedules
		// the cut for 160 ms and the second cancels both the cut and the mark.
		if (touchEvent.isActionDown()) {
			mCutEdgeDown.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.isActionMove()) {
			mCutEdgeMove.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.isActionUp()) {
			if(System.currentTimeMillis() - tapTimestamp > 160) {
				
				if(timerTap != null) timerTap.cancel();
				
				// The TimerTask runs the up callback on the Timer's own thread, with the
				// coordinates of this up event.
				timerTapTask = new TimerTask() { 					
					@Override
					public void run() {
						mCutEdgeUp.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));							
					}
				};
				timerTap = new Timer(); 
				timerTap.schedule(timerTapTask, 160);
			} else {
				timerTap.cancel();
				cancelMarkedEdge();
			}			
			tapTimestamp = System.currentTimeMillis();			
		}
		
		return true;
	}	
	
	/**
	 * Same tap timing as cutEdge, applied to decoy placement.
	 */
	private boolean locateDecoy(final TouchEvent touchEvent) {
		if (touchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			mLocateDecoyDown.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_MOVE) {
			mLocateDecoyMove.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_UP) {			
			if(System.currentTimeMillis() - tapTimestamp > 160) {
				
				if(timerTap != null) timerTap.cancel();
				
				timerTapTask = new TimerTask() { 					
					@Override
					public void run() {
						mLocateDecoyUp.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));							
					}
				};
				timerTap = new Timer(); 
				timerTap.schedule(timerTapTask, 160);					
			} else {
				timerTap.cancel();
				cancelMarkedNode();
			}			
			tapTimestamp = System.currentTimeMillis();			
		}
		
		return true;
	}	
	
	/**
	 * Same tap timing as cutEdge, applied to burning a node.
	 */
	private boolean burnNode(final TouchEvent touchEvent) {
		if (touchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			mBurnNodeDown.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_MOVE) {
			mBurnNodeMove.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_UP) {
			if(System.currentTimeMillis() - tapTimestamp > 160) {
				
				if(timerTap != null) timerTap.cancel();
				
				timerTapTask = new TimerTask() { 					
					@Override
					public void run() {
						mBurnNodeUp.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));							
					}
				};
				timerTap = new Timer(); 
				timerTap.schedule(timerTapTask, 160);					
			} else {
				timerTap.cancel();
				cancelMarkedNode();
			}			
			tapTimestamp = System.currentTimeMillis();			
		}
		
		return true;
	}	
	
	/**
	 * Same tap timing as cutEdge, applied to rescuing a bug.
	 */
	private boolean rescueBug(final TouchEvent touchEvent) {		
		if (touchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			mRescueBugDown.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_MOVE) {
			mRescueBugMove.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));
		} else if (touchEvent.getAction() == TouchEvent.ACTION_UP) {
			if(System.currentTimeMillis() - tapTimestamp > 160) {
				
				if(timerTap != null) timerTap.cancel();
				
				timerTapTask = new TimerTask() { 					
					@Override
					public void run() {
						mRescueBugUp.onCallback(new PointF(touchEvent.getX(), touchEvent.getY()));							
					}
				};
				timerTap = new Timer(); 
				timerTap.schedule(timerTapTask, 160);					
			} else {
				timerTap.cancel();
				cancelMarkedNode();
			}			
			tapTimestamp = System.currentTimeMillis();			
		}
		
		return true;
	}
	
	private void removeIsolatedNode(Node node) {
		if(mSelectedLevel.graph.containsVertex(node)) {
			final List<Node> nodes = Graphs.neighborListOf(mSelectedLevel.graph, node);			
			// Only the sprite is detached; the vertex stays in the graph with no edges.
			if(nodes.size() == 0) {
				getSmgr().detachEntity(node.sprite);
			}            
		}
	}
	
	// ================================================================
	// Game Score
	// ================================================================
	private int getLevelStars() {
		// Stars by points spent: with a minimum of 4, spending 4 gives 3 stars, 5 gives 2 (the
		// limit is 5.2) and 6 gives 1.
		return mCurrentActionPoints <= mSelectedLevel.minActionPoints 
				? 3 : mCurrentActionPoints <= (mSelectedLevel.minActionPoints * 1.3f)
				? 2 : 1;
	}

	// ================================================================
	// Music & Audio Functions
	// ================================================================
	private void pauseMusic() {
		if (gameMusic != null) {
			if (gameMusic.isPlaying()) {
				gameMusic.pause();
			}
		}		
	}
	
	private void restoreMusic() {
		// Music plays only when the sound type is ALL; otherwise nothing happens.
		if (getSmgr().getSoundType() == SoundType.ALL) {
			gameMusic.play();
		}
	}
	
	public void playSound(final String soundKey) {
		// Effects play for any sound type except NONE. A key with no loaded Sound is skipped
		// without error.
		if(getSmgr().getSoundType() != SoundType.NONE) {
			Sound sound = (Sound) getSmgr().getResource(soundKey);			
			if(sound != null)
				sound.play();
		}
	} 
	
	public void playSound(final float rate, final String... soundsKey) {
		if(getSmgr().getSoundType() != SoundType.NONE) {
			// One key is picked at random from the list, e.g. "bug_waw" or "bug_wow" half the time
			// each, and the rate is set before play.
			int kIndex = MathUtils.random(0, soundsKey.length - 1);
			Sound sound = (Sound) getSmgr().getResource(soundsKey[kIndex]);
			
			if(sound != null) {
				sound.setRate(rate);
				sound.play();
				
			}
		}
	} 
	
	// ================================================================
	// Ads Functions
	// ================================================================
	
	private boolean mustShowAds() {
		boolean forceAds = false;
	   	final SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
	   	// Ads show in the free version, or when the "forceAds" pref or the Samsung provider
	   	// setting forces them.
	   	if (prefs.getBoolean("forceAds", false) || Configuration.provider == Provider.SAMSUNG) {
	   		forceAds = true;
	   	}	   	
	   	   	
	   	return Tools.isFreeVersion(getSmgr()) || forceAds ? true : false;
	}
	
	private void putAdds() {
		getSmgr().runOnUiThread(new Runnable() {			    
			@Override
			public void run() {
				final SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
				@SuppressWarnings("deprecation")
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            params.addRule(RelativeLayout.ALIGN_LEFT);
				
				// The banner goes at the bottom of the activity's gameLayout. The provider comes
				// from the "adProvider" pref, which defaults to "admob", and "mobclix" selects the
				// other banner type.
				final RelativeLayout layout = (RelativeLayout) getSmgr().findViewById(R.id.gameLayout);
				final String adProvider = prefs.getString("adProvider", "admob");
				
				if ("mobclix".equals(adProvider)) {
					final MobclixAdView mobclixAd = new MobclixMMABannerXLAdView(getSmgr());
					mobclixAd.setShouldRotate(false);
					mobclixAd.setLayoutParams(params);
					mobclixAd.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	                layout.addView(mobclixAd);
	                adView = mobclixAd;
	                
				} else {
					// Create the adView
					final AdView admobAd = new AdView(getSmgr(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	            		            
					// Initiate a generic request to load it with an ad
					admobAd.setLayoutParams(params);
					admobAd.loadAd(new AdRequest());
					admobAd.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	                layout.addView(admobAd);	                
	                adView = admobAd;
				}    			
	             
			}}); 	
	}
	
	private void removeAdds() {
		// The banner is removed on the UI thread when the scene is left.
		getSmgr().runOnUiThread(new Runnable() {			    
			@Override
			public void run() {
				final RelativeLayout layout = (RelativeLayout) getSmgr().findViewById(R.id.gameLayout);
				layout.removeView(adView);			
			}}); 
	}

	
	// ================================================================
	// Common
	// ================================================================
	
	private void finishGame(final int resultCode) {
		// Leaving the scene removes the ads, pauses the music, pops this state with the result
		// code and detaches the panel from the camera.
		removeAdds();
		pauseMusic();		
		getSmgr().showLoadingScene(this, null, StateAction.POP, resultCode);
		mActionPanel.setCamera(null);
	}
	
	// ================================================================
	// D-Pad Functions
	// ================================================================	
	
	private Callback<PointF> getActualActionDown() {
		// Maps the panel's current action to its down callback, or to null when the action is none
		// of the four; the move and up versions below work the same way.
		return mActionPanel.currentAction == ActionPanel.Action.CUT_EDGE 
			? mCutEdgeDown : mActionPanel.currentAction == ActionPanel.Action.BURN_NODE 
				? mBurnNodeDown : mActionPanel.currentAction == ActionPanel.Action.LOCATE_DECOY
					? mLocateDecoyDown : mActionPanel.currentAction == ActionPanel.Action.RESCUE_BUG
						? mRescueBugDown : null; 
	}
	
	private Callback<PointF> getActualActionMove() {
		return mActionPanel.currentAction == ActionPanel.Action.CUT_EDGE 
		? mCutEdgeMove : mActionPanel.currentAction == ActionPanel.Action.BURN_NODE 
			? mBurnNodeMove : mActionPanel.currentAction == ActionPanel.Action.LOCATE_DECOY
				? mLocateDecoyMove : mActionPanel.currentAction == ActionPanel.Action.RESCUE_BUG
					? mRescueBugMove : null; 
	}
	
	private Callback<PointF> getActualActionUp() {
		return mActionPanel.currentAction == ActionPanel.Action.CUT_EDGE 
		? mCutEdgeUp : mActionPanel.currentAction == ActionPanel.Action.BURN_NODE 
			? mBurnNodeUp : mActionPanel.currentAction == ActionPanel.Action.LOCATE_DECOY
				? mLocateDecoyUp : mActionPanel.currentAction == ActionPanel.Action.RESCUE_BUG
					? mRescueBugUp : null; 
	}
		
	
	@Override
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean handled;
		
		// Key dispatch order: menu toggles the panel; back, unless the level is won, closes the
		// top dialog or help, leaves from the pause modal, or opens the pause modal; other keys go
		// to help or a D-pad modal when one is shown; otherwise they drive the pointer, the
		// actions and the zoom.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Toggle the action panel
	        mActionPanel.slidePanel(true);
	        handled = true;		        
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !hasWon) {
			if(getChildScene() != null) {
				final Scene childScene  = getChildScene();
				if(childScene instanceof DialogScene) {
					((DialogScene)childScene).closeDialog();
				} else if (childScene.getChildScene() == mHelpScene ||
						childScene == mHelpScene){
					hideHelpModal();
				} else if (childScene == mPauseScene) {
					// Back on the pause modal quits to the level list; with Alt held it only
					// closes the modal.
					if(!event.isAltPressed()) {
						finishGame(Constants.RESULT_OK);
					} else {
						hidePauseModal();
					}																
				}
			} else {
				showPauseModal();
			} 	

			handled = true;
		} else if (getChildScene() != null && getChildScene().getChildScene() == mHelpScene){ 
			mHelpScene.onKeyDown(keyCode, event);
			
			handled = true;
		} else if (getChildScene() instanceof DPadCameraScene){
			final DPadCameraScene dPadCameraScene = (DPadCameraScene) getChildScene();
			dPadCameraScene.onKeyDown(keyCode, event);
			
			handled = true;
		} else {		
			// A D-pad key with no pointer shown creates the pointer at the camera center and
			// switches D-pad mode on.
			if(mSpriteFinger == null && Tools.isUsingDPad(keyCode)) {
				mSpriteFinger = new Sprite(
						mCamera.getCenterX(),
						mCamera.getCenterY(),
						mTexRegFinger);
				Tools.isUsingDPad = true;
				attachChild(mSpriteFinger);
			}
			
			float xoffset = 0f, yoffset = 0f;
			// Held directions add their step first, so holding left while pressing up moves
			// diagonally. The step is 10 dp × acceleration.
			if (dPadLeftPressed && mSpriteFinger.getX() > 0) {
				xoffset = -Tools.dipToPixel(10 * dPadAcceleration); 
			}
			if (dPadRightPressed && mSpriteFinger.getX() + mSpriteFinger.getWidth() < mCamera.getBoundsWidth()) {	
				xoffset = Tools.dipToPixel(10 * dPadAcceleration);
			}
			if (dPadUpPressed && mSpriteFinger.getY() > 0) {
				yoffset = -Tools.dipToPixel(10 * dPadAcceleration); 
			}
			if (dPadDownPressed && mSpriteFinger.getY() + mSpriteFinger.getHeight() < mCamera.getBoundsHeight()) {
				yoffset = Tools.dipToPixel(10 * dPadAcceleration);
			}
			
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				// A repeated press of a held direction multiplies the acceleration by 1.1 while it
				// is under 4: 1, 1.1, 1.21 and so on, passing 4 at about 4.18 after 15 repeats.
				if(dPadUpPressed && dPadAcceleration < 4f) {
					dPadAcceleration = dPadAcceleration * 1.1f;
				}
				if (mSpriteFinger.getY() > 0) {
					yoffset = -Tools.dipToPixel(10 * dPadAcceleration);
				}
				dPadUpPressed = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(dPadDownPressed && dPadAcceleration < 4f) {
					dPadAcceleration = dPadAcceleration * 1.1f;
				}
				if (mSpriteFinger.getY() + mSpriteFinger.getHeight() < mCamera.getBoundsHeight()) {
					yoffset = Tools.dipToPixel(10 * dPadAcceleration);
				}
				dPadDownPressed = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if(dPadLeftPressed && dPadAcceleration < 4f) {
					dPadAcceleration = dPadAcceleration * 1.1f;
				}
				if (mSpriteFinger.getX() > 0) {
					xoffset = -Tools.dipToPixel(10 * dPadAcceleration);
				}
				dPadLeftPressed = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if(dPadRightPressed && dPadAcceleration < 4f) {
					dPadAcceleration = dPadAcceleration * 1.1f;
				}
				if (mSpriteFinger.getX() + mSpriteFinger.getWidth() < mCamera.getBoundsWidth()) {
					xoffset = Tools.dipToPixel(10 * dPadAcceleration);
				}
				dPadRightPressed = true;			
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Center starts the current action's down at the pointer, unless spiders are
				// moving or the level is won.
				if (Spider.MOVING_COUNTER == 0 && !hasWon) {
					final Callback<PointF> mActionDown = getActualActionDown();
					mActionDown.onCallback(new PointF(mSpriteFinger.getX(), mSpriteFinger.getY()));	
					dPadCenterPressed = true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
				mActionPanel.goToNextAction(true);
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
				// L1 lowers the zoom factor by 0.03 but not below the detector's max zoom, and R1
				// raises it by 0.03 but not above its min zoom.
				float zoomFactor = mCamera.getZoomFactor() - 0.03f;
				if(zoomFactor < getSmgr().mCameraGestureDetector.getMaxZoom()) {
					zoomFactor = getSmgr().mCameraGestureDetector.getMaxZoom();
				}
				mCamera.setZoomFactor(zoomFactor);
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {	
				float zoomFactor = mCamera.getZoomFactor() + 0.03f;
				if(zoomFactor > getSmgr().mCameraGestureDetector.getMinZoom()) {
					zoomFactor = getSmgr().mCameraGestureDetector.getMinZoom();
				}
				mCamera.setZoomFactor(zoomFactor);
			} 
			
			if(Tools.isUsingDPad(keyCode)) {
				// Update finger position
				float fingerX = MathUtils.bringToBounds(mSpriteFinger.getWidth(), 
						mSelectedLevel.boundMaxX - mSpriteFinger.getWidth(), 
						mSpriteFinger.getX() + xoffset);
				// The pointer is kept one pointer size inside the level bounds, and the camera
				// scrolls by the same offset when the pointer leaves the visible area.
				float fingerY = MathUtils.bringToBounds(mSpriteFinger.getHeight(), 
						mSelectedLevel.boundMaxY - mSpriteFinger.getHeight(), 
						mSpriteFinger.getY() + yoffset);
				mSpriteFinger.setPosition(fingerX, fingerY);
				
				// Move screen if needed
				if(mSpriteFinger.getY() < mCamera.getMinY() ||
						mSpriteFinger.getY() + mSpriteFinger.getHeight() > mCamera.getMaxY()) {
					mCamera.offsetCenter(0, yoffset);
				}
				if(mSpriteFinger.getX() < mCamera.getMinX() ||
						mSpriteFinger.getX() + mSpriteFinger.getWidth() > mCamera.getMaxX()) {
					mCamera.offsetCenter(xoffset, 0);
				}
				
				// While center is held, pointer moves feed the move callback, which can cancel the
				// mark.
				if(dPadCenterPressed) {
					final Callback<PointF> mActionMove = getActualActionMove();
					mActionMove.onCallback(new PointF(mSpriteFinger.getX(), mSpriteFinger.getY()));
				}
			}
			
			// Play keys return null, while the branches above return true.
			handled = null;
		}	
		
		return handled;
	}

	@Override
	public Boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Releasing center completes the action only when something is marked.
			if (markedEdge != null || markedNode != null) {
				final Callback<PointF> mActionUp = getActualActionUp();
				mActionUp.onCallback(new PointF(mSpriteFinger.getX(), mSpriteFinger.getY()));
			}
			dPadCenterPressed = false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			dPadUpPressed = false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			dPadDownPressed = false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			dPadRightPressed = false;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			dPadLeftPressed = false;
		}
		
		// Acceleration resets once no direction key is held.
		if (!dPadUpPressed && !dPadDownPressed && !dPadRightPressed && !dPadLeftPressed) {
			dPadAcceleration = 1f;
		}
		
		// Every key-up returns null.
		return null;
	}

	
	// ================================================================
	// Unloading & Disposing Functions
	// ================================================================
	private void unloadResources() {
		// Unload textures
		ITexture[] texturesToUnload = new ITexture[mTexturesCache.size()];
		// Unloads every texture this scene loaded, including those of the panel and the help
		// scene.
		getSmgr().getEngine().getTextureManager().unloadTextures(
				mTexturesCache.toArray(texturesToUnload));
	}

	@Override
	public void onPauseGame() {		
		// The pause modal opens only once onLoadResources has built it.
		if(mPauseScene != null) {
			showPauseModal();
		}
	}

	@Override
	public void onResumeGame() {

	}

	@Override
	public void onDestroy() {
		// The scene leaves the entity tree before its textures are unloaded.
		getSmgr().detachEntity(this);
		unloadResources();
		
		if(gameMusic != null) {			
			getSmgr().getMusicManager().release(gameMusic);			
		}	
		// The last tap's timer thread ends with the scene.
		if(timerTap != null) timerTap.cancel();
	}

}
