/*
 * Runs an on-screen level editor. The user picks a mode from a toolbar held in a HUD, then taps or
 * drags on the scene to place nodes, join them with edges, mark nodes as spider or bug, place
 * camera markers and resize a purple level bound. Nodes live in a JGraphT SimpleGraph whose edges
 * are the drawn Line objects themselves, and camera markers sit in a separate set.
 * BaseGameActivity calls onLoadEngine, onLoadResources, onLoadScene and then onLoadComplete, which
 * can fill the editor from a level file passed in the intent. getLevelInXML turns the editor state
 * back into level XML, which is either saved to external storage or saved and opened in
 * MainActivity for a test run.
 */
package com.lordalin.greedyspiders.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.Edge;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.utils.LevelXMLHandler;
import com.lordalin.greedyspiders.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.primitive.Line;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchController;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleGraph;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Also acts as the pinch-zoom listener. Most editor state lives in instance fields shared by the
 * scene listener, the anonymous touch handlers and the HUD buttons.
 */
public class LevelGeneratorActivity extends BaseGameActivity implements PinchZoomDetector.IPinchZoomDetectorListener {

	/**
	 * Screen size in pixels, written in onLoadEngine and read by the camera, the resolution policy
	 * and the HUD panel layout.
	 */
	private static int CAMERA_WIDTH;
	private static int CAMERA_HEIGHT;

	/**
	 * XML templates used when exporting a level
	 */
	private static String XML_LEVEL_START 	= "<level boundMaxX=\"%1$d\" boundMaxY=\"%2$d\">\n";
	private static String XML_NODE 			= "<node id=\"%1$d\" x=\"%2$d\" y=\"%3$d\" />";
	private static String XML_EDGE 			= "<edge fromNode=\"%1$d\" toNode=\"%2$d\" />";
	/**
	 * Spider and bug types are written as fixed values; the editor only records which node holds
	 * one.
	 */
	private static String XML_SPIDER 		= "<spider node=\"%1$d\" type=\"BLACK_WIDOW\" />";
	private static String XML_BUG 			= "<bug node=\"%1$d\" type=\"BEE\" />";
	private static String XML_CAMERA 		= "<camera x=\"%1$d\" y=\"%2$d\" />";
	
	private GestureDetector mGestureDetector;

	private Sprite boundHeightBtn;
	private Rectangle boundRect;
	private Sprite boundWidthBtn;

	private Sprite bugAction;
	private Sprite deleteAction;
	/**
	 * Undirected, with no self-loops and at most one edge per node pair. Each Line is both the
	 * graph edge and the entity drawn in the scene, so one object ties the drawing to the graph.
	 */
	private Graph<LGeneratorNode, Line> graph; 

	/**
	 * First endpoint picked in PUT_EDGE mode, or null while no endpoint is waiting for a partner.
	 */
	private LGeneratorNode lastNode;

	/**
	 * Current editing mode, checked by every touch handler. It becomes null after play or save,
	 * and then no handler in this class matches any mode.
	 */
	private LGeneratorAction lGeneratorAction = LGeneratorAction.MOVE_CAMERA;
	
	/**
	 * Only cameras that have been touched at least once; addCameraToScene draws a marker without
	 * adding it here.
	 */
	private Set<LGeneratorCamera> cameras;
	
	private ZoomCamera mCamera;

	private Font mFont;
	private Sprite moveCamAction;
	private Sprite moveObjAction;
	/**
	 * Zoom factor captured when a pinch starts; each pinch step multiplies it rather than the
	 * current zoom, so steps do not compound.
	 */
	private float mPinchZoomStartedCameraZoomFactor;
	
	/**
	 * Stays null where multi-touch is unavailable, and the scene listener then sends every touch
	 * to the gesture detector.
	 */
	private PinchZoomDetector mPinchZoomDetector;
	private Scene mScene;
	
	private TextureRegion mTexRegBugAction;
	private TextureRegion mTexRegDeleteAction;

	private TextureRegion mTexRegEdgeAction;
	private TextureRegion mTexRegMoveCamAction;
	private TextureRegion mTexRegNodeAction;
	private TextureRegion mTexRegPlayAction;
	private TextureRegion mTexRegPutCamAction;
	private TextureRegion mTexRegSaveAction;
	private TextureRegion mTexRegSpiderAction;
	private TextureRegion mTextRegMoveObjAction;

	private Sprite playAction;
	private Sprite putCamAction;
	private Sprite putEdgeAction;
	private Sprite putNodeAction;
	private Sprite saveAction;
	private Sprite spiderAction;
	
	/**
	 * Called automatically from BaseGameActivity when all resources are loaded 
	 */
	@Override
	public void onLoadComplete() {
		// Expects a Serializable File under the key "levelFile"; without that extra the editor
		// starts empty.
		Intent intent = getIntent();
		
		if (intent.hasExtra("levelFile") == true) {
			File lFile = (File)intent.getSerializableExtra("levelFile");
			Level level = parseLevelFromFile(lFile);
			loadLevelToEdit(level);
		}
	}
	
