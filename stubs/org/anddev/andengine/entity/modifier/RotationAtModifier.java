// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.ease.IEaseFunction;

public class RotationAtModifier extends EntityModifier {
	private final float mRotationCenterX;
	private final float mRotationCenterY;

	public RotationAtModifier(final float pDuration, final float pFromRotation, final float pToRotation, final float pRotationCenterX, final float pRotationCenterY) {
		this(pDuration, pFromRotation, pToRotation, pRotationCenterX, pRotationCenterY, null, null);
	}

	public RotationAtModifier(final float pDuration, final float pFromRotation, final float pToRotation, final float pRotationCenterX, final float pRotationCenterY, final IEaseFunction pEaseFunction) {
		this(pDuration, pFromRotation, pToRotation, pRotationCenterX, pRotationCenterY, pEaseFunction, null);
	}

	public RotationAtModifier(final float pDuration, final float pFromRotation, final float pToRotation, final float pRotationCenterX, final float pRotationCenterY, final IEaseFunction pEaseFunction, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, new float[] { pFromRotation }, new float[] { pToRotation }, pEaseFunction, pEntityModifierListener);
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
		pEntity.setRotationCenter(this.mRotationCenterX, this.mRotationCenterY);
		super.onManagedInitialize(pEntity);
	}

	@Override
	protected void onSetValues(final IEntity pEntity, final float[] pValues) {
		pEntity.setRotation(pValues[0]);
	}
}
