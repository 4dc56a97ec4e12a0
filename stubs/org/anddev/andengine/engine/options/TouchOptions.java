// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.options;

/** Only a flag here: the stand-in engine dispatches touches directly on the main thread. */
public class TouchOptions {
	private boolean mRunOnUpdateThread;

	public boolean isRunOnUpdateThread() {
		return this.mRunOnUpdateThread;
	}

	public TouchOptions enableRunOnUpdateThread() {
		this.mRunOnUpdateThread = true;
		return this;
	}
}
