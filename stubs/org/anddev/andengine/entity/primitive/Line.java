// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.primitive;

import org.anddev.andengine.entity.shape.Shape;

/** A line from (x, y) to (x2, y2), in parent coordinates. It is never hit by touches. */
public class Line extends Shape {
	private float mX2;
	private float mY2;
	private float mLineWidth;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2) {
		this(pX1, pY1, pX2, pY2, 1);
	}

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth) {
		super(pX1, pY1);
		this.mX2 = pX2;
		this.mY2 = pY2;
		this.mLineWidth = pLineWidth;
	}

	public float getX1() {
		return getX();
	}

	public float getY1() {
		return getY();
	}

	public float getX2() {
		return this.mX2;
	}

	public float getY2() {
		return this.mY2;
	}

	public float getLineWidth() {
		return this.mLineWidth;
	}

	public void setLineWidth(final float pLineWidth) {
		this.mLineWidth = pLineWidth;
	}

	/** Moves the whole line so that its first point is at (pX, pY). */
	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX2 += pX - getX();
		this.mY2 += pY - getY();
		super.setPosition(pX, pY);
	}

	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		super.setPosition(pX1, pY1);
		this.mX2 = pX2;
		this.mY2 = pY2;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return false;
	}
}
