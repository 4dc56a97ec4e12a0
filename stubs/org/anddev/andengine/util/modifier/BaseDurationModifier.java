// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier;

/**
 * A modifier with a fixed duration. The first update starts it (onManagedInitialize, then the
 * started listeners); each update calls onManagedUpdate with the total seconds elapsed so far;
 * once the duration is reached it is finished and the finished listeners run.
 */
public abstract class BaseDurationModifier<T> extends BaseModifier<T> {
	protected final float mDuration;
	private float mSecondsElapsed;
	private boolean mStarted;

	public BaseDurationModifier(final float pDuration, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		this.mDuration = pDuration;
	}

	@Override
	public float getDuration() {
		return this.mDuration;
	}

	@Override
	public float getSecondsElapsed() {
		return this.mSecondsElapsed;
	}

	@Override
	public final float onUpdate(final float pSecondsElapsed, final T pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.mStarted = true;
			onManagedInitialize(pItem);
			onModifierStarted(pItem);
		}
		final float remaining = this.mDuration - this.mSecondsElapsed;
		final float used = Math.max(0, Math.min(remaining, pSecondsElapsed));
		this.mSecondsElapsed += used;
		if (this.mSecondsElapsed >= this.mDuration) {
			this.mSecondsElapsed = this.mDuration;
			onManagedUpdate(this.mSecondsElapsed, pItem);
			this.mFinished = true;
			onModifierFinished(pItem);
		} else {
			onManagedUpdate(this.mSecondsElapsed, pItem);
		}
		return used;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mSecondsElapsed = 0;
	}

	/** Called once, on the first update. */
	protected abstract void onManagedInitialize(T pItem);

	/** Called on every update with the seconds elapsed since the start (0..duration). */
	protected abstract void onManagedUpdate(float pTotalSecondsElapsed, T pItem);
}
