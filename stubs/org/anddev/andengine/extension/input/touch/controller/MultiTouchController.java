// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.extension.input.touch.controller;

import android.view.MotionEvent;

import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.controller.ITouchController;

/**
 * One TouchEvent per pointer: a pointer going down or up (also a second or later one) gives
 * ACTION_DOWN / ACTION_UP with its own pointer id; a move gives ACTION_MOVE for every pointer.
 */
public class MultiTouchController implements ITouchController {
	public MultiTouchController() throws MultiTouchException {
		if (!MultiTouch.isSupportedByAndroidVersion()) {
			throw new MultiTouchException();
		}
	}

	@Override
	public boolean onHandleMotionEvent(final MotionEvent pMotionEvent, final ITouchEventCallback pTouchEventCallback) {
		switch (pMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return onHandlePointer(pMotionEvent, pMotionEvent.getActionIndex(), TouchEvent.ACTION_DOWN, pTouchEventCallback);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				return onHandlePointer(pMotionEvent, pMotionEvent.getActionIndex(), TouchEvent.ACTION_UP, pTouchEventCallback);
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				return onHandlePointer(pMotionEvent, pMotionEvent.getActionIndex(), pMotionEvent.getActionMasked(), pTouchEventCallback);
			case MotionEvent.ACTION_MOVE:
				boolean handled = false;
				for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
					handled |= onHandlePointer(pMotionEvent, i, TouchEvent.ACTION_MOVE, pTouchEventCallback);
				}
				return handled;
			default:
				return false;
		}
	}

	private static boolean onHandlePointer(final MotionEvent pMotionEvent, final int pPointerIndex, final int pAction, final ITouchEventCallback pTouchEventCallback) {
		return pTouchEventCallback.onTouchEvent(TouchEvent.obtain(pMotionEvent.getX(pPointerIndex), pMotionEvent.getY(pPointerIndex), pAction, pMotionEvent.getPointerId(pPointerIndex), pMotionEvent));
	}
}
