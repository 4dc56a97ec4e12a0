// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.ui.activity;

import android.util.Log;
import android.view.View;

import org.anddev.andengine.opengl.view.RenderSurfaceView;

/** A BaseGameActivity whose content is a layout holding the RenderSurfaceView. */
public abstract class LayoutGameActivity extends BaseGameActivity {
	protected abstract int getLayoutID();

	protected abstract int getRenderSurfaceViewID();

	@Override
	protected void onSetContentView() {
		setContentView(getLayoutID());
		final View view = findViewById(getRenderSurfaceViewID());
		if (view instanceof RenderSurfaceView) {
			((RenderSurfaceView) view).setRenderer(this.mEngine);
		} else {
			Log.w("AndEngine", "No RenderSurfaceView with id " + getRenderSurfaceViewID() + " in the layout; touches will not reach the engine.");
		}
	}
}
