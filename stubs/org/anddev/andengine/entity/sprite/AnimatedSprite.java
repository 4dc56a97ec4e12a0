// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * A tiled sprite whose tile is advanced by the update loop. Frame durations are in milliseconds.
 * pLoopCount is the number of repeats after the first run: 0 plays once, -1 (LOOP_CONTINUOUS)
 * loops without end. When a finite animation ends, the last frame stays shown and the listener's
 * onAnimationEnd runs (it may start a new animation).
 */
public class AnimatedSprite extends TiledSprite {
	public static final int LOOP_CONTINUOUS = -1;

	private boolean mAnimationRunning;
	private long[] mFrameDurations;
	private int[] mFrames;
	private long mAnimationDuration;
	private double mAnimationProgress; // milliseconds into the current run
	private int mLoopsRemaining;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion);
	}

	public AnimatedSprite(final float pX, final float pY, final float pTileWidth, final float pTileHeight, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTileWidth, pTileHeight, pTiledTextureRegion);
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	/** Every tile in order, each shown pFrameDurationEach ms, looping without end. */
	public AnimatedSprite animate(final long pFrameDurationEach) {
		final int tileCount = getTextureRegion().getTileCount();
		final long[] durations = new long[tileCount];
		final int[] frames = new int[tileCount];
		for (int i = 0; i < tileCount; i++) {
			durations[i] = pFrameDurationEach;
			frames[i] = i;
		}
		return animate(durations, frames, LOOP_CONTINUOUS, null);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int[] pFrames, final int pLoopCount) {
		return animate(pFrameDurations, pFrames, pLoopCount, null);
	}

	public AnimatedSprite animate(final long[] pFrameDurations, final int[] pFrames, final int pLoopCount, final IAnimationListener pAnimationListener) {
		if (pFrameDurations.length != pFrames.length) {
			throw new IllegalArgumentException("pFrameDurations and pFrames must have the same length");
		}
		this.mFrameDurations = pFrameDurations.clone();
		this.mFrames = pFrames.clone();
		long duration = 0;
		for (final long frameDuration : pFrameDurations) {
			duration += frameDuration;
		}
		this.mAnimationDuration = duration;
		this.mAnimationProgress = 0;
		this.mLoopsRemaining = pLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationRunning = pFrames.length > 0;
		if (this.mAnimationRunning) {
			setCurrentTileIndex(this.mFrames[0]);
		}
		return this;
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (this.mAnimationRunning) {
			advanceAnimation(pSecondsElapsed * 1000.0);
		}
	}

	private void advanceAnimation(final double pMilliseconds) {
		this.mAnimationProgress += pMilliseconds;
		if (this.mAnimationProgress >= this.mAnimationDuration) {
			if (this.mLoopsRemaining == LOOP_CONTINUOUS && this.mAnimationDuration > 0) {
				this.mAnimationProgress %= this.mAnimationDuration;
			} else {
				final long runs = this.mAnimationDuration > 0 ? (long) (this.mAnimationProgress / this.mAnimationDuration) : Long.MAX_VALUE;
				if (this.mLoopsRemaining != LOOP_CONTINUOUS && runs <= this.mLoopsRemaining) {
					this.mLoopsRemaining -= (int) runs;
					this.mAnimationProgress -= runs * this.mAnimationDuration;
				} else {
					setCurrentTileIndex(this.mFrames[this.mFrames.length - 1]);
					this.mAnimationRunning = false;
					final IAnimationListener listener = this.mAnimationListener;
					this.mAnimationListener = null;
					if (listener != null) {
						listener.onAnimationEnd(this);
					}
					return;
				}
			}
		}
		long frameEnd = 0;
		for (int i = 0; i < this.mFrames.length; i++) {
			frameEnd += this.mFrameDurations[i];
			if (this.mAnimationProgress < frameEnd) {
				setCurrentTileIndex(this.mFrames[i]);
				return;
			}
		}
	}

	public interface IAnimationListener {
		void onAnimationEnd(AnimatedSprite pAnimatedSprite);
	}
}
