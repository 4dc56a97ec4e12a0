/*
 * Turns touch gestures into movement of an AndEngine zoom camera and keeps a background in step
 * with it. Scrolls move the camera centre directly, and flings move it through a FlingThread on
 * its own thread. Double taps and pinches change the zoom between minZoom and maxZoom, then reset
 * camera bounds from the loaded level's size. Gestures call mCancelSelectionCallback, and camera
 * moves call mOffsetBackgroundCallback, so both callbacks must be set before input arrives.
 */
package com.lordalin.greedyspiders.views;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.util.Callback;

/**
 * This class is responsible for movements and onTap events from user
 */
public class CameraGestureDetector extends GestureDetector.SimpleOnGestureListener implements PinchZoomDetector.IPinchZoomDetectorListener
{
	private ZoomCamera mCamera;
	/**
	 * Zoom factor captured when a pinch begins; the detector's relative factor is multiplied onto
	 * it.
	 */
	private float mPinchZoomStartedCameraZoomFactor;
	/**
	 * Time the last pinch ended; onScroll checks it before panning.
	 */
	private long lastPinchZoomTime;
	private float minZoom; // just marker
	private float maxZoom; // more than this zoom means that camera is out of
							// the bounds
	/* Minimum distance to assume there is a fling movement */
	private static final int SWIPE_MIN_DISTANCE = Tools.dipToPixel(15);
	private FlingThread flingThread;
	/*
	 * Contains callbacks for canceling in-game selection to handle canceling
	 * selection on camera movement
	 */
	public Callback<Void> mCancelSelectionCallback;
	/*
	 * Moves the background along with the camera movement
	 */
	public Callback<PointF> mOffsetBackgroundCallback;

