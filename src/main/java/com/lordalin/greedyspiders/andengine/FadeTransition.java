package com.lordalin.greedyspiders.andengine;

import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.util.Callback;

/**
 * This class performs a Fade Transition between two object in a Scene.
 * Steps:
 * - The the scene is set invisible (A rectangle appears on top).
 * - Then swap Entities and reset scene visibility.
 *
 */
public class FadeTransition {
	
	/**
	 * Performs a solid Fade Transition.
	 * 
	 * @param engine Engine to register the update handler
	 * @param time total transition ime in seconds
	 * @param scene Scene where the old one is change for the new one
	 * @param newEntity entity to switch on transition
	 * @param color solid color for the transition
	 * @param callback used to notify when the time reached the middle
	 */
	public static void makeSolidTransition(final Engine engine, final float time, final Scene scene, final Entity newEntity, final int color, final Callback<Void> callback) {
		// Each half takes half the time, so a time of 2 gives 1 s of fade in and 1 s of fade out.
		final float duration = time * 0.5f;
		Rectangle fadeRectangle = new Rectangle(0, 0, engine.getSurfaceWidth(), engine.getSurfaceHeight());
		Tools.setColor(fadeRectangle, color);
		fadeRectangle.registerEntityModifier(new AlphaModifier(duration, 0, 1));
		scene.attachChild(fadeRectangle);
		
		//Register a timed callback to handle the actual transition when the fade out is ready
		engine.registerUpdateHandler(new TimerHandler(duration, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				engine.unregisterUpdateHandler(pTimerHandler);
				// The timer fires just as the first rectangle reaches full alpha, so the swap
				// below is hidden behind it.
				if(callback != null) {
					// Runs before the swap, while the old children are still attached.
					callback.onCallback(null);
				}
				//Perform the actual change in scenes
				scene.detachChildren();
				// detachChildren also removed the first rectangle, so a new one is attached over
				// newEntity to fade out.
				scene.attachChild(newEntity);
				
				//Set the rectangle so it fades out displaying the next scene
				Rectangle fadeRectangle = new Rectangle(0, 0, engine.getSurfaceWidth(), engine.getSurfaceHeight());
				Tools.setColor(fadeRectangle, color);
				fadeRectangle.registerEntityModifier(new AlphaModifier(duration, 1, 0));
				scene.attachChild(fadeRectangle);
			}
		}));
	}
	
}