	/**
	 * Called automatically from BaseGameActivity
	 */
	@Override
	public Engine onLoadEngine() {
		// Calculate and save camera's width and height
		Display display = getWindowManager().getDefaultDisplay(); 

		// These static sizes are set here, before onLoadScene builds the HUD that reads them.
		CAMERA_WIDTH	= display.getWidth();
		CAMERA_HEIGHT 	= display.getHeight(); 

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Density is stored before any Tools conversion below runs in this activity.
		Tools.density = metrics.density;
		
		mGestureDetector = new GestureDetector(new MotionCamera());

		// Both counters are static, so they are reset on each engine load to number nodes and
		// cameras from 0 again.
		LGeneratorNode.instanceCounter 		= 0;
		LGeneratorCamera.instanceCounter 	= 0;
		
		// Zoom camera
		mCamera = new ZoomCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// The camera can pan over 0 to 1000 dip on each axis, converted to pixels.
		mCamera.setBounds(0, Tools.dipFloatToPixel(1000), 0, Tools.dipFloatToPixel(1000));

		graph 	= new SimpleGraph<LGeneratorNode, Line>(Line.class);
		
		cameras	= new HashSet<LevelGeneratorActivity.LGeneratorCamera>(); 

		// Create the Engine
		final EngineOptions engineOptions = new EngineOptions(
				true,
				EngineOptions.ScreenOrientation.LANDSCAPE,
				new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), 
				mCamera);

		Engine engine = new Engine(engineOptions);

		// Enable MultiTouch, if possible
		try {
			// If multi-touch is missing or throws, the default touch controller stays in place and
			// only pinch zoom is lost.
			if(MultiTouch.isSupported(this)) {
				engine.setTouchController(new MultiTouchController());
			} 
		} catch (final MultiTouchException e) {}

