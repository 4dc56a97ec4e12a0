// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.input.touch.controller;

import android.view.MotionEvent;

import org.anddev.andengine.input.touch.TouchEvent;

/** The engine's default controller: one TouchEvent per MotionEvent, for its first pointer. */
public class SingleTouchController implements ITouchController {
	@Override
	public boolean onHandleMotionEvent(final MotionEvent pMotionEvent, final ITouchEventCallback pTouchEventCallback) {
		final int action = pMotionEvent.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				return pTouchEventCallback.onTouchEvent(TouchEvent.obtain(pMotionEvent.getX(), pMotionEvent.getY(), action, pMotionEvent.getPointerId(0), pMotionEvent));
			default:
				return false;
		}
	}
}
