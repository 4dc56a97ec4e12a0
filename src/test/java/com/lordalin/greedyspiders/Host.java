/*
 * Drives the game's activities under Robolectric as a scripted player. A stack of
 * ActivityControllers stands in for Android's back stack. settle pushes each activity the top one
 * starts, records intents meant for other apps, and pops finished activities while handing their
 * results down. The input methods build touches, pinches, keys, clicks and typing, and each ends
 * with settle. waitSeconds first waits in real time for the game's timer and its own threads, then
 * advances the main looper's clock. show prints the top activity's scene tree, HUD, music, views,
 * sent intents and dialog as indented text.
 */
package com.lordalin.greedyspiders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.free.LevelsProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays Android's part for the game under Robolectric: starts the activities that the game asks
 * for, hands their results back, delivers touches, keys and time, and prints the screen as text.
 */
public class Host {

	/**
	 * The last controller is the top activity. settle pushes to it and pops from it, and an empty
	 * stack means the game has ended.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents sent to other apps (a browser, the store). */
	public final List<Intent> sent = new ArrayList<Intent>();
	/**
	 * A real-time pause after the last release, chosen longer than the game's release delay so
	 * that its timer task has already fired.
	 */
	private static final long TIMER_MILLISECONDS = 400;
	/**
	 * System.nanoTime of the most recent ACTION_UP, set by touch and read by waitSeconds.
	 */
	private long lastTouchUp;

