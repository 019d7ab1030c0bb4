/*
 * Wraps one lazily opened SQLiteOpenHelper behind a singleton: save inserts a record's priority
 * and JSON text as a row, load reads rows back in priority-then-insertion order, and delete
 * removes rows by id. A successful save calls UploadManager.flush on the same thread, and flush in
 * turn loads, uploads and deletes through this class, so rows leave only after an upload reported
 * success.
 */
package com.tortatix.dfga.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortatix.dfga.sdk.model.EventRecord;
import com.tortatix.dfga.sdk.upload.UploadManager;
import com.tortatix.dfga.sdk.utils.DfgaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Events waiting to be uploaded, kept in SQLite (dfga_events.db) until the upload server took them.
 * Each save is followed by an upload of what is waiting.
 */
public final class EventStore {
    private static final EventStore INSTANCE = new EventStore();
    private Helper helper;

    private EventStore() {
    }

    public static EventStore getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls create one helper; only the application context
     * is kept, never the caller's context.
     */
    private synchronized Helper helper(Context context) {
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        return helper;
    }

    /** A stored event: its row id and its JSON. */
    public static final class Entry {
        public final long id;
        public final String json;

        Entry(long id, String json) {
            this.id = id;
            this.json = json;
        }
    }

    public boolean save(Context context, EventRecord record) {
        long id;
        try {
            ContentValues values = new ContentValues();
            values.put("priority", record.getPriority());
            values.put("body", record.toJson().toString());
            // insert reports a failed insert by returning -1; exceptions are caught and logged,
            // and they also give false.
            id = helper(context).getWritableDatabase().insert("events", null, values);
        } catch (Exception e) {
            DfgaLog.errorLog("save event: " + e);
            return false;
        }
        // Only a row that was written triggers the flush, and that flush runs here before save
        // returns.
        if (id != -1) {
            UploadManager.getInstance().flush(context);
        }
        return id != -1;
    }

    /** The oldest waiting events, lower priority values first. */
    public List<Entry> load(Context context, int limit) {
        List<Entry> entries = new ArrayList<>();
        try (Cursor c = helper(context).getReadableDatabase().query("events", new String[]{"_id", "body"},
                null, null, null, null, "priority, _id", String.valueOf(limit))) {
            while (c.moveToNext()) {
                entries.add(new Entry(c.getLong(0), c.getString(1)));
            }
        }
        return entries;
    }

    public void delete(Context context, List<Entry> entries) {
        SQLiteDatabase db = helper(context).getWritableDatabase();
        for (Entry e : entries) {
            // One delete per id; a row that is already gone simply matches nothing.
            db.delete("events", "_id = ?", new String[]{String.valueOf(e.id)});
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "dfga_events.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, body TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the only schema
        }
    }
}
