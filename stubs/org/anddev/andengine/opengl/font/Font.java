// Stand-in for AndEngine GLES1's Font, written for this project: measures text with an
// android.graphics.Paint set to the typeface and size (falling back to size * 0.6 per character
// and a line height of size * 1.2 where the Paint under test gives no or implausibly small
// metrics). No glyphs are rendered into the texture.
package org.anddev.andengine.opengl.font;

import org.anddev.andengine.opengl.texture.ITexture;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private final ITexture mTexture;
	private final Typeface mTypeface;
	private final float mSize;
	private final boolean mAntiAlias;
	private final int mColor;
	private final Paint mPaint;
	private final int mLineHeight;

	public Font(final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		if (pTexture == null) {
			throw new IllegalArgumentException("pTexture must not be null");
		}
		this.mTexture = pTexture;
		this.mTypeface = pTypeface;
		this.mSize = pSize;
		this.mAntiAlias = pAntiAlias;
		this.mColor = pColor;
		this.mPaint = new Paint();
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		this.mPaint.setColor(pColor);
		final Paint.FontMetrics metrics = this.mPaint.getFontMetrics();
		final float measured = metrics.descent - metrics.ascent;
		this.mLineHeight = (int) Math.ceil(measured >= pSize * 0.5f ? measured : pSize * 1.2f);
	}

	public ITexture getTexture() { return this.mTexture; }
	public Typeface getTypeface() { return this.mTypeface; }
	public float getSize() { return this.mSize; }
	public boolean isAntiAlias() { return this.mAntiAlias; }
	public int getColor() { return this.mColor; }

	public int getLineHeight() {
		return this.mLineHeight;
	}

	/** Width of the longest line of pText in pixels. */
	public int getStringWidth(final String pText) {
		float max = 0;
		for (final String line : pText.split("\n", -1)) {
			float width = this.mPaint.measureText(line);
			// Robolectric's Paint may measure nothing or about 1 px per character: use the estimate then.
			if (width < line.length() * this.mSize * 0.2f) {
				width = line.length() * this.mSize * 0.6f;
			}
			max = Math.max(max, width);
		}
		return (int) Math.ceil(max);
	}
}