	public CameraGestureDetector(ZoomCamera pCamera)
	{
		this.mCamera = pCamera;
		minZoom = 1f;
		maxZoom = 0.5f;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		// Within 300 ms of the last pinch end a drag does not move the camera, though selection is
		// still cancelled.
		if ((System.currentTimeMillis() - lastPinchZoomTime) > 300)
		{
			float prevCameraX = mCamera.getCenterX();
			float prevCameraY = mCamera.getCenterY();
			mCamera.offsetCenter(distanceX, distanceY);
			// The change is measured rather than taken from distanceX/Y, so the background follows
			// how far the camera actually moved.
			float difX = mCamera.getCenterX() - prevCameraX;
			float difY = mCamera.getCenterY() - prevCameraY;
			checkBoundBackground(difX, difY);
		}
		mCancelSelectionCallback.onCallback(null);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		if (e1 != null && e2 != null)
		{
			boolean isFling = false;
			// A fling counts only if the finger travelled more than SWIPE_MIN_DISTANCE on at least
			// one axis; otherwise false is returned.
			if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE)
				isFling = true;
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE)
				isFling = true;
			if (isFling)
			{
				mCancelSelectionCallback.onCallback(null);
				// Any running fling is told to stop before the new one starts, so the older thread
				// stops moving the camera.
				if (flingThread != null)
					flingThread.stop();
				flingThread = new FlingThread(velocityX, velocityY);
				new Thread(flingThread).start();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{

		Level mLevel = LevelsHandler.getLoadedLevel();
		float zoomFactor = minZoom;
		// With the defaults 1 and 0.5 the midpoint is 0.75; above it the camera zooms to maxZoom,
		// otherwise back to minZoom.
		float midZoom = maxZoom + (minZoom - maxZoom) / 2f; // medium zoom
		if (mCamera.getZoomFactor() > midZoom)
			zoomFactor = maxZoom;
		// Bounds widen by half the level size times (1 - zoom) on each side; for boundMaxX 800 at
		// zoom 0.5 that is 200, giving bounds -200 to 1000.
		float xBoundZoom = mLevel.boundMaxX * (1f - zoomFactor) / 2f;
		float yBoundZoom = mLevel.boundMaxY * (1f - zoomFactor) / 2f;
		mCamera.setBounds(-xBoundZoom, mLevel.boundMaxX + xBoundZoom,
				-yBoundZoom, mLevel.boundMaxY + yBoundZoom);
		mCamera.setZoomFactor(zoomFactor);

		return true;
	}

	private void checkBoundBackground(float distanceX, float distanceY)
	{
		mOffsetBackgroundCallback.onCallback(new PointF(-distanceX, -distanceY));
	}

	@Override
	public void onPinchZoomStarted(final PinchZoomDetector pPinchZoomDetector,
			final TouchEvent pSceneTouchEvent)
	{
		this.mPinchZoomStartedCameraZoomFactor = this.mCamera.getZoomFactor();
		mCancelSelectionCallback.onCallback(null);
		if (flingThread != null)
		{
			flingThread.stop();
			flingThread = null;
		}
		// Bounds are turned off during the pinch when a zoom range exists; onPinchZoomFinished
		// sets new ones and enables them again.
		if (maxZoom < minZoom)
			this.mCamera.setBoundsEnabled(false);
	}

	@Override
	public void onPinchZoom(final PinchZoomDetector pPinchZoomDetector,
			final TouchEvent pTouchEvent, final float pZoomFactor)
	{
		float zoomFactor = this.mPinchZoomStartedCameraZoomFactor * pZoomFactor;
		if (zoomFactor > minZoom)
			zoomFactor = minZoom;
		else if (zoomFactor < (maxZoom))
			zoomFactor = maxZoom;
		this.mCamera.setZoomFactor(zoomFactor);
	}

	@Override
	public void onPinchZoomFinished(final PinchZoomDetector pPinchZoomDetector,
			final TouchEvent pTouchEvent, final float pZoomFactor)
	{
		mCancelSelectionCallback.onCallback(null);
		lastPinchZoomTime = System.currentTimeMillis();

		float zoomFactor = this.mPinchZoomStartedCameraZoomFactor * pZoomFactor;
		if (zoomFactor > minZoom)
			zoomFactor = minZoom;
		else if (zoomFactor < (maxZoom))
			zoomFactor = maxZoom;

		Level mLevel = LevelsHandler.getLoadedLevel();

		float xBoundZoom = mLevel.boundMaxX * (1f - zoomFactor) / 2f;
		float yBoundZoom = mLevel.boundMaxY * (1f - zoomFactor) / 2f;
		mCamera.setBounds(-xBoundZoom, mLevel.boundMaxX + xBoundZoom,
				-yBoundZoom, mLevel.boundMaxY + yBoundZoom);
		mCamera.setBoundsEnabled(true);
	}

	/****
	 * The next methods are markers of current level bounds (not
	 * necessarily the current camera zoom factor)
	 */
	public void setMaxZoom(float pMaxZoom)
	{
		// Keeps maxZoom no greater than minZoom; a larger value collapses the range to minZoom,
		// which also stops onPinchZoomStarted from disabling bounds.
		if (pMaxZoom <= minZoom)
			maxZoom = pMaxZoom;
		else
			maxZoom = minZoom;
	}

	public float getAvgZoom()
	{
		return (minZoom + maxZoom) / 2f;
	}

	public float getMinZoom()
	{
		return minZoom;
	}

	public float getMaxZoom()
	{
		return maxZoom;
	}

	public class FlingThread implements Runnable
	{
		private float velocityX, velocityY;
		private volatile boolean stop = false;

		public FlingThread(float pVelocityX, float pVelocityY)
		{
			this.velocityX = pVelocityX;
			this.velocityY = pVelocityY;
			stop = false;
		}

		public void run()
		{
			// Each step moves by velocity/70 and then shrinks by 6 percent, for up to 50 steps 10
			// ms apart; for velocityX 700 the first step is 10 px and the total about 159 px.
			float velx = this.velocityX / 70f;
			float vely = this.velocityY / 70f;

			int cont = 0;

			while (!stop && cont < 50)
			{
				final float prevCameraX = mCamera.getCenterX();
				final float prevCameraY = mCamera.getCenterY();

				// Negated because fling velocity follows the finger, while the scroll distances
				// used unnegated in onScroll point the other way.
				mCamera.offsetCenter(-velx, -vely);
				float difX = mCamera.getCenterX() - prevCameraX;
				float difY = mCamera.getCenterY() - prevCameraY;

				checkBoundBackground(difX, difY);

				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					stop = true;
				}

				velx *= .94f;
				vely *= .94f;
				cont++;
			}
		}

		public void stop()
		{
			this.stop = true;
		}
	}

}
