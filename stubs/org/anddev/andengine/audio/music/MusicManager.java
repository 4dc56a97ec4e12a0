// Stand-in for AndEngine GLES1's MusicManager (with the release(Music) the game's patched engine
// has), written for this project: tracks the Music objects made by MusicFactory.
package org.anddev.andengine.audio.music;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {
	private final List<Music> mMusics = new ArrayList<Music>();

	public MusicManager() {
	}

	synchronized void add(final Music pMusic) {
		this.mMusics.add(pMusic);
	}

	/** Releases the music and forgets it; null is ignored. */
	public synchronized void release(final Music pMusic) {
		if (pMusic == null) {
			return;
		}
		pMusic.release();
		this.mMusics.remove(pMusic);
	}

	public synchronized void releaseAll() {
		for (final Music music : this.mMusics) {
			music.release();
		}
		this.mMusics.clear();
	}

	public synchronized List<Music> getMusics() {
		return new ArrayList<Music>(this.mMusics);
	}
}
