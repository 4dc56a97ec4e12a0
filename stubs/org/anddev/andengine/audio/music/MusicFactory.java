// Stand-in for AndEngine GLES1's MusicFactory, written for this project: opens the asset
// (assetBasePath + name) and checks that it is there and, for .ogg, starts like an Ogg stream
// (a MediaPlayer's prepare() would fail otherwise); both failures throw IOException.
package org.anddev.andengine.audio.music;

import java.io.IOException;

import org.anddev.andengine.audio.sound.SoundFactory;

import android.content.Context;

public class MusicFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = SoundFactory.checkAssetBasePath(pAssetBasePath);
	}

	public static Music createMusicFromAsset(final MusicManager pMusicManager, final Context pContext, final String pAssetPath) throws IOException {
		final String path = sAssetBasePath + pAssetPath;
		SoundFactory.checkAudioAsset(pContext, path, true);
		final Music music = new Music(pMusicManager, path);
		pMusicManager.add(music);
		return music;
	}
}
