// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier;

/**
 * Repeats a modifier pLoopCount times, or without end for LOOP_CONTINUOUS (-1). The loop listener
 * hears each loop start and finish with the loop's index (from 0) and the loop count.
 */
public class LoopModifier<T> extends BaseModifier<T> {
	public static final int LOOP_CONTINUOUS = -1;

	private final IModifier<T> mModifier;
	private final int mLoopCount;
	private final ILoopModifierListener<T> mLoopModifierListener;
	private int mLoop;
	private float mSecondsElapsed;
	private boolean mStarted;

	public LoopModifier(final IModifier<T> pModifier, final int pLoopCount, final ILoopModifierListener<T> pLoopModifierListener, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		this.mModifier = pModifier;
		this.mLoopCount = pLoopCount;
		this.mLoopModifierListener = pLoopModifierListener;
		// Loop ends are found here by checking the inner modifier's isFinished() after each of its
		// updates, and nothing is added to its listener list; AndEngine's LoopModifier instead
		// registers itself as a listener on the modifier it wraps.
		pModifier.setRemoveWhenFinished(false);
	}

	public int getLoop() {
		return this.mLoop;
	}

	public int getLoopCount() {
		return this.mLoopCount;
	}

	@Override
	public float getDuration() {
		return this.mLoopCount == LOOP_CONTINUOUS ? Float.POSITIVE_INFINITY : this.mModifier.getDuration() * this.mLoopCount;
	}

	@Override
	public float getSecondsElapsed() {
		return this.mSecondsElapsed;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.mStarted = true;
			onModifierStarted(pItem);
			if (this.mLoopCount == 0) {
				this.mFinished = true;
				onModifierFinished(pItem);
				return 0;
			}
			onLoopStarted();
		}
		float remaining = pSecondsElapsed;
		while (!this.mFinished) {
			final float used = this.mModifier.onUpdate(remaining, pItem);
			remaining -= used;
			if (!this.mModifier.isFinished()) {
				break;
			}
			onLoopFinished();
			this.mLoop++;
			if (this.mLoopCount != LOOP_CONTINUOUS && this.mLoop >= this.mLoopCount) {
				this.mFinished = true;
				this.mSecondsElapsed += pSecondsElapsed - remaining;
				onModifierFinished(pItem);
				return pSecondsElapsed - remaining;
			}
			this.mModifier.reset();
			onLoopStarted();
			if (used <= 0) {
				break; // a zero-length body loops at most once per update
			}
		}
		this.mSecondsElapsed += pSecondsElapsed - remaining;
		return pSecondsElapsed - remaining;
	}

	private void onLoopStarted() {
		if (this.mLoopModifierListener != null) {
			this.mLoopModifierListener.onLoopStarted(this, this.mLoop, this.mLoopCount);
		}
	}

	private void onLoopFinished() {
		if (this.mLoopModifierListener != null) {
			this.mLoopModifierListener.onLoopFinished(this, this.mLoop, this.mLoopCount);
		}
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mLoop = 0;
		this.mSecondsElapsed = 0;
		this.mModifier.reset();
	}

	public interface ILoopModifierListener<T> {
		void onLoopStarted(LoopModifier<T> pLoopModifier, int pLoop, int pLoopCount);

		void onLoopFinished(LoopModifier<T> pLoopModifier, int pLoop, int pLoopCount);
	}
}
