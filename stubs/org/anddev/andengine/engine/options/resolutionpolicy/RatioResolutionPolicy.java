// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.options.resolutionpolicy;

import android.view.View.MeasureSpec;

import org.anddev.andengine.opengl.view.RenderSurfaceView;

/** Measures the render view as large as the specs allow while keeping the width:height ratio. */
public class RatioResolutionPolicy implements IResolutionPolicy {
	private final float mRatio;

	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		this.mRatio = pWidthRatio / pHeightRatio;
	}

	public RatioResolutionPolicy(final float pRatio) {
		this.mRatio = pRatio;
	}

	@Override
	public void onMeasure(final RenderSurfaceView pRenderSurfaceView, final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		final int specWidth = MeasureSpec.getSize(pWidthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(pHeightMeasureSpec);
		int width = specWidth;
		int height = specHeight;
		if (specWidth > 0 && specHeight > 0) {
			if ((float) specWidth / specHeight < this.mRatio) {
				height = Math.round(specWidth / this.mRatio);
			} else {
				width = Math.round(specHeight * this.mRatio);
			}
		}
		pRenderSurfaceView.setMeasuredDimensionProxy(width, height);
	}
}
