// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.opengl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

/**
 * The engine's render view (a plain View here). setRenderer(engine) sends its touches to the
 * engine and keeps the engine's surface size up to date; its size is measured by the engine's
 * resolution policy.
 */
public class RenderSurfaceView extends View {
	private Engine mEngine;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public void setRenderer(final Engine pEngine) {
		this.mEngine = pEngine;
		setOnTouchListener(pEngine);
		if (pEngine != null && getWidth() > 0 && getHeight() > 0) {
			pEngine.setSurfaceSize(getWidth(), getHeight());
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		final IResolutionPolicy resolutionPolicy = this.mEngine == null ? null : this.mEngine.getEngineOptions().getResolutionPolicy();
		if (resolutionPolicy != null) {
			resolutionPolicy.onMeasure(this, pWidthMeasureSpec, pHeightMeasureSpec);
		} else {
			super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		}
	}

	public void setMeasuredDimensionProxy(final int pMeasuredWidth, final int pMeasuredHeight) {
		setMeasuredDimension(pMeasuredWidth, pMeasuredHeight);
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if (this.mEngine != null) {
			this.mEngine.setSurfaceSize(pWidth, pHeight);
		}
	}
}
