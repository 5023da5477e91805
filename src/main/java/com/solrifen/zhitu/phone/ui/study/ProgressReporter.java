/*
 * Keeps a SQLite database of how far each user's download of a lecture has got, each lecture's
 * last reading position, and progress reports stored instead of sent. The two cache updates first
 * go through cacheRow, which inserts an empty row, so they also work for a lecture that has never
 * been seen. restoreCache reads that row back into a Lecture before the screen uses it. last_pos
 * holds one row per lecture and each save overwrites it, while progress only ever grows by one row
 * per report.
 */
package com.solrifen.zhitu.phone.ui.study;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

// The local store: each user's download state of a lecture, and the reports kept while offline.
public class ProgressReporter extends SQLiteOpenHelper {

    public ProgressReporter(Context context) {
        super(context, "progress.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key allows at most one row per user and lecture, which cacheRow's INSERT
        // OR IGNORE relies on; a new row starts with status 0 and offset 0.
        db.execSQL("CREATE TABLE cache (userId TEXT, lectureId TEXT, status INTEGER DEFAULT 0, path TEXT,"
                + " start INTEGER DEFAULT 0, PRIMARY KEY (userId, lectureId))");
        // Keyed on lectureId alone, so saveLastPos keeps one row per lecture that is shared by all
        // users.
        db.execSQL("CREATE TABLE last_pos (lectureId TEXT PRIMARY KEY, pos INTEGER, maxPos INTEGER, isOver INTEGER)");
        // Has no key, so every saved report becomes a new row, duplicates included.
        db.execSQL("CREATE TABLE progress (si TEXT, vs TEXT, itemId TEXT, it TEXT, sp TEXT, ad TEXT)");
    }

    /**
     * Empty, so raising the version above 1 would leave the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Example: status 3 with the file's path marks a complete download, which restoreCache then
     * keeps only if that file still exists.
     */
    public void updateCacheStatus(String userId, String lectureId, int status, String path) {
        cacheRow(userId, lectureId).execSQL("UPDATE cache SET status = ?, path = ? WHERE userId = ? AND lectureId = ?",
                new Object[]{status, path, userId, lectureId});
    }

    public void updateCacheStart(String userId, String lectureId, int start) {
        cacheRow(userId, lectureId).execSQL("UPDATE cache SET start = ? WHERE userId = ? AND lectureId = ?",
                new Object[]{start, userId, lectureId});
    }

    // Makes sure the user has a row for the lecture.
    private SQLiteDatabase cacheRow(String userId, String lectureId) {
        SQLiteDatabase db = getWritableDatabase();
        // An existing row keeps its status, path and offset; a new row gets status 0, offset 0 and
        // a null path.
        db.execSQL("INSERT OR IGNORE INTO cache (userId, lectureId) VALUES (?, ?)", new Object[]{userId, lectureId});
        return db;
    }

    // Puts the user's saved download state into the lecture. A complete download whose file is
    // gone is not restored, so the lecture is downloaded again.
    public void restoreCache(String userId, Lecture lecture) {
        Cursor c = getReadableDatabase().rawQuery("SELECT status, path, start FROM cache WHERE userId = ? AND lectureId = ?",
                new String[]{userId, lecture.lectureId});
        // When there is no row, nothing changes. A row with status 3 whose file is gone is
        // skipped, so the lecture keeps 0, null and 0. A row with status 1 is restored whether or
        // not its file exists.
        if (c.moveToFirst() && (c.getInt(0) != 3 || new File(c.getString(1)).exists())) {
            lecture.cacheDownStatus = c.getInt(0);
            lecture.cacheFilePath = c.getString(1);
            lecture.cacheStart = c.getInt(2);
        }
        c.close();
    }

    public void saveLastPos(String lectureId, int pos, int maxPos, int isOver) {
        // Replaces the lecture's earlier row, so only the latest position is kept.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO last_pos VALUES (?, ?, ?, ?)",
                new Object[]{lectureId, pos, maxPos, isOver});
    }

    public void saveProgress(ReportParams p) {
        getWritableDatabase().execSQL("INSERT INTO progress VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{p.si, p.vs, p.itemId, p.it, p.sp, p.ad});
    }
}
