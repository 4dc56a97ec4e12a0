// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.scene.menu.item;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.scene.Scene;

public interface IMenuItem extends IEntity, Scene.ITouchArea {
	int getID();

	void onSelected();

	void onUnselected();
}
