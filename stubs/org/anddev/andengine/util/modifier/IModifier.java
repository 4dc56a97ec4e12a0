// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier;

/**
 * A time-driven change applied to an item. onUpdate advances it by up to the given seconds and
 * returns the seconds it used (less than given when it finished within them).
 */
public interface IModifier<T> {
	float onUpdate(float pSecondsElapsed, T pItem);

	void reset();

	boolean isFinished();

	float getDuration();

	float getSecondsElapsed();

	boolean isRemoveWhenFinished();

	void setRemoveWhenFinished(boolean pRemoveWhenFinished);

	void addModifierListener(IModifierListener<T> pModifierListener);

	boolean removeModifierListener(IModifierListener<T> pModifierListener);

	public interface IModifierListener<T> {
		void onModifierStarted(IModifier<T> pModifier, T pItem);

		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
