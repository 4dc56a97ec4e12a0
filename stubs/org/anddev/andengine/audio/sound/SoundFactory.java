// Stand-in for AndEngine GLES1's SoundFactory, written for this project: opens the asset
// (assetBasePath + name) and throws IOException when it is missing or empty.
package org.anddev.andengine.audio.sound;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

public class SoundFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = checkAssetBasePath(pAssetBasePath);
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final String path = sAssetBasePath + pAssetPath;
		checkAudioAsset(pContext, path, false);
		final Sound sound = new Sound(pSoundManager, path);
		pSoundManager.add(sound);
		return sound;
	}

	/** Shared with MusicFactory: a base path is empty or ends with '/'. */
	public static String checkAssetBasePath(final String pAssetBasePath) {
		if (pAssetBasePath == null || (pAssetBasePath.length() > 0 && !pAssetBasePath.endsWith("/"))) {
			throw new IllegalArgumentException("pAssetBasePath must end with '/' or have .length() == 0.");
		}
		return pAssetBasePath;
	}

	/** Shared with MusicFactory: opens the asset; it must exist and not be empty (and, if pCheckOgg, a .ogg must start with "OggS"). */
	public static void checkAudioAsset(final Context pContext, final String pPath, final boolean pCheckOgg) throws IOException {
		final InputStream in = pContext.getAssets().open(pPath);
		try {
			final byte[] head = new byte[4];
			int read = 0;
			while (read < head.length) {
				final int n = in.read(head, read, head.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			if (read == 0) {
				throw new IOException("Empty audio asset: " + pPath);
			}
			if (pCheckOgg && pPath.toLowerCase().endsWith(".ogg") && (read < 4 || head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S')) {
				throw new IOException("Prepare failed: " + pPath + " is not an Ogg stream");
			}
		} finally {
			in.close();
		}
	}
}