		return engine;
	}

	/**
	 * Called automatically from BaseGameActivity. Load all needed resources here.
	 */
	@Override
	public void onLoadResources() {
		BitmapTextureAtlas mTextureFont 		= new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR);
		mFont 									= new Font(mTextureFont, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 32, true, Color.BLACK);

		// Packs the ten toolbar icons into one 256x128 atlas; build must run before the atlas is
		// loaded into the texture manager.
		BuildableBitmapTextureAtlas buildTexActions 	= new BuildableBitmapTextureAtlas(256, 128, TextureOptions.DEFAULT);
		
		mTexRegMoveCamAction 	= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_move_cam.png");
		mTexRegNodeAction 		= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_node.png");
		mTexRegEdgeAction 		= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_edge.png");
		mTextRegMoveObjAction 	= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_move_obj.png");
		mTexRegDeleteAction 	= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_del.png");
		mTexRegSpiderAction 	= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_spider.png");
		mTexRegBugAction 		= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_bug.png");
		mTexRegPutCamAction 	= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_camera.png");
		mTexRegPlayAction 		= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_play.png");
		mTexRegSaveAction 		= BitmapTextureAtlasTextureRegionFactory.createFromAsset(buildTexActions, this, Tools.assetBaseDpi+"lgen_icon_save.png");
		
		try {
			// Zero padding between packed regions. If packing fails, only the stack trace is
			// printed and the atlas is still loaded.
			buildTexActions.build(new BlackPawnTextureBuilder<>(0));
		} catch (ITextureBuilder.TextureAtlasSourcePackingException e) {
			e.printStackTrace();
		}
		
		getEngine().getFontManager().loadFont(mFont);
		
		getEngine().getTextureManager().loadTextures(buildTexActions, mTextureFont);
	}

	/**
	 * Called automatically from BaseGameActivity. Start one Scene of the game here.
	 */
	@Override
	public Scene onLoadScene() {
		// The HUD constructor uses the texture regions and font from onLoadResources, and assigns
		// the toolbar sprite fields that resetPanel needs, so it must be built here.
		mCamera.setHUD(new LGeneratorPanel());

		mScene = new Scene();
		mScene.setBackground(new ColorBackground(0.09804f, 0.6274f, 0.8784f));

		// The bound rectangle is attached first, so nodes and cameras added later are drawn on top
		// of it.
		addBoundRect(mScene);
		
		if(MultiTouch.isSupportedByAndroidVersion()) {
			try {
				mPinchZoomDetector = new PinchZoomDetector(this);
			} catch (final MultiTouchException e) {
				mPinchZoomDetector = null;
			}
		} else {
			mPinchZoomDetector = null;
		}
		
		// Binding keeps MOVE events going to the area that received the DOWN, so a node being
		// dragged keeps following a finger that runs ahead of it.
		this.mScene.setTouchAreaBindingEnabled(true);
		// Area handlers in this class return true, so a tap on a node, camera or bound handle is
		// consumed there; this listener only sees touches on empty scene.
		this.mScene.setOnSceneTouchListener(new Scene.IOnSceneTouchListener() {
			@Override
			public boolean onSceneTouchEvent(final Scene pScene, final TouchEvent pSceneTouchEvent) {
				if (lGeneratorAction == LGeneratorAction.MOVE_CAMERA) {
					if (mPinchZoomDetector != null) {
						// Every event reaches the pinch detector, but panning and double-tap see
						// an event only while no pinch is active, so a two-finger zoom does not
						// also scroll.
						mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);

						if(!mPinchZoomDetector.isZooming()) {
							mGestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
						}
					} else {
						mGestureDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
					}
				} else if (lGeneratorAction == LGeneratorAction.PUT_NODE) {
					// Reacting only to DOWN places one node per tap, not one per MOVE event.
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						addNodeToScene(pScene, pSceneTouchEvent.getX(), pSceneTouchEvent.getY(), null);
					}
				} else if (lGeneratorAction == LGeneratorAction.PUT_CAMERA) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						addCameraToScene(pScene, pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
					}
				}
				return true;
			}
		});
		
		return mScene;
	}

	/**
	 * Draws the level bound as a 480x320 dip rectangle at the origin, with two drag handles that
	 * reuse the node icon: one centred on the right edge at half height, one centred on the bottom
	 * edge at half width.
	 */
	private void addBoundRect(Scene scene) {
		boundRect = new Rectangle(0, 0, Tools.dipToPixel(480), Tools.dipToPixel(320));
		
		boundRect.setColor(0.4f, 0f, 0.5f);
		
		boundWidthBtn = new Sprite(
				Tools.dipToPixel(480) - mTexRegNodeAction.getWidth()/2, 
				Tools.dipToPixel(160) - mTexRegNodeAction.getHeight()/2, 
				mTexRegNodeAction) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (lGeneratorAction == LGeneratorAction.MOVE_OBJ) {
					// The width handle moves only along x. The new width is the handle's centre: a
					// handle 36 px wide at x = 462 gives a width of 480.
					this.setPosition(pSceneTouchEvent.getX() - this.getWidth()/2, this.getY());
					
					boundRect.setWidth(this.getX() + this.getWidth()/2);
					
					// The other handle is re-centred on the new width, so it stays at the middle
					// of the bottom edge.
					boundHeightBtn.setPosition(boundRect.getWidth()/2 - mTexRegNodeAction.getWidth()/2, boundHeightBtn.getY());
				}
				
				return true;
			}
		};
		
		boundHeightBtn = new Sprite(
				Tools.dipToPixel(240) - mTexRegNodeAction.getWidth()/2, 
				Tools.dipToPixel(320) - mTexRegNodeAction.getHeight()/2, 
				mTexRegNodeAction) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (lGeneratorAction == LGeneratorAction.MOVE_OBJ) {
					// Mirror of the width handle: moves only along y and sets the height to the
					// handle's centre.
					this.setPosition(this.getX(), pSceneTouchEvent.getY() - this.getHeight()/2);
					
					boundRect.setHeight(this.getY() + this.getHeight()/2);
					
					boundWidthBtn.setPosition(boundWidthBtn.getX(), boundRect.getHeight()/2 - mTexRegNodeAction.getHeight()/2);
				}

				return true;
			}
		};
		
		scene.attachChild(boundRect);
		scene.attachChild(boundWidthBtn);
		scene.attachChild(boundHeightBtn);
		
		scene.registerTouchArea(boundWidthBtn);
		scene.registerTouchArea(boundHeightBtn);
	}

	/**
	 * Builds a 35 dip square centred on (x, y) with its id label, attaches both, makes the square
	 * touchable and adds the node to the graph. A null id keeps the value the constructor took
	 * from the counter.
	 */
	private LGeneratorNode addNodeToScene(final Scene scene, float x, float y, Integer id) {
		float rWide = Tools.dipFloatToPixel(35);
		float rX = x - rWide/2;
		float rY = y - rWide/2;

		final LGeneratorNode node = new LGeneratorNode();

		node.rect = new Rectangle(rX, rY, rWide, rWide) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (lGeneratorAction == LGeneratorAction.MOVE_OBJ) {
					// Drag moves the square, re-centres the label on the finger and redraws every
					// incident line from this node's centre to the opposite node's centre.
					this.setPosition(pSceneTouchEvent.getX() - this.getWidth()/2, pSceneTouchEvent.getY() - this.getHeight()/2);

					String sNId = String.valueOf(node.id);
					node.txtId.setPosition(pSceneTouchEvent.getX() - mFont.getStringWidth(sNId)/2, pSceneTouchEvent.getY() - mFont.getLineHeight()/2);

					Set<Line> lines = graph.edgesOf(node);
					for (Line line : lines) {
						LGeneratorNode oNode = Graphs.getOppositeVertex(graph, line, node);
						line.setPosition(
								this.getX() + this.getWidth()/2, this.getY() + this.getHeight()/2,
								oNode.rect.getX() + oNode.rect.getWidth()/2, oNode.rect.getY() + oNode.rect.getHeight()/2);
					}
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && (lGeneratorAction == LGeneratorAction.PUT_EDGE)) {
					// First tap, or a repeat tap on the same node, only stores the endpoint. A tap
					// on a different node joins the two and clears the selection, so each pair of
					// taps makes at most one edge.
					if (lastNode == null || node.equals(lastNode)) {
						lastNode = node;
					} else {
						addEdgeToScene(scene, node, lastNode);
						lastNode = null;
					}
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && lGeneratorAction == LGeneratorAction.REMOVE) {
					// The edge set is read now, before the vertex is removed, so the runnable
					// still knows which lines to detach.
					final Set<Line> lines = graph.edgesOf(node);
					// Detaching entities and touch areas is deferred to the update thread, so the
					// scene's lists are not changed while the engine walks them.
					runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
							for (Line line : lines) {
								scene.detachChild(line);
							}
							
							scene.unregisterTouchArea(node.rect);
							scene.detachChild(node.rect);
							scene.detachChild(node.txtId);
							
							graph.removeVertex(node);
							graph.removeAllEdges(lines);
							// A node picked in edge mode and then deleted is no longer an end to join.
							if (node.equals(lastNode)) lastNode = null;
						}
					});
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && lGeneratorAction == LGeneratorAction.SPIDER) {
					putSpider(node);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && lGeneratorAction == LGeneratorAction.BUG) {
					putBug(node);
				}

				return true;
			}
		};
		
		// An explicit id replaces the counter value only after the constructor has run. The
		// counter then moves past it, so later nodes never take an id already in use.
		if (id != null) {
			node.id = id; 
			// The constructor already took a counter value for this node. Example: counter 2 and
			// loaded id 7 leave the counter at 8; loaded id 0 leaves it at 2.
			LGeneratorNode.instanceCounter = Math.max(LGeneratorNode.instanceCounter, id + 1);
		}
		
		String sNId = String.valueOf(node.id);

		node.rect.setColor(0.6f, 0.8f, 0.4f);
		
		node.txtId = new ChangeableText(x - mFont.getStringWidth(sNId) /2, y - mFont.getLineHeight()/2, mFont, sNId);

		scene.attachChild(node.rect);
		scene.registerTouchArea(node.rect);
		scene.attachChild(node.txtId);

		graph.addVertex(node);

		return node;
	}

	/**
	 * The line runs between the two squares' centres, 2 dip wide and red.
	 */
	private void addEdgeToScene(Scene scene, LGeneratorNode n1, LGeneratorNode n2) {
		Line currentEdge = new Line(
				n1.rect.getX() + n1.rect.getWidth()/2, 
				n1.rect.getY() + n1.rect.getHeight()/2, 
				n2.rect.getX() + n2.rect.getWidth()/2, 
				n2.rect.getY() + n2.rect.getHeight()/2);
		currentEdge.setLineWidth(Tools.dipFloatToPixel(2));
		currentEdge.setColor(1, 0, 0);

		// SimpleGraph refuses a second edge between the same two nodes, and then no line is drawn.
		if (graph.addEdge(n1, n2, currentEdge)) {
			scene.attachChild(currentEdge);
		}
	}
	
	/**
	 * Same square and label as a node, but the marker never enters the graph. Its id comes only
	 * from its own counter.
	 */
	private void addCameraToScene(final Scene scene, float x, float y) {
		float rWide = Tools.dipFloatToPixel(35);
		float rX = x - rWide/2;
		float rY = y - rWide/2;

		final LGeneratorCamera cam = new LGeneratorCamera();

		cam.rect = new Rectangle(rX, rY, rWide, rWide) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				// Reacts to every action, not only DOWN, so in PUT_CAMERA or MOVE_OBJ mode a tap
				// or a drag on a marker moves it under the finger. This also consumes the touch,
				// so no second marker is placed on top.
				if (lGeneratorAction == LGeneratorAction.PUT_CAMERA || lGeneratorAction == LGeneratorAction.MOVE_OBJ) {
					this.setPosition(pSceneTouchEvent.getX() - this.getWidth()/2, pSceneTouchEvent.getY() - this.getHeight()/2);

					String sNId = String.valueOf(cam.id);
					cam.txtId.setPosition(pSceneTouchEvent.getX() - mFont.getStringWidth(sNId)/2, pSceneTouchEvent.getY() - mFont.getLineHeight()/2);
					
					// A camera is only exported once it has been touched
					cameras.add(cam);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && lGeneratorAction == LGeneratorAction.REMOVE) {
					runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
							scene.unregisterTouchArea(cam.rect);
							scene.detachChild(cam.rect);
							scene.detachChild(cam.txtId);
							
							cameras.remove(cam);
						}
					});
				}

				return true;
			}
		};
		
		String sNId = String.valueOf(cam.id);

		cam.rect.setColor(1f, 0.8f, 0.3f);
		
		cam.txtId = new ChangeableText(x - mFont.getStringWidth(sNId) /2, y - mFont.getLineHeight()/2, mFont, sNId);

		scene.attachChild(cam.rect);
		scene.registerTouchArea(cam.rect);
		scene.attachChild(cam.txtId);
	}
	
	/**
	 * Clears the highlight of the eight mode buttons; play and save are never highlighted.
	 */
	private void resetPanel() {
		moveCamAction.setColor(1, 1, 1);
		putNodeAction.setColor(1, 1, 1);
		putEdgeAction.setColor(1, 1, 1);
		moveObjAction.setColor(1, 1, 1);
		deleteAction.setColor(1, 1, 1);
		spiderAction.setColor(1, 1, 1);
		bugAction.setColor(1, 1, 1);
		putCamAction.setColor(1, 1, 1);
	}

	@Override
	public void onPinchZoomStarted(final PinchZoomDetector pPinchZoomDetector, final TouchEvent pSceneTouchEvent) {
		this.mPinchZoomStartedCameraZoomFactor = mCamera.getZoomFactor();
	}

	@Override
	public void onPinchZoom(final PinchZoomDetector pPinchZoomDetector, final TouchEvent pTouchEvent, final float pZoomFactor) {
		float zoomFactor = this.mPinchZoomStartedCameraZoomFactor * pZoomFactor; 
		
		// Both bounds are exclusive. Example: a pinch starting at 1.0 with factor 1.5 gives 1.5
		// and is applied; factor 2.5 gives 2.5 and is ignored, so the camera keeps its last
		// accepted zoom.
		if(zoomFactor > 0.25 && zoomFactor < 2) {
			mCamera.setZoomFactor(zoomFactor);
		}
	}

	@Override
	public void onPinchZoomFinished(final PinchZoomDetector pPinchZoomDetector, final TouchEvent pTouchEvent, final float pZoomFactor) {
		float zoomFactor = this.mPinchZoomStartedCameraZoomFactor * pZoomFactor; 
		
		if(zoomFactor > 0.25 && zoomFactor < 2) {
			mCamera.setZoomFactor(zoomFactor);
		}
	}
	
	/**
	 * Toggles the spider mark: plain or bug becomes spider (red), spider goes back to plain green.
	 * A node holds at most one insect type.
	 */
	private void putSpider(LGeneratorNode node) {
		if (node.insectType == null || node.insectType == LGeneratorInsectType.BUG) {
			node.insectType = LGeneratorInsectType.SPIDER;
			node.rect.setColor(1f, 0f, 0f);
		} else if (node.insectType == LGeneratorInsectType.SPIDER) {
			node.insectType = null;
			node.rect.setColor(0.6f, 0.8f, 0.4f);
		}
	}
	
	/**
	 * Same toggle for bugs: plain or spider becomes bug (blue), bug goes back to plain.
	 */
	private void putBug(LGeneratorNode node) {
		if (node.insectType == null || node.insectType == LGeneratorInsectType.SPIDER) {
			node.insectType = LGeneratorInsectType.BUG;
			node.rect.setColor(0f, 0f, 1f);
		} else if (node.insectType == LGeneratorInsectType.BUG) {
			node.insectType = null;
			node.rect.setColor(0.6f, 0.8f, 0.4f);
		}
	}
	
	/**
	 * Parses the file with SAX into the Level built by LevelXMLHandler. Any failure, including a
	 * missing file or bad XML, shows the exception text in a toast and returns null. The stream is
	 * closed in every case.
	 */
	private Level parseLevelFromFile(File f) {
		Level level = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			InputSource is= new InputSource(fis);
			SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities; ignored where the parser lacks these features
            try {
            	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {}
            LevelXMLHandler levelXMLHander = new LevelXMLHandler(this);
            xr.setContentHandler(levelXMLHander);
            xr.parse(is);
            
            level = levelXMLHander.level;
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException e) {}
		}
		
		return level;
	}
	
	private void loadLevelToEdit(Level currentLevel) {
		// parseLevelFromFile returns null for any failure, including a missing file, and shows the
		// error in a toast. In that case the editor opens empty.
		if (currentLevel == null) return;
		
		// Maps each model node to its editor node, so edges, spiders and bugs loaded later can
		// find the square they belong to.
		HashMap<Node, LGeneratorNode> mapNodes = new HashMap<Node, LGeneratorNode>();
		
		Set<Node> nodes = currentLevel.graph.vertexSet();
		LGeneratorNode gNode;
		for (Node node : nodes) {
			// The model's id is cast to int and passed as the explicit id, so saved ids survive a
			// load and save round trip.
			gNode = addNodeToScene(mScene, node.x, node.y, (int)node.id);
			mapNodes.put(node, gNode);
		}
		
		Set<Edge> edges = currentLevel.graph.edgeSet();
		for (Edge edge : edges) {
			// Every edge, spider and bug endpoint must be a vertex of the loaded graph; a node
			// missing from the map gives null and a NullPointerException below.
			LGeneratorNode gNodeSource = mapNodes.get(edge.getSource());
			LGeneratorNode gNodeTarget = mapNodes.get(edge.getTarget());
			addEdgeToScene(mScene, gNodeSource, gNodeTarget);
		}
		
		for (Spider spider : currentLevel.spiders) {
			gNode = mapNodes.get(spider.node);
			gNode.insectType = LGeneratorInsectType.SPIDER;
			gNode.rect.setColor(1f, 0f, 0f);
		}
		
		for (Prey prey : currentLevel.preys) {
			// Only Bug preys are marked; other prey kinds are not shown in the editor.
			if (prey instanceof Bug) {
				gNode = mapNodes.get(prey.node);
				gNode.insectType = LGeneratorInsectType.BUG;
				gNode.rect.setColor(0f, 0f, 1f);
			}
		}
		
		// The loaded bounds resize the rectangle, and both handles are moved back to the middle of
		// the right and bottom edges.
		boundRect.setSize(currentLevel.boundMaxX, currentLevel.boundMaxY);
		
		boundWidthBtn.setPosition(currentLevel.boundMaxX - boundWidthBtn.getWidth()/2f, currentLevel.boundMaxY/2f - boundWidthBtn.getHeight()/2f);
		boundHeightBtn.setPosition(currentLevel.boundMaxX/2f - boundHeightBtn.getWidth()/2f, currentLevel.boundMaxY - boundHeightBtn.getHeight()/2f);
	}
	
	/**
	 * Builds the whole level document as one string. The nodes, edges, spiders and bugs sections
	 * are always written, even when empty; backgrounds and actions are fixed text; cameras appear
	 * only if at least one was touched.
	 */
	private String getLevelInXML() {
		Set<LGeneratorNode> dumpNodes = graph.vertexSet();
		ArrayList<Line> dumpEdges = new ArrayList<Line>();

		String strNodes = new String();
		String strEdges = new String();
		String strSpiders = new String();
		String strBugs = new String();
		String strCameras = new String();
		String strLevel = new String();
		
		for (LGeneratorNode node : dumpNodes) {
			// Exports the square's centre in dip, and the half width uses integer division.
			// Example: if the conversions give x = 100 and width = 35, the exported x is 100 + 17
			// = 117.
			int nodeX = Tools.floatToDip(node.rect.getX()) + Tools.floatToDip(node.rect.getWidth())/2;
			int nodeY = Tools.floatToDip(node.rect.getY()) + Tools.floatToDip(node.rect.getHeight())/2;
			
			String sNode = String.format(XML_NODE, node.id, nodeX, nodeY);
			strNodes += "\t\t" + sNode + "\n";
			
			Set<Line> edgesOfNode = graph.edgesOf(node);
			for (Line line : edgesOfNode) {
				// Each line is reached from both of its endpoints, so the dumped list keeps it
				// from being written twice. fromNode is whichever endpoint the vertex iteration
				// reaches first.
				if (dumpEdges.contains(line)) {
					continue;
				} else {
					LGeneratorNode oNode = Graphs.getOppositeVertex(graph, line, node);
					
					String sEdge = String.format(XML_EDGE, node.id, oNode.id);
					strEdges += "\t\t" + sEdge + "\n";

					dumpEdges.add(line);
				}
			}
			
			if (node.insectType == LGeneratorInsectType.SPIDER) {
				String sSpider = String.format(XML_SPIDER, node.id);
				strSpiders += "\t\t" + sSpider + "\n";
			} else if (node.insectType == LGeneratorInsectType.BUG) {
				String sBug = String.format(XML_BUG, node.id);
				strBugs += "\t\t" + sBug + "\n";
			}
		}
		
		for (LGeneratorCamera camera : cameras) {
			// Cameras are exported from the rectangle's top-left corner, converted to dip, while
			// nodes use their centre.
			String sCamera = String.format(XML_CAMERA, Tools.floatToDip(camera.rect.getX()), Tools.floatToDip(camera.rect.getY()));
			strCameras += "\t\t" + sCamera + "\n";
		}
		
		strLevel += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
		strLevel += String.format(XML_LEVEL_START, Tools.floatToDip(boundRect.getWidth()), Tools.floatToDip(boundRect.getHeight()));
		
		strLevel += 
			  "\t<backgrounds>\n"
			+ "\t\t<background resource=\"bg_time_to_eat_zoom\" spriteFrames=\"bg_time_to_eat\" rate=\"0.0\" repeat=\"true\" />\n"
			+ "\t\t<background resource=\"bg_time_to_eat_0\" spriteFrames=\"bg_time_to_eat\" rate=\"0.1\" />\n"
			+ "\t\t<background resource=\"bg_time_to_eat_1\" spriteFrames=\"bg_sprites\" rate=\"0.1\" platform=\"ios\" />\n"
			+ "\t\t<background resource=\"bg_time_to_eat_1\" spriteFrames=\"bg_time_to_eat\" rate=\"0.5\" />\n"
			+ "\t\t<background resource=\"bg_time_to_eat_2\" spriteFrames=\"bg_time_to_eat\" rate=\"0.7\" yOffset=\"25.0\" />\n"
			+ "\t</backgrounds>\n";
		
		strLevel += "\t<nodes>\n" + strNodes + "\t</nodes>\n";
		strLevel += "\t<edges>\n" + strEdges + "\t</edges>\n";
		strLevel += "\t<spiders>\n" + strSpiders + "\t</spiders>\n";
		strLevel += "\t<bugs>\n" + strBugs + "\t</bugs>\n";
		strLevel += 
				  "\t<actions>\n"
				+ "\t\t<action type=\"CUT_EDGE\" quantity=\"-1\" />\n"
				+ "\t\t<action type=\"LOCATE_DECOY\" quantity=\"5\" />\n"
				+ "\t\t<action type=\"BURN_NODE\" quantity=\"5\" />\n"
				+ "\t\t<action type=\"RESCUE_BUG\" quantity=\"5\" />\n"
				+ "\t</actions>\n";
		
		if (!cameras.isEmpty()) {
			strLevel += "\t<cameras>\n" + strCameras + "</cameras>\n";
		}
		
		strLevel += "</level>";

		return strLevel;
	}
	
	/**
	 * Asks for a file name in the lgen_save_dialog layout. Ok builds the XML at that moment and
	 * saves it, and Cancel does nothing.
	 */
	private void showSaveFileDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        final View layout = View.inflate(this, R.layout.lgen_save_dialog, null);

        alert.setTitle("Save level");
        
        final EditText input = (EditText)layout.findViewById(R.id.nameInput);
        alert.setView(layout);
        
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              saveExternalFile(value, getLevelInXML());
          }
        });

        alert.setNegativeButton("Cancel",null); 

        alert.show();
	}
	
	
	/**
	 * Writes to a gs_levels folder under external storage as name + ".xml". The folder is created
	 * if needed and an existing file of that name is overwritten. Returns the file on success, or
	 * null after a toast on failure.
	 */
	private File saveExternalFile(String fName, String fOutput) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gs_levels";
	    
	    File file = new File(root, fName+".xml"); 
	    new File(root).mkdirs();
	    
	    try {   
	        FileOutputStream fos = new FileOutputStream(file);
	        
	        fos.write(fOutput.getBytes());
	        fos.close();
	        
	        return file;
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    	
	    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    } catch (IOException e) {

	    	e.printStackTrace();

	    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    }
	    
	    return null;
	}

	/**
	 * One mode per toolbar button; the field holding it is set to null when play or save is
	 * pressed.
	 */
	public enum LGeneratorAction{
		MOVE_CAMERA,
		MOVE_OBJ,
		PUT_NODE,
		PUT_EDGE,
		SPIDER,
		BUG,
		REMOVE,
		PUT_CAMERA
	}

	public static class LGeneratorNode {
		/**
		 * Shared by all nodes; addNodeToScene raises it past any explicit id, and onLoadEngine
		 * resets it to 0.
		 */
		public static long instanceCounter = 0;
		
		public long id = 0;
		public Rectangle rect;
		public ChangeableText txtId;
		/**
		 * Null for a plain node; putSpider and putBug switch it between the two types.
		 */
		public LGeneratorInsectType insectType;
		
		public LGeneratorNode() {
			id = instanceCounter;
			instanceCounter++;
		}
	}
	
	public static class LGeneratorCamera {
		/**
		 * Numbers camera markers on its own, apart from the node ids.
		 */
		public static long instanceCounter = 0;
		
		public long id = 0;
		public Rectangle rect;
		public ChangeableText txtId;
		
		public LGeneratorCamera() {
			id = instanceCounter;
			instanceCounter++;
		}
	}
	
	/**
	 * Bottom toolbar, 50 dip high and as wide as the screen, drawn in the HUD so it stays fixed
	 * while the camera pans and zooms. Each mode button sets the mode, clears every highlight and
	 * highlights itself in orange.
	 */
	public class LGeneratorPanel extends HUD {
		
		public LGeneratorPanel() {
			float panelHeight = Tools.dipToPixel(50);
			float yPanel = CAMERA_HEIGHT - panelHeight;
			
			// Handles every touch on the bar itself by returning true, so a tap between buttons
			// does nothing.
			Rectangle rect = new Rectangle(0, yPanel, CAMERA_WIDTH, panelHeight) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					return true;
				}
			};
			rect.setColor(0.6f, 0.6f, 0.6f, 0.8f);
			attachChild(rect);

			moveCamAction = new Sprite(Tools.dipToPixel(20), Tools.dipToPixel(10) + yPanel, mTexRegMoveCamAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.MOVE_CAMERA;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			// Move-camera starts highlighted, matching the initial value of the mode field.
			moveCamAction.setColor(1, 0.5f, 0);
			attachChild(moveCamAction);
			registerTouchArea(moveCamAction);
			
			putNodeAction = new Sprite(Tools.dipToPixel(70), Tools.dipToPixel(10) + yPanel, mTexRegNodeAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.PUT_NODE;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(putNodeAction);
			registerTouchArea(putNodeAction);

			putEdgeAction = new Sprite(Tools.dipToPixel(120), Tools.dipToPixel(10) + yPanel, mTexRegEdgeAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.PUT_EDGE;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(putEdgeAction);
			registerTouchArea(putEdgeAction);

			moveObjAction = new Sprite(Tools.dipToPixel(170), Tools.dipToPixel(10) + yPanel, mTextRegMoveObjAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.MOVE_OBJ;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(moveObjAction);
			registerTouchArea(moveObjAction);

			deleteAction = new Sprite(Tools.dipToPixel(220), Tools.dipToPixel(10) + yPanel, mTexRegDeleteAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.REMOVE;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(deleteAction);
			registerTouchArea(deleteAction);

			spiderAction = new Sprite(Tools.dipToPixel(270), Tools.dipToPixel(10) + yPanel, mTexRegSpiderAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.SPIDER;

						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(spiderAction);
			registerTouchArea(spiderAction);

			bugAction = new Sprite(Tools.dipToPixel(320), Tools.dipToPixel(10) + yPanel, mTexRegBugAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.BUG;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(bugAction);
			registerTouchArea(bugAction);

			putCamAction = new Sprite(Tools.dipToPixel(370), Tools.dipToPixel(10) + yPanel, mTexRegPutCamAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						lGeneratorAction = LGeneratorAction.PUT_CAMERA;
						resetPanel();
						setColor(1, 0.5f, 0);
					}
					return true;
				}
			};
			attachChild(putCamAction);
			registerTouchArea(putCamAction);

			// Play and save are placed from the right edge of the screen; the other buttons sit at
			// fixed 50 dip steps from the left.
			playAction = new Sprite(CAMERA_WIDTH - mTexRegSaveAction.getWidth() - Tools.dipToPixel(70), Tools.dipToPixel(10) + yPanel, mTexRegPlayAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						// Saves the current level as level_test.xml, then passes the returned
						// File, which is null if saving failed, to MainActivity as
						// "levelTestFile".
						File f = saveExternalFile("level_test", getLevelInXML());
						
						Intent intent = new Intent(LevelGeneratorActivity.this, MainActivity.class);
						
						intent.putExtra("levelTestFile", f);
					    
					    startActivityForResult(intent, 0);
					    
						// No mode stays active after play, so a touch on the scene does nothing
						// until a mode button is pressed again.
						lGeneratorAction = null;
						resetPanel();
					}
					return true;
				}
			};
			attachChild(playAction);
			registerTouchArea(playAction);
			
			saveAction = new Sprite(CAMERA_WIDTH - mTexRegSaveAction.getWidth() - Tools.dipToPixel(20), Tools.dipToPixel(10) + yPanel, mTexRegSaveAction) {
				@Override
				public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
						showSaveFileDialog();
						// The mode is cleared as soon as the dialog opens, before the user
						// confirms or cancels.
						lGeneratorAction = null;
						resetPanel();
					}
					return true;
				}
			};
			attachChild(saveAction);
			registerTouchArea(saveAction);

			registerTouchArea(rect);
		}
	}
	
	public enum LGeneratorInsectType {
		BUG,
		SPIDER
	}

	/**
	 * Handles one-finger gestures in MOVE_CAMERA mode: a double tap resets the zoom to 1, and a
	 * scroll pans the camera.
	 */
	public class MotionCamera extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mCamera.setZoomFactor(1);
			
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
			// The distance is divided by the zoom, so the scene follows the finger at any zoom.
			// Example: at zoom 2, a 100 px drag moves the centre by 50 units.
			mCamera.offsetCenter(distanceX / mCamera.getZoomFactor(), distanceY / mCamera.getZoomFactor());
			
			return true;
		}
	}
}
