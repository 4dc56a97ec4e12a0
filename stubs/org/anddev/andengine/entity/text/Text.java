// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

/**
 * A text in a font. Lines are split at '\n'; the width is that of the widest line
 * (Font#getStringWidth) and the height is the number of lines times Font#getLineHeight.
 */
public class Text extends RectangularShape {
	private final Font mFont;
	private final HorizontalAlign mHorizontalAlign;
	private final int mCharactersMaximum;
	private String mText;
	private String[] mLines;

	public Text(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, HorizontalAlign.LEFT);
	}

	public Text(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign) {
		this(pX, pY, pFont, pText, pHorizontalAlign, pText.length() - countNewlines(pText));
	}

	protected Text(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign, final int pCharactersMaximum) {
		super(pX, pY, measureWidth(pFont, splitLines(pText)), measureHeight(pFont, splitLines(pText)));
		this.mFont = pFont;
		this.mHorizontalAlign = pHorizontalAlign;
		this.mCharactersMaximum = pCharactersMaximum;
		this.mText = pText;
		this.mLines = splitLines(pText);
	}

	public String getText() {
		return this.mText;
	}

	public String[] getLines() {
		return this.mLines.clone();
	}

	public Font getFont() {
		return this.mFont;
	}

	public HorizontalAlign getHorizontalAlign() {
		return this.mHorizontalAlign;
	}

	public int getCharactersMaximum() {
		return this.mCharactersMaximum;
	}

	/** Replaces the text and recomputes the size (the rotation and scale centres stay). */
	protected void updateText(final String pText) {
		this.mText = pText;
		this.mLines = splitLines(pText);
		this.mBaseWidth = measureWidth(this.mFont, this.mLines);
		this.mBaseHeight = measureHeight(this.mFont, this.mLines);
		setSize(this.mBaseWidth, this.mBaseHeight);
	}

	private static int countNewlines(final String pText) {
		int count = 0;
		for (int i = 0; i < pText.length(); i++) {
			if (pText.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	private static String[] splitLines(final String pText) {
		return pText.split("\n", -1);
	}

	private static float measureWidth(final Font pFont, final String[] pLines) {
		float width = 0;
		if (pFont != null) {
			for (final String line : pLines) {
				width = Math.max(width, pFont.getStringWidth(line));
			}
		}
		return width;
	}

	private static float measureHeight(final Font pFont, final String[] pLines) {
		return pFont == null ? 0 : (float) pLines.length * pFont.getLineHeight();
	}
}
