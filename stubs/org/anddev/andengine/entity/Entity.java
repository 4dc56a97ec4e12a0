// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.modifier.IEntityModifier;

/**
 * A node of the scene tree. Its position is relative to its parent. Local coordinates map to the
 * parent's by: scale around the scale centre, then rotate (degrees, clockwise on screen) around
 * the rotation centre, then translate by (x, y). Each update runs, in order, the entity modifiers,
 * the update handlers and then the children (unless ignoreUpdate is set). Nothing is drawn.
 */
public class Entity implements IEntity {
	private static final Comparator<IEntity> Z_INDEX_COMPARATOR = new Comparator<IEntity>() {
		@Override
		public int compare(final IEntity pA, final IEntity pB) {
			return Integer.compare(pA.getZIndex(), pB.getZIndex());
		}
	};

	private IEntity mParent;
	private final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();

	protected float mX;
	protected float mY;
	protected float mInitialX;
	protected float mInitialY;
	protected float mRotation;
	protected float mRotationCenterX;
	protected float mRotationCenterY;
	protected float mScaleX = 1;
	protected float mScaleY = 1;
	protected float mScaleCenterX;
	protected float mScaleCenterY;
	protected float mRed = 1;
	protected float mGreen = 1;
	protected float mBlue = 1;
	protected float mAlpha = 1;
	protected boolean mVisible = true;
	protected boolean mIgnoreUpdate;
	protected int mZIndex;
	private Object mUserData;

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		this.mInitialX = pX;
		this.mInitialY = pY;
		this.mX = pX;
		this.mY = pY;
	}

	// ===== tree =====

	@Override
	public boolean hasParent() {
		return this.mParent != null;
	}

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pEntity) {
		this.mParent = pEntity;
	}

	/** Throws IllegalStateException when pEntity already has a parent. */
	@Override
	public void attachChild(final IEntity pEntity) {
		if (pEntity.hasParent()) {
			throw new IllegalStateException("pEntity already has a parent: " + pEntity);
		}
		this.mChildren.add(pEntity);
		pEntity.setParent(this);
		pEntity.onAttached();
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		if (!this.mChildren.remove(pEntity)) {
			return false;
		}
		if (pEntity.getParent() == this) {
			pEntity.setParent(null);
		}
		pEntity.onDetached();
		return true;
	}

	@Override
	public void detachChildren() {
		final ArrayList<IEntity> children = new ArrayList<IEntity>(this.mChildren);
		this.mChildren.clear();
		for (final IEntity child : children) {
			if (child.getParent() == this) {
				child.setParent(null);
			}
			child.onDetached();
		}
	}

	@Override
	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		return parent != null && parent.detachChild(this);
	}

	@Override
	public int getChildCount() {
		return this.mChildren.size();
	}

	@Override
	public IEntity getChild(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	@Override
	public int getChildIndex(final IEntity pEntity) {
		return this.mChildren.indexOf(pEntity);
	}

	@Override
	public IEntity getFirstChild() {
		return this.mChildren.isEmpty() ? null : this.mChildren.get(0);
	}

	@Override
	public IEntity getLastChild() {
		return this.mChildren.isEmpty() ? null : this.mChildren.get(this.mChildren.size() - 1);
	}

	/** A read-only view of the children, in draw order. */
	public List<IEntity> getChildren() {
		return Collections.unmodifiableList(this.mChildren);
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	@Override
	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	/** Stable sort of the children by z-index (lowest first, i.e. drawn first). */
	@Override
	public void sortChildren() {
		Collections.sort(this.mChildren, Z_INDEX_COMPARATOR);
	}

	@Override
	public void onAttached() {
	}

	@Override
	public void onDetached() {
	}

	// ===== position, rotation, scale =====

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	@Override
	public float getInitialX() {
		return this.mInitialX;
	}

	@Override
	public float getInitialY() {
		return this.mInitialY;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public void setInitialPosition() {
		setPosition(this.mInitialX, this.mInitialY);
	}

	@Override
	public float getRotation() {
		return this.mRotation;
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	@Override
	public float getRotationCenterX() {
		return this.mRotationCenterX;
	}

	@Override
	public float getRotationCenterY() {
		return this.mRotationCenterY;
	}

	@Override
	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	@Override
	public float getScaleX() {
		return this.mScaleX;
	}

	@Override
	public float getScaleY() {
		return this.mScaleY;
	}

	@Override
	public boolean isScaled() {
		return this.mScaleX != 1 || this.mScaleY != 1;
	}

	@Override
	public void setScale(final float pScale) {
		setScale(pScale, pScale);
	}

	@Override
	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	@Override
	public float getScaleCenterX() {
		return this.mScaleCenterX;
	}

	@Override
	public float getScaleCenterY() {
		return this.mScaleCenterY;
	}

	@Override
	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		this.mScaleCenterX = pScaleCenterX;
		this.mScaleCenterY = pScaleCenterY;
	}

	/** Local to parent coordinates (in place). */
	protected void applyTransformation(final float[] pPoint) {
		float x = this.mScaleCenterX + (pPoint[0] - this.mScaleCenterX) * this.mScaleX;
		float y = this.mScaleCenterY + (pPoint[1] - this.mScaleCenterY) * this.mScaleY;
		if (this.mRotation != 0) {
			final double radians = Math.toRadians(this.mRotation);
			final float cos = (float) Math.cos(radians);
			final float sin = (float) Math.sin(radians);
			final float dX = x - this.mRotationCenterX;
			final float dY = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dX * cos - dY * sin;
			y = this.mRotationCenterY + dX * sin + dY * cos;
		}
		pPoint[0] = x + this.mX;
		pPoint[1] = y + this.mY;
	}

	/** Parent to local coordinates (in place); the inverse of applyTransformation. */
	protected void applyInverseTransformation(final float[] pPoint) {
		float x = pPoint[0] - this.mX;
		float y = pPoint[1] - this.mY;
		if (this.mRotation != 0) {
			final double radians = Math.toRadians(-this.mRotation);
			final float cos = (float) Math.cos(radians);
			final float sin = (float) Math.sin(radians);
			final float dX = x - this.mRotationCenterX;
			final float dY = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dX * cos - dY * sin;
			y = this.mRotationCenterY + dX * sin + dY * cos;
		}
		if (this.mScaleX != 0) {
			x = this.mScaleCenterX + (x - this.mScaleCenterX) / this.mScaleX;
		}
		if (this.mScaleY != 0) {
			y = this.mScaleCenterY + (y - this.mScaleCenterY) / this.mScaleY;
		}
		pPoint[0] = x;
		pPoint[1] = y;
	}

	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		final float[] point = new float[] { pX, pY };
		applyTransformation(point);
		return this.mParent == null ? point : this.mParent.convertLocalToSceneCoordinates(point[0], point[1]);
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] point = this.mParent == null ? new float[] { pX, pY } : this.mParent.convertSceneToLocalCoordinates(pX, pY);
		applyInverseTransformation(point);
		return point;
	}

	// ===== colour, visibility =====

	@Override
	public float getRed() {
		return this.mRed;
	}

	@Override
	public float getGreen() {
		return this.mGreen;
	}

	@Override
	public float getBlue() {
		return this.mBlue;
	}

	@Override
	public float getAlpha() {
		return this.mAlpha;
	}

	@Override
	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	@Override
	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	@Override
	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		setColor(pRed, pGreen, pBlue);
		setAlpha(pAlpha);
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	// ===== update =====

	@Override
	public boolean isIgnoreUpdate() {
		return this.mIgnoreUpdate;
	}

	@Override
	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		this.mIgnoreUpdate = pIgnoreUpdate;
	}

	@Override
	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	@Override
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		return this.mUpdateHandlers.remove(pUpdateHandler);
	}

	@Override
	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	public int getUpdateHandlerCount() {
		return this.mUpdateHandlers.size();
	}

	@Override
	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		this.mEntityModifiers.add(pEntityModifier);
	}

	@Override
	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		return this.mEntityModifiers.remove(pEntityModifier);
	}

	@Override
	public void clearEntityModifiers() {
		this.mEntityModifiers.clear();
	}

	@Override
	public int getEntityModifierCount() {
		return this.mEntityModifiers.size();
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if (!this.mIgnoreUpdate) {
			onManagedUpdate(pSecondsElapsed);
		}
	}

	/**
	 * Runs modifiers, update handlers and children. Lists are walked over a copy, so entries added
	 * during the walk start on the next update and entries removed during it are skipped.
	 */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (!this.mEntityModifiers.isEmpty()) {
			for (final IEntityModifier modifier : new ArrayList<IEntityModifier>(this.mEntityModifiers)) {
				if (this.mEntityModifiers.contains(modifier)) {
					modifier.onUpdate(pSecondsElapsed, this);
					if (modifier.isFinished() && modifier.isRemoveWhenFinished()) {
						this.mEntityModifiers.remove(modifier);
					}
				}
			}
		}
		if (!this.mUpdateHandlers.isEmpty()) {
			for (final IUpdateHandler updateHandler : new ArrayList<IUpdateHandler>(this.mUpdateHandlers)) {
				if (this.mUpdateHandlers.contains(updateHandler)) {
					updateHandler.onUpdate(pSecondsElapsed);
				}
			}
		}
		if (!this.mChildren.isEmpty()) {
			for (final IEntity child : new ArrayList<IEntity>(this.mChildren)) {
				if (child.getParent() == this && this.mChildren.contains(child)) {
					child.onUpdate(pSecondsElapsed);
				}
			}
		}
	}

	/** Back to the initial position, no rotation, scale 1, white, visible; modifiers restart. */
	@Override
	public void reset() {
		this.mVisible = true;
		this.mIgnoreUpdate = false;
		this.mX = this.mInitialX;
		this.mY = this.mInitialY;
		this.mRotation = 0;
		this.mScaleX = 1;
		this.mScaleY = 1;
		this.mRed = 1;
		this.mGreen = 1;
		this.mBlue = 1;
		this.mAlpha = 1;
		for (final IEntityModifier modifier : this.mEntityModifiers) {
			modifier.reset();
		}
		for (final IEntity child : new ArrayList<IEntity>(this.mChildren)) {
			child.reset();
		}
	}

	// ===== misc =====

	@Override
	public Object getUserData() {
		return this.mUserData;
	}

	@Override
	public void setUserData(final Object pUserData) {
		this.mUserData = pUserData;
	}

	/** Never called by the stand-in engine (it draws nothing); kept so subclasses can override. */
	@Override
	public void onDraw(final GL10 pGL, final Camera pCamera) {
		if (this.mVisible) {
			onManagedDraw(pGL, pCamera);
		}
	}

	protected void onInitDraw(final GL10 pGL) {
	}

	protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
		// AndEngine pushes a GL matrix here, applies this entity's translation, rotation and
		// scale, and draws the entity itself before its children; this stub makes no GL calls and
		// only recurses into the children.
		onInitDraw(pGL);
		for (final IEntity child : new ArrayList<IEntity>(this.mChildren)) {
			child.onDraw(pGL, pCamera);
		}
	}
}
