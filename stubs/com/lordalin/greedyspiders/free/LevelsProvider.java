// Stand-in for the free version's content provider (authority com.lordalin.greedyspiders.free),
// written for this project: the free version is another app, not in this tree. It serves rows
// scenario_key, level, star from its own table, which starts empty and is filled through insert().
// The game's manifest does not register it; the start command and the tests do, so that the full
// version's MenuScene.importStarsFromFree can be run.
package com.lordalin.greedyspiders.free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class LevelsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.lordalin.greedyspiders.free";
	public static final Uri LEVELS_URI = Uri.parse("content://" + AUTHORITY + "/levels");
	private static final String[] COLUMNS = { "scenario_key", "level", "star" };

	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Every row, with the asked columns (all three when none are given). */
	@Override
	public synchronized Cursor query(final Uri pUri, final String[] pProjection, final String pSelection, final String[] pSelectionArgs, final String pSortOrder) {
		final String[] columns = pProjection != null ? pProjection : COLUMNS;
		final MatrixCursor cursor = new MatrixCursor(columns);
		for (final ContentValues row : this.mRows) {
			final Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(final Uri pUri, final ContentValues pValues) {
		this.mRows.add(new ContentValues(pValues));
		return ContentUris.withAppendedId(pUri, this.mRows.size());
	}

	@Override
	public int update(final Uri pUri, final ContentValues pValues, final String pSelection, final String[] pSelectionArgs) {
		return 0;
	}

	@Override
	public int delete(final Uri pUri, final String pSelection, final String[] pSelectionArgs) {
		return 0;
	}

	@Override
	public String getType(final Uri pUri) {
		return null;
	}
}
