package com.lordalin.greedyspiders.utils;

/**
 * Work for AsyncTaskLoader: workToDo runs in the background, onComplete after it on the UI thread.
 */
public interface IAsyncCallback {
	public void workToDo();

	public void onComplete();
}