	public Host() {
		// Loader work runs where it is started, so every run takes the same course.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Robolectric's wall clock starts at 1970; a device's shows today's date (the game counts
		// hours between hints from it).
		SystemClock.setCurrentTimeMillis(1700000000000L);
		// JAXP's SAXParserFactory.newInstance looks at this system property first, so every parser
		// the game creates comes from AndroidSAXParserFactory.
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSAXParserFactory.class.getName());
		// The free version, whose stars the full version imports once (empty until rows are inserted).
		Robolectric.setupContentProvider(LevelsProvider.class, LevelsProvider.AUTHORITY);
	}

	/** Adds a row to the free version's levels table. */
	public void addFreeStars(String pScenarioKey, int pLevel, int pStars) {
		// The row goes through the content resolver, so it reaches the LevelsProvider registered
		// in the constructor under its authority.
		ContentValues row = new ContentValues();
		row.put("scenario_key", pScenarioKey);
		row.put("level", pLevel);
		row.put("star", pStars);
		RuntimeEnvironment.getApplication().getContentResolver().insert(LevelsProvider.LEVELS_URI, row);
	}

	/** Android's SAX readers process namespaces unless told not to (the JDK's don't), so handlers get localName. */
	public static class AndroidSAXParserFactory extends SAXParserFactory {
		/**
		 * The real work is done by the JDK's built-in factory, and this class only changes the
		 * defaults.
		 */
		private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

		public AndroidSAXParserFactory() {
			// Namespace-aware by default, which the JDK factory is not.
			setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			// The flag is copied each time a parser is made, so a caller that switches it off
			// afterwards still gets its way.
			mFactory.setNamespaceAware(isNamespaceAware());
			return mFactory.newSAXParser();
		}

		/**
		 * Features go straight to the delegate, so the parsers it creates pick them up.
		 */
		@Override
		public void setFeature(String pName, boolean pValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			mFactory.setFeature(pName, pValue);
		}

		@Override
		public boolean getFeature(String pName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return mFactory.getFeature(pName);
		}
	}

	public Activity start(Class<? extends Activity> pClass, Intent pIntent) {
		// setup takes the activity through create, start and resume. settle then handles anything
		// it started or finished while doing so.
		stack.add(Robolectric.buildActivity(pClass, pIntent).setup());
		settle();
		return top();
	}

	public Activity top() {
		// Returns null once every activity has finished.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public boolean isRunning() {
		return !stack.isEmpty();
	}

	/** Runs what is due now, then starts and ends activities as the top one asked. */
	public void settle() {
		// Each round either pushes one activity, pops one, or returns once nothing is pending. The
		// cap of 20 rounds ends a chain of starts that never settles.
		for (int i = 0; i < 20 && !stack.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
				// The game killed its own process: nothing of it runs on.
				while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
				ShadowProcess.clearKilledProcesses();
				return;
			}
			Activity top = top();
			// getNextStartedActivity removes the intent it returns, so each start is handled once.
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				// An intent whose component class loads is one of the game's own activities and is
				// started here. Any other intent is only recorded.
				Class<? extends Activity> own = ownActivity(next);
				if (own != null) {
					stack.add(Robolectric.buildActivity(own, next).setup());
				} else {
					sent.add(next);
				}
				// Loops again so that the new top's own starts and finishing get handled.
				continue;
			}
			if (top.isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				// The result is read before destroy, while the shadow still holds it.
				int code = shadowOf(done.get()).getResultCode();
				Intent data = shadowOf(done.get()).getResultIntent();
				done.pause().stop().destroy();
				if (!stack.isEmpty()) {
					// Passes the finished activity's starting intent so the shadow can match it to
					// the request it answers.
					shadowOf(top()).receiveResult(done.getIntent(), code, data);
				}
				continue;
			}
			return;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> ownActivity(Intent pIntent) {
		// Implicit intents, such as one opening a web page, have no component and count as sent.
		if (pIntent.getComponent() == null) return null;
		try {
			return (Class<? extends Activity>) Class.forName(pIntent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public void waitSeconds(double pSeconds) {
		// The game acts on a touch's release from a java.util.Timer (real time, 160 ms later): let
		// it run first, while the main thread is idle.
		long sinceUp = (System.nanoTime() - lastTouchUp) / 1000000;
		if (sinceUp < TIMER_MILLISECONDS) {
			try {
				Thread.sleep(TIMER_MILLISECONDS - sinceUp);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Advances the looper's clock by the given time and runs every task due in that span; 1.5
		// becomes 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (pSeconds * 1000)));
		// The game's threads finish before settle, so results they post are seen in the same wait.
		awaitGameThreads();
		settle();
	}

	/** Lets threads that the game started itself (the notification service's request) end in real time, up to 10 s. */
	private static void awaitGameThreads() {
		// At most 100 checks, 100 ms apart, giving the 10 s limit.
		for (int i = 0; i < 100 && gameThreadRunning(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean gameThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			// The caller's own thread and the main thread are always running, so they are not
			// counted.
			if (entry.getKey() == Thread.currentThread() || "main".equals(entry.getKey().getName())) continue;
			// A thread counts as the game's if its class is one of the game's or any of its stack
			// frames is in game code. A library thread running a game task counts too.
			if (entry.getKey().getClass().getName().startsWith("com.lordalin.greedyspiders.")) return true;
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().startsWith("com.lordalin.greedyspiders.")) return true;
			}
		}
		return false;
	}

	private View touchView() {
		Activity top = top();
		// A SceneManager's touches go to its render surface view. Another BaseGameActivity puts
		// its view first in the content frame. Any other activity gets the whole window.
		if (top instanceof SceneManager) {
			return top.findViewById(R.id.game_rendersurfaceview);
		}
		if (top instanceof BaseGameActivity) {
			return ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
		}
		return top.getWindow().getDecorView();
	}

	private void touch(View pView, int pAction, float pX, float pY, long pDownTime) {
		// A single-pointer event with no meta keys. Its down time ties every event to the same
		// gesture.
		MotionEvent event = MotionEvent.obtain(pDownTime, SystemClock.uptimeMillis(), pAction, pX, pY, 0);
		pView.dispatchTouchEvent(event);
		event.recycle();
		// Records the release time so that waitSeconds knows how long the game's timer still
		// needs.
		if (pAction == MotionEvent.ACTION_UP) lastTouchUp = System.nanoTime();
		// 20 ms of looper time between events lets the game handle one touch before the next
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	public void tap(float pX, float pY) {
		View view = touchView();
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, pX, pY, down);
		touch(view, MotionEvent.ACTION_UP, pX, pY, down);
		settle();
	}

	/** Opens a level box of the menu's shown level page, then closes the help modal if one shows. */
	public String openLevel(float pX, float pY) {
		tap(pX, pY);
		waitSeconds(4);
		String screen = show();
		if (screen.contains("scene HelpScene")) tap(402, 41);
		// The spiders and bugs are highlighted one by one, then the action panel opens.
		waitSeconds(6);
		// Returns the screen as it looked 4 s after the tap, which is before the help modal is
		// closed.
		return screen;
	}

	/**
	 * The stars store is a singleton that outlives a test's application: drops it, so that the
	 * next getInstance opens the current application's.
	 */
	public static void dropStarsStore() throws ReflectiveOperationException {
		// Clears the private static field by reflection, so the next getInstance builds a new
		// store.
		Field instance = StarsDBAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Taps a point of the game's level (scene coordinates) through its camera. */
	public void tapLevel(float pX, float pY) {
		Camera camera = ((BaseGameActivity) top()).getEngine().getCamera();
		// Maps scene coordinates to a 480 by 320 view. With camera min x 100 and width 960, level
		// x 580 becomes (580 - 100) * 480 / 960 = 240.
		tap((pX - camera.getMinX()) * 480 / camera.getWidth(), (pY - camera.getMinY()) * 320 / camera.getHeight());
	}

	public void drag(float pX1, float pY1, float pX2, float pY2) {
		View view = touchView();
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, pX1, pY1, down);
		// Ten evenly spaced moves, so a drag from (0,0) to (100,50) passes (10,5), (20,10) and so
		// on up to (100,50).
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, pX1 + (pX2 - pX1) * i / 10, pY1 + (pY2 - pY1) * i / 10, down);
		}
		touch(view, MotionEvent.ACTION_UP, pX2, pY2, down);
		settle();
	}

	/** Two fingers around (pX, pY), moved from pFrom to pTo px apart along the x axis. */
	public void pinch(float pX, float pY, float pFrom, float pTo) {
		View view = touchView();
		long down = SystemClock.uptimeMillis();
		pinchTouch(view, MotionEvent.ACTION_DOWN, 1, pX, pY, pFrom, down);
		// The second finger goes down with pointer index 1 packed into the action bits, as Android
		// reports it.
		pinchTouch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pX, pY, pFrom, down);
		for (int i = 1; i <= 10; i++) {
			// The spacing grows in ten even steps, so a pinch from 100 to 200 px moves through
			// 110, 120 and on to 200.
			pinchTouch(view, MotionEvent.ACTION_MOVE, 2, pX, pY, pFrom + (pTo - pFrom) * i / 10, down);
		}
		// The second finger is lifted first, then the first finger ends the gesture.
		pinchTouch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pX, pY, pTo, down);
		pinchTouch(view, MotionEvent.ACTION_UP, 1, pX, pY, pTo, down);
		settle();
	}

	private void pinchTouch(View pView, int pAction, int pPointers, float pX, float pY, float pApart, long pDownTime) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pPointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pPointers];
		for (int i = 0; i < pPointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits half the spacing left of the centre and pointer 1 half to the right.
			// Centre 240 with spacing 100 gives 190 and 290.
			coords[i].x = pX + (i == 0 ? -pApart : pApart) / 2;
			coords[i].y = pY;
		}
		MotionEvent event = MotionEvent.obtain(pDownTime, SystemClock.uptimeMillis(), pAction, pPointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		pView.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	public void key(int pKeyCode) {
		// A showing dialog takes the keys. Otherwise the top activity gets them.
		Dialog dialog = openDialog();
		if (dialog != null) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
		} else {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
		}
		settle();
	}

	/** The open Android dialog of the top activity, or null. */
	public Dialog openDialog() {
		// Only the dialog shown most recently is checked, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Clicks a dialog's button or item, a list's item, or an options-menu item with this text. */
	public boolean click(String pText) {
		Dialog dialog = openDialog();
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			// Buttons are checked in the order positive, neutral, negative, and the first visible
			// one whose text matches is clicked.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && pText.contentEquals(button.getText())) {
					button.performClick();
					settle();
					return true;
				}
			}
			if (clickListItem(alert.getListView(), pText)) return true;
		}
		// A ListActivity's list is tried only when no dialog is showing.
		if (dialog == null && top() instanceof ListActivity && clickListItem(((ListActivity) top()).getListView(), pText)) {
			return true;
		}
		// The menu is tried last. Its item is found by title through menuItemId.
		if (dialog == null && shadowOf(top()).clickMenuItem(menuItemId(pText))) {
			settle();
			return true;
		}
		return false;
	}

	private int menuItemId(String pText) {
		android.view.Menu menu = shadowOf(top()).getOptionsMenu();
		// When no options menu has been built yet, opening it once makes the activity create it.
		if (menu == null) {
			top().openOptionsMenu();
			shadowOf(Looper.getMainLooper()).idle();
			menu = shadowOf(top()).getOptionsMenu();
		}
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (pText.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i).getItemId();
			}
		}
		// Returned when no title matches, in place of an item id.
		return -12345;
	}

	private boolean clickListItem(ListView pList, String pText) {
		if (pList == null || pList.getAdapter() == null) return false;
		for (int i = 0; i < pList.getAdapter().getCount(); i++) {
			// Each item view is built fresh, since no view is passed in for reuse, and only
			// TextView items can match.
			View item = pList.getAdapter().getView(i, null, pList);
			if (item instanceof TextView && pText.contentEquals(((TextView) item).getText())) {
				pList.performItemClick(item, i, pList.getAdapter().getItemId(i));
				settle();
				return true;
			}
		}
		return false;
	}

	/** Types into the focused text field of the open dialog or the top activity. */
	public boolean type(String pText) {
		Dialog dialog = openDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		View focused = root.findFocus();
		// The focused EditText is used if there is one, otherwise the first EditText in a
		// depth-first walk.
		EditText field = focused instanceof EditText ? (EditText) focused : firstEditText(root);
		if (field == null) return false;
		// setText replaces whatever the field held and does not append.
		field.setText(pText);
		settle();
		return true;
	}

	private static EditText firstEditText(View pView) {
		if (pView instanceof EditText) return (EditText) pView;
		if (pView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = firstEditText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What the screen holds now, as text. */
	public String show() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		// Printed once the stack is empty.
		if (top == null) return "(the game has ended)\n";
		out.append("activity ").append(top.getClass().getSimpleName()).append('\n');
		if (top instanceof BaseGameActivity) {
			BaseGameActivity smgr = (BaseGameActivity) top;
			Scene scene = smgr.getEngine().getScene();
			if (scene != null) dumpScene(out, scene, "");
			Camera camera = smgr.getEngine().getCamera();
			// The camera line appears only when the view differs from 480 by 320 at the origin.
			if (camera.getMinX() != 0 || camera.getMinY() != 0 || camera.getWidth() != 480 || camera.getHeight() != 320) {
				out.append(String.format("camera shows (%.0f,%.0f)-(%.0f,%.0f)%n", camera.getMinX(), camera.getMinY(), camera.getMaxX(), camera.getMaxY()));
			}
			HUD hud = smgr.getEngine().getCamera().getHUD();
			// A HUD whose camera was taken away is neither drawn nor touched.
			if (hud != null && hud.getCamera() != null) {
				out.append("hud\n");
				dumpScene(out, hud, "  ");
			}
			// Lists only the music that is playing at this moment.
			for (Music music : smgr.getMusicManager().getMusics()) {
				if (music.isPlaying()) out.append("music playing ").append(music.getAssetPath()).append('\n');
			}
			ViewGroup layout = (ViewGroup) top.findViewById(R.id.gameLayout);
			for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
				View view = layout.getChildAt(i);
				// Every other view in the layout is listed by class, with hidden ones marked as
				// such.
				if (view.getId() != R.id.game_rendersurfaceview) {
					out.append("view ").append(view.getClass().getSimpleName())
						.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
				}
			}
		} else if (top instanceof ListActivity) {
			ListView list = ((ListActivity) top).getListView();
			out.append("list\n");
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View item = list.getAdapter().getView(i, null, list);
				out.append("  item ").append(item instanceof TextView ? ((TextView) item).getText() : item).append('\n');
			}
		}
		for (Intent intent : sent) {
			out.append("sent ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
		}
		// Sent intents are cleared after printing, so each one appears in exactly one call to
		// show.
		sent.clear();
		Dialog dialog = openDialog();
		if (dialog != null) dumpDialog(out, dialog);
		return out.toString();
	}

	private static void dumpScene(StringBuilder pOut, Scene pScene, String pIndent) {
		pOut.append(pIndent).append("scene ").append(kind(pScene)).append('\n');
		// A plain ColorBackground is not printed, while subclasses such as parallax backgrounds
		// are.
		if (pScene.getBackground().getClass() != ColorBackground.class) {
			pOut.append(pIndent).append("  background ").append(kind(pScene.getBackground())).append('\n');
		}
		dumpChildren(pOut, pScene, pIndent + "  ");
		// The child scene is printed nested under its parent.
		if (pScene.getChildScene() != null) {
			pOut.append(pIndent).append("  child ");
			dumpScene(pOut, pScene.getChildScene(), pIndent + "  ");
		}
	}

	private static void dumpChildren(StringBuilder pOut, IEntity pEntity, String pIndent) {
		for (int i = 0; i < pEntity.getChildCount(); i++) {
			IEntity child = pEntity.getChild(i);
			// A hidden child is skipped together with its subtree, and scenes are reached only
			// through getChildScene.
			if (!child.isVisible() || child instanceof Scene) continue;
			pOut.append(pIndent).append(kind(child)).append(String.format(" (%.0f,%.0f)", child.getX(), child.getY()));
			if (child instanceof RectangularShape) {
				RectangularShape shape = (RectangularShape) child;
				pOut.append(String.format(" %.0fx%.0f", shape.getWidthScaled(), shape.getHeightScaled()));
			}
			if (child instanceof BaseSprite && ((BaseSprite) child).getTextureRegion() != null) {
				pOut.append(' ').append(((BaseSprite) child).getTextureRegion());
			}
			if (child instanceof TiledSprite) pOut.append(" tile ").append(((TiledSprite) child).getCurrentTileIndex());
			if (child instanceof BaseSprite && (child.getRed() != 1 || child.getGreen() != 1 || child.getBlue() != 1)) {
				pOut.append(String.format(" tint %.2f,%.2f,%.2f", child.getRed(), child.getGreen(), child.getBlue()));
			}
			if (child instanceof BaseSprite && child.getAlpha() != 1) pOut.append(String.format(" alpha %.2f", child.getAlpha()));
			if (child instanceof Text) {
				pOut.append(" \"").append(((Text) child).getText().replace("\n", "\\n")).append('"');
			}
			pOut.append('\n');
			dumpChildren(pOut, child, pIndent + "  ");
		}
	}

	private static String kind(Object pObject) {
		Class<?> type = pObject.getClass();
		while (type.isAnonymousClass()) type = type.getSuperclass();
		return type.getSimpleName();
	}

	private static void dumpDialog(StringBuilder pOut, Dialog pDialog) {
		pOut.append("dialog\n");
		CharSequence title = shadowOf(pDialog).getTitle();
		if (title != null) pOut.append("  title \"").append(title).append("\"\n");
		// The title is passed down so that the text view showing it is not printed a second time.
		dumpTexts(pOut, pDialog.getWindow().getDecorView(), title);
		if (pDialog instanceof AlertDialog) {
			ListView list = ((AlertDialog) pDialog).getListView();
			for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				pOut.append("  item \"").append(list.getAdapter().getItem(i)).append("\"\n");
			}
		}
	}

	private static void dumpTexts(StringBuilder pOut, View pView, CharSequence pTitle) {
		if (pView.getVisibility() != View.VISIBLE) return;
		// List views are skipped here because dumpDialog prints their items from the adapter.
		if (pView instanceof ListView) return;
		if (pView instanceof TextView) {
			CharSequence text = ((TextView) pView).getText();
			// Empty texts and the title's own text are left out.
			if (text.length() > 0 && !text.toString().equals(String.valueOf(pTitle))) {
				// CheckBox is tested before Button because CheckBox is itself a Button.
				String kind = pView instanceof android.widget.CheckBox ? "checkbox" : pView instanceof Button ? "button" : pView instanceof EditText ? "field" : "text";
				pOut.append("  ").append(kind).append(" \"").append(text.toString().replace("\n", "\\n")).append("\"\n");
			}
		} else if (pView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++) dumpTexts(pOut, group.getChildAt(i), pTitle);
		}
	}
}
