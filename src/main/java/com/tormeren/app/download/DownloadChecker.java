/*
 * Keeps the per-block progress of downloads in a local SQLite table so a download can be resumed
 * later. A download's blocks are written once, together, by saveBlocks; afterwards only their
 * complete_size column is overwritten by updateProgress as bytes arrive. getBlocks reads a
 * download's blocks back in index order, and isFirst tells whether any are stored at all.
 * deleteBlocks removes every block of one id and leaves other ids untouched.
 */
package com.tormeren.app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The saved blocks of each download, keyed by id and blockIndex. */
public class DownloadChecker extends SQLiteOpenHelper {
	private static final String TABLE = "download_block";

	public DownloadChecker(Context context) {
		// Database file download.db at version 1; onUpgrade is empty, so raising this number would
		// change no table.
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key makes block_index unique only within one id, so two downloads can each
		// have a block 0.
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT NOT NULL, block_index INTEGER NOT NULL,"
				+ " start_pos INTEGER, end_pos INTEGER, complete_size INTEGER, url TEXT,"
				+ " PRIMARY KEY (id, block_index))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** True when no block is saved for the id. */
	public boolean isFirst(String id) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT 1 FROM " + TABLE + " WHERE id = ? LIMIT 1", new String[] { id })) {
			// moveToFirst is false on an empty result, so an id with no rows counts as first.
			return !cursor.moveToFirst();
		}
	}

	public List<DownloadBlock> getBlocks(String id) {
		List<DownloadBlock> blocks = new ArrayList<DownloadBlock>();
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT block_index, start_pos, end_pos, complete_size, url FROM " + TABLE
						+ " WHERE id = ? ORDER BY block_index", new String[] { id })) {
			while (cursor.moveToNext()) {
				blocks.add(new DownloadBlock(cursor.getInt(0), cursor.getInt(1),
						cursor.getInt(2), cursor.getInt(3), cursor.getString(4), id));
			}
		}
		return blocks;
	}

	public void saveBlocks(List<DownloadBlock> blocks) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction, so either all of a download's blocks are stored or none are.
		db.beginTransaction();
		try {
			for (DownloadBlock block : blocks) {
				ContentValues values = new ContentValues();
				values.put("id", block.getId());
				values.put("block_index", block.getBlockIndex());
				values.put("start_pos", block.getStartPos());
				values.put("end_pos", block.getEndPos());
				values.put("complete_size", block.getCompleteSize());
				values.put("url", block.getUrl());
				// On a primary-key clash insert returns -1 instead of throwing, so a block whose
				// id and index already exist keeps its old row.
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateProgress(int blockIndex, int completeSize, String id) {
		ContentValues values = new ContentValues();
		values.put("complete_size", completeSize);
		// Where no row matches, update changes nothing and raises no error.
		getWritableDatabase().update(TABLE, values, "id = ? AND block_index = ?",
				new String[] { id, String.valueOf(blockIndex) });
	}

	public void deleteBlocks(String id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { id });
	}
}
