// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.modifier;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;

/**
 * Moves an entity (its x/y) along the points of a Path at constant speed: each segment takes a
 * share of the duration proportional to its length.
 */
public class PathModifier extends EntityModifier {
	private final Path mPath;

	public PathModifier(final float pDuration, final Path pPath) {
		this(pDuration, pPath, null);
	}

	public PathModifier(final float pDuration, final Path pPath, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, new float[0], new float[0], null, pEntityModifierListener);
		if (pPath.getSize() < 2) {
			throw new IllegalArgumentException("A path needs at least 2 points");
		}
		this.mPath = pPath;
	}

	public Path getPath() {
		return this.mPath;
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
		pEntity.setPosition(this.mPath.getX(0), this.mPath.getY(0));
	}

	@Override
	protected void onManagedUpdate(final float pTotalSecondsElapsed, final IEntity pEntity) {
		final float percentage = this.mDuration <= 0 ? 1 : Math.min(1, pTotalSecondsElapsed / this.mDuration);
		final float[] position = this.mPath.getPositionAt(percentage);
		pEntity.setPosition(position[0], position[1]);
	}

	@Override
	protected void onSetValues(final IEntity pEntity, final float[] pValues) {
	}

	public static class Path {
		private final ArrayList<float[]> mPoints;

		/**
		 * Unlike AndEngine's Path, which keeps pCapacity points in fixed arrays, this stub treats
		 * pCapacity only as a starting size, so to() can add more points than that.
		 */
		public Path(final int pCapacity) {
			this.mPoints = new ArrayList<float[]>(pCapacity);
		}

		public Path to(final float pX, final float pY) {
			this.mPoints.add(new float[] { pX, pY });
			return this;
		}

		public int getSize() {
			return this.mPoints.size();
		}

		public float getX(final int pIndex) {
			return this.mPoints.get(pIndex)[0];
		}

		public float getY(final int pIndex) {
			return this.mPoints.get(pIndex)[1];
		}

		public float getLength() {
			float length = 0;
			for (int i = 1; i < this.mPoints.size(); i++) {
				length += segmentLength(i);
			}
			return length;
		}

		private float segmentLength(final int pEndIndex) {
			final float dX = getX(pEndIndex) - getX(pEndIndex - 1);
			final float dY = getY(pEndIndex) - getY(pEndIndex - 1);
			return (float) Math.sqrt(dX * dX + dY * dY);
		}

		/** The point reached after pPercentage (0..1) of the path's length. */
		float[] getPositionAt(final float pPercentage) {
			final int last = this.mPoints.size() - 1;
			final float total = getLength();
			if (pPercentage >= 1 || total <= 0) {
				return pPercentage >= 1 ? new float[] { getX(last), getY(last) } : new float[] { getX(0), getY(0) };
			}
			float remaining = pPercentage * total;
			for (int i = 1; i <= last; i++) {
				final float length = segmentLength(i);
				if (remaining <= length && length > 0) {
					final float f = remaining / length;
					return new float[] { getX(i - 1) + (getX(i) - getX(i - 1)) * f, getY(i - 1) + (getY(i) - getY(i - 1)) * f };
				}
				remaining -= length;
			}
			return new float[] { getX(last), getY(last) };
		}
	}
}
