// Stand-in for AndEngine GLES1's SoundManager (with the release(Sound) the game's patched engine
// has), written for this project: tracks the Sound objects made by SoundFactory.
package org.anddev.andengine.audio.sound;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
	private final List<Sound> mSounds = new ArrayList<Sound>();

	public SoundManager() {
	}

	synchronized void add(final Sound pSound) {
		this.mSounds.add(pSound);
	}

	/** Releases the sound and forgets it; null is ignored. */
	public synchronized void release(final Sound pSound) {
		if (pSound == null) {
			return;
		}
		pSound.release();
		this.mSounds.remove(pSound);
	}

	public synchronized void releaseAll() {
		for (final Sound sound : this.mSounds) {
			sound.release();
		}
		this.mSounds.clear();
	}

	public synchronized List<Sound> getSounds() {
		return new ArrayList<Sound>(this.mSounds);
	}
}
