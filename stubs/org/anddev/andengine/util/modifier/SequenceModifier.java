// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier;

/** Runs its modifiers one after the other; time left over by one goes on to the next. */
public class SequenceModifier<T> extends BaseModifier<T> {
	private final IModifier<T>[] mModifiers;
	private final float mDuration;
	private int mCurrentIndex;
	private float mSecondsElapsed;
	private boolean mStarted;

	@SafeVarargs
	public SequenceModifier(final IModifier<T>... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * Only the whole sequence's start and finish reach a listener here; AndEngine's
	 * SequenceModifier also takes a sub-sequence listener that hears each child start and finish,
	 * which this stub lacks.
	 */
	@SafeVarargs
	public SequenceModifier(final IModifierListener<T> pModifierListener, final IModifier<T>... pModifiers) {
		super(pModifierListener);
		if (pModifiers.length == 0) {
			throw new IllegalArgumentException("pModifiers must not be empty");
		}
		this.mModifiers = pModifiers;
		float duration = 0;
		for (final IModifier<T> modifier : pModifiers) {
			modifier.setRemoveWhenFinished(false);
			duration += modifier.getDuration();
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
		float remaining = pSecondsElapsed;
		while (!this.mFinished) {
			final IModifier<T> current = this.mModifiers[this.mCurrentIndex];
			remaining -= current.onUpdate(remaining, pItem);
			if (!current.isFinished()) {
				break;
			}
			this.mCurrentIndex++;
			if (this.mCurrentIndex >= this.mModifiers.length) {
				this.mFinished = true;
				this.mSecondsElapsed += pSecondsElapsed - remaining;
				onModifierFinished(pItem);
				return pSecondsElapsed - remaining;
			}
		}
		this.mSecondsElapsed += pSecondsElapsed - remaining;
		return pSecondsElapsed - remaining;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mCurrentIndex = 0;
		this.mSecondsElapsed = 0;
		for (final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
