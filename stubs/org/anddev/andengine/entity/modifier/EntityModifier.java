// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseDurationModifier;
import org.anddev.andengine.util.modifier.ease.EaseLinear;
import org.anddev.andengine.util.modifier.ease.IEaseFunction;

/**
 * A timed entity modifier moving some values from their "from" to their "to" amounts, shaped by an
 * ease function (linear by default). The values at the start are applied on the first update, the
 * exact "to" values on the last.
 */
public abstract class EntityModifier extends BaseDurationModifier<IEntity> implements IEntityModifier {
	private final float[] mFrom;
	private final float[] mTo;
	private final float[] mValues;
	private final IEaseFunction mEaseFunction;

	protected EntityModifier(final float pDuration, final float[] pFrom, final float[] pTo, final IEaseFunction pEaseFunction, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
		this.mFrom = pFrom;
		this.mTo = pTo;
		this.mValues = new float[pFrom.length];
		this.mEaseFunction = pEaseFunction != null ? pEaseFunction : EaseLinear.getInstance();
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
		System.arraycopy(this.mFrom, 0, this.mValues, 0, this.mValues.length);
		onSetValues(pEntity, this.mValues);
	}

	@Override
	protected void onManagedUpdate(final float pTotalSecondsElapsed, final IEntity pEntity) {
		final float percentage = this.mEaseFunction.getPercentage(pTotalSecondsElapsed, this.mDuration);
		for (int i = 0; i < this.mValues.length; i++) {
			this.mValues[i] = this.mFrom[i] + (this.mTo[i] - this.mFrom[i]) * percentage;
		}
		onSetValues(pEntity, this.mValues);
	}

	protected abstract void onSetValues(IEntity pEntity, float[] pValues);
}
