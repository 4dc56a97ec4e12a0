// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.pool;

import java.util.ArrayList;

import org.anddev.andengine.engine.handler.IUpdateHandler;

/** Runs (detaches) the posted items on its next update, then recycles them. */
public class EntityDetachRunnablePoolUpdateHandler implements IUpdateHandler {
	private final ArrayList<EntityDetachRunnablePoolItem> mAvailableItems = new ArrayList<EntityDetachRunnablePoolItem>();
	private final ArrayList<EntityDetachRunnablePoolItem> mScheduledItems = new ArrayList<EntityDetachRunnablePoolItem>();

	public synchronized EntityDetachRunnablePoolItem obtainPoolItem() {
		if (this.mAvailableItems.isEmpty()) {
			return new EntityDetachRunnablePoolItem();
		}
		return this.mAvailableItems.remove(this.mAvailableItems.size() - 1);
	}

	public synchronized void postPoolItem(final EntityDetachRunnablePoolItem pPoolItem) {
		this.mScheduledItems.add(pPoolItem);
	}

	/** The number of posted items waiting for the next update. */
	public synchronized int getScheduledItemCount() {
		return this.mScheduledItems.size();
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final ArrayList<EntityDetachRunnablePoolItem> items;
		synchronized (this) {
			if (this.mScheduledItems.isEmpty()) {
				return;
			}
			items = new ArrayList<EntityDetachRunnablePoolItem>(this.mScheduledItems);
			this.mScheduledItems.clear();
		}
		for (final EntityDetachRunnablePoolItem item : items) {
			item.run();
			item.recycle();
			synchronized (this) {
				this.mAvailableItems.add(item);
			}
		}
	}

	@Override
	public synchronized void reset() {
		this.mScheduledItems.clear();
	}
}
