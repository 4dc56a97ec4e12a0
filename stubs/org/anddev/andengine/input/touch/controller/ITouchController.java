// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.input.touch.controller;

import android.view.MotionEvent;

import org.anddev.andengine.input.touch.TouchEvent;

/** Turns an Android MotionEvent into TouchEvents (in view pixels) handed to the callback. */
public interface ITouchController {
	boolean onHandleMotionEvent(MotionEvent pMotionEvent, ITouchEventCallback pTouchEventCallback);

	public interface ITouchEventCallback {
		boolean onTouchEvent(TouchEvent pTouchEvent);
	}
}
