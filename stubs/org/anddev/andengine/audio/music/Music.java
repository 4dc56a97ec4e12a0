// Stand-in for AndEngine GLES1's Music, written for this project: the state of one music track
// (playing, looping, volume, position) as a MediaPlayer would keep it; no sound is played. As with
// a MediaPlayer, every call after release() throws IllegalStateException, and play() after stop()
// does nothing (the player would need preparing again, which Music does not offer).
package org.anddev.andengine.audio.music;

import android.util.Log;

public class Music {
	private final MusicManager mMusicManager;
	private final String mAssetPath;
	private boolean mPlaying;
	private boolean mStopped;
	private boolean mReleased;
	private boolean mLooping;
	private float mLeftVolume = 1;
	private float mRightVolume = 1;
	private int mPosition;

	Music(final MusicManager pMusicManager, final String pAssetPath) {
		this.mMusicManager = pMusicManager;
		this.mAssetPath = pAssetPath;
	}

	private void assertNotReleased() {
		if (this.mReleased) {
			throw new IllegalStateException("Music already released: " + this.mAssetPath);
		}
	}

	public String getAssetPath() { return this.mAssetPath; }
	public MusicManager getMusicManager() { return this.mMusicManager; }

	public boolean isPlaying() {
		assertNotReleased();
		return this.mPlaying;
	}

	public void play() {
		assertNotReleased();
		if (this.mStopped) {
			Log.e("AndEngine", "Music.play() after stop() on " + this.mAssetPath + ": the player is not prepared, nothing plays");
			return;
		}
		this.mPlaying = true;
	}

	public void resume() {
		play();
	}

	public void pause() {
		assertNotReleased();
		this.mPlaying = false;
	}

	public void stop() {
		assertNotReleased();
		this.mPlaying = false;
		this.mStopped = true;
		this.mPosition = 0;
	}

	public void seekTo(final int pMilliseconds) {
		assertNotReleased();
		this.mPosition = pMilliseconds;
	}

	public int getPosition() { return this.mPosition; }

	public boolean isLooping() { return this.mLooping; }

	public void setLooping(final boolean pLooping) {
		assertNotReleased();
		this.mLooping = pLooping;
	}

	public float getVolume() { return (this.mLeftVolume + this.mRightVolume) / 2; }

	public void setVolume(final float pVolume) {
		setVolume(pVolume, pVolume);
	}

	public void setVolume(final float pLeftVolume, final float pRightVolume) {
		assertNotReleased();
		this.mLeftVolume = pLeftVolume;
		this.mRightVolume = pRightVolume;
	}

	public boolean isReleased() { return this.mReleased; }

	public void release() {
		this.mPlaying = false;
		this.mReleased = true;
	}

	@Override
	public String toString() {
		return "Music(" + this.mAssetPath + ")";
	}
}
