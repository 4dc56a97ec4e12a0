// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.input.touch.detector;

import android.view.MotionEvent;

import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * Detects a two-finger pinch from the Android MotionEvent behind each TouchEvent. A pinch starts
 * when two pointers are down, and the zoom factor is the current distance between them divided
 * by their distance at the start. It finishes when one of the two pointers goes up (or on cancel).
 */
public class PinchZoomDetector {
	private final IPinchZoomDetectorListener mListener;
	private boolean mZooming;
	private int mPointerA = MotionEvent.INVALID_POINTER_ID;
	private int mPointerB = MotionEvent.INVALID_POINTER_ID;
	private float mInitialDistance;
	private float mZoomFactor = 1;

	public PinchZoomDetector(final IPinchZoomDetectorListener pPinchZoomDetectorListener) throws MultiTouchException {
		if (!MultiTouch.isSupportedByAndroidVersion()) {
			throw new MultiTouchException();
		}
		this.mListener = pPinchZoomDetectorListener;
	}

	public boolean isZooming() {
		return this.mZooming;
	}

	public float getZoomFactor() {
		return this.mZoomFactor;
	}

	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		final MotionEvent motionEvent = pTouchEvent.getMotionEvent();
		if (motionEvent == null) {
			return false;
		}
		final int action = motionEvent.getActionMasked();
		if (!this.mZooming) {
			final boolean ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL;
			if (!ending && motionEvent.getPointerCount() >= 2) {
				this.mPointerA = motionEvent.getPointerId(0);
				this.mPointerB = motionEvent.getPointerId(1);
				this.mInitialDistance = distance(motionEvent);
				if (this.mInitialDistance > 0) {
					this.mZooming = true;
					this.mZoomFactor = 1;
					this.mListener.onPinchZoomStarted(this, pTouchEvent);
					return true;
				}
			}
			return false;
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				final float distance = distance(motionEvent);
				if (distance > 0) {
					this.mZoomFactor = distance / this.mInitialDistance;
					this.mListener.onPinchZoom(this, pTouchEvent, this.mZoomFactor);
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				final int pointerID = motionEvent.getPointerId(motionEvent.getActionIndex());
				if (pointerID == this.mPointerA || pointerID == this.mPointerB) {
					finish(pTouchEvent);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				finish(pTouchEvent);
				return true;
			default:
				return true;
		}
	}

	private void finish(final TouchEvent pTouchEvent) {
		this.mZooming = false;
		this.mPointerA = MotionEvent.INVALID_POINTER_ID;
		this.mPointerB = MotionEvent.INVALID_POINTER_ID;
		this.mListener.onPinchZoomFinished(this, pTouchEvent, this.mZoomFactor);
	}

	/** Distance between the two tracked pointers, or -1 when one of them is missing. */
	private float distance(final MotionEvent pMotionEvent) {
		final int indexA = pMotionEvent.findPointerIndex(this.mPointerA);
		final int indexB = pMotionEvent.findPointerIndex(this.mPointerB);
		if (indexA < 0 || indexB < 0) {
			return -1;
		}
		final float dX = pMotionEvent.getX(indexA) - pMotionEvent.getX(indexB);
		final float dY = pMotionEvent.getY(indexA) - pMotionEvent.getY(indexB);
		return (float) Math.sqrt(dX * dX + dY * dY);
	}

	public interface IPinchZoomDetectorListener {
		void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pSceneTouchEvent);

		void onPinchZoom(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);

		void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);
	}
}
