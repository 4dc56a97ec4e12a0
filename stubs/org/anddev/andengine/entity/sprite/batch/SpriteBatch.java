// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.sprite.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.BaseTextureRegion;

/**
 * Collects draw() calls (positions relative to the batch) and shows them once submit() is
 * called; submit() replaces what was shown before. Nothing is rendered, the calls are recorded.
 */
public class SpriteBatch extends Entity {
	private final ITexture mTexture;
	private final int mCapacity;
	private final ArrayList<Draw> mPending = new ArrayList<Draw>();
	private final ArrayList<Draw> mSubmitted = new ArrayList<Draw>();

	public SpriteBatch(final ITexture pTexture, final int pCapacity) {
		this.mTexture = pTexture;
		this.mCapacity = pCapacity;
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	public int getCapacity() {
		return this.mCapacity;
	}

	public void draw(final BaseTextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pScaleX, final float pScaleY) {
		if (this.mPending.size() >= this.mCapacity) {
			throw new IllegalStateException("This SpriteBatch has already reached its capacity (" + this.mCapacity + ")");
		}
		this.mPending.add(new Draw(pTextureRegion, pX, pY, pWidth, pHeight, pScaleX, pScaleY));
	}

	public void submit() {
		this.mSubmitted.clear();
		this.mSubmitted.addAll(this.mPending);
		this.mPending.clear();
	}

	/** The draws shown since the last submit(). */
	public List<Draw> getSubmittedDraws() {
		return Collections.unmodifiableList(this.mSubmitted);
	}

	public static class Draw {
		public final BaseTextureRegion textureRegion;
		public final float x;
		public final float y;
		public final float width;
		public final float height;
		public final float scaleX;
		public final float scaleY;

		Draw(final BaseTextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pScaleX, final float pScaleY) {
			this.textureRegion = pTextureRegion;
			this.x = pX;
			this.y = pY;
			this.width = pWidth;
			this.height = pHeight;
			this.scaleX = pScaleX;
			this.scaleY = pScaleY;
		}
	}
}
