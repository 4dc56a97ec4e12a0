// Stand-in for AndEngine GLES1's Sound, written for this project: the settings of one sound effect
// (rate, volume, looping) and how often it was played; no sound is played. Like a SoundPool
// sound, play() after release() does nothing.
package org.anddev.andengine.audio.sound;

public class Sound {
	private final SoundManager mSoundManager;
	private final String mAssetPath;
	private float mRate = 1;
	private float mLeftVolume = 1;
	private float mRightVolume = 1;
	private boolean mLooping;
	private boolean mReleased;
	private int mPlayCount;

	Sound(final SoundManager pSoundManager, final String pAssetPath) {
		this.mSoundManager = pSoundManager;
		this.mAssetPath = pAssetPath;
	}

	public String getAssetPath() { return this.mAssetPath; }
	public SoundManager getSoundManager() { return this.mSoundManager; }

	public void play() {
		if (!this.mReleased) {
			this.mPlayCount++;
		}
	}

	public void stop() {
	}

	/** Number of play() calls made before release. */
	public int getPlayCount() { return this.mPlayCount; }

	public float getRate() { return this.mRate; }

	/** SoundPool playback rate, 0.5 to 2.0. */
	public void setRate(final float pRate) {
		this.mRate = Math.max(0.5f, Math.min(2.0f, pRate));
	}

	public float getVolume() { return (this.mLeftVolume + this.mRightVolume) / 2; }

	public void setVolume(final float pVolume) {
		this.mLeftVolume = pVolume;
		this.mRightVolume = pVolume;
	}

	public boolean isLooping() { return this.mLooping; }
	public void setLooping(final boolean pLooping) { this.mLooping = pLooping; }

	public boolean isReleased() { return this.mReleased; }

	public void release() {
		this.mReleased = true;
	}

	@Override
	public String toString() {
		return "Sound(" + this.mAssetPath + ")";
	}
}
