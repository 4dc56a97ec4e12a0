// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class FadeInModifier extends EntityModifier {
	public FadeInModifier(final float pDuration) {
		this(pDuration, null);
	}

	public FadeInModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, new float[] { 0 }, new float[] { 1 }, null, pEntityModifierListener);
	}

	@Override
	protected void onSetValues(final IEntity pEntity, final float[] pValues) {
		pEntity.setAlpha(pValues[0]);
	}
}
