// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier;

/** Runs its modifiers side by side; it finishes when the longest one has finished. */
public class ParallelModifier<T> extends BaseModifier<T> {
	private final IModifier<T>[] mModifiers;
	private final float mDuration;
	private float mSecondsElapsed;
	private boolean mStarted;

	@SafeVarargs
	public ParallelModifier(final IModifier<T>... pModifiers) {
		this(null, pModifiers);
	}

	@SafeVarargs
	public ParallelModifier(final IModifierListener<T> pModifierListener, final IModifier<T>... pModifiers) {
		super(pModifierListener);
		if (pModifiers.length == 0) {
			throw new IllegalArgumentException("pModifiers must not be empty");
		}
		this.mModifiers = pModifiers;
		float duration = 0;
		for (final IModifier<T> modifier : pModifiers) {
			modifier.setRemoveWhenFinished(false);
			duration = Math.max(duration, modifier.getDuration());
		}
		this.mDuration = duration;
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
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.mStarted = true;
			onModifierStarted(pItem);
		}
		float used = 0;
		boolean allFinished = true;
		for (final IModifier<T> modifier : this.mModifiers) {
			if (!modifier.isFinished()) {
				used = Math.max(used, modifier.onUpdate(pSecondsElapsed, pItem));
			}
			allFinished &= modifier.isFinished();
		}
		if (!allFinished) {
			used = pSecondsElapsed;
		}
		this.mSecondsElapsed += used;
		if (allFinished) {
			this.mFinished = true;
			onModifierFinished(pItem);
		}
		return used;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mSecondsElapsed = 0;
		for (final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
