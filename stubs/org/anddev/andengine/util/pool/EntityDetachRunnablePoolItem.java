// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.pool;

import org.anddev.andengine.entity.IEntity;

/** Detaches its entity from its parent when run (nothing happens when it has no parent). */
public class EntityDetachRunnablePoolItem implements Runnable {
	private IEntity mEntity;

	public IEntity getEntity() {
		return this.mEntity;
	}

	public void setEntity(final IEntity pEntity) {
		this.mEntity = pEntity;
	}

	@Override
	public void run() {
		final IEntity entity = this.mEntity;
		if (entity != null && entity.hasParent()) {
			entity.detachSelf();
		}
	}

	void recycle() {
		this.mEntity = null;
	}
}
