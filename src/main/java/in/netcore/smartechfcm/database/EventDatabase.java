package in.netcore.smartechfcm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.netcore.smartechfcm.model.PendingRequest;

import java.util.ArrayList;

/**
 * Requests waiting to be sent: table "events" with the url, the request data and a status (1 while
 * an upload is in flight, 0 otherwise).
 */
public class EventDatabase extends SQLiteOpenHelper {
    /**
     * One helper per application context; a call with a different one replaces it.
     */
    private static EventDatabase instance;
    private final Context appContext;

    private EventDatabase(Context appContext) {
        super(appContext, "smartech_events.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized EventDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new EventDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status starts at 0, so a new row counts as not in flight.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, data TEXT, status INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * With the version fixed at 1 this never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<PendingRequest> getPendingRequests() {
        ArrayList<PendingRequest> requests = new ArrayList<>();
        // Ordered by id, so the oldest request comes first.
        try (Cursor cursor = getReadableDatabase().query("events", new String[]{"id", "url", "data", "status"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                // A null data column is read as "".
                String data = cursor.isNull(2) ? "" : cursor.getString(2);
                requests.add(new PendingRequest(cursor.getLong(0), cursor.getString(1), data, cursor.getInt(3)));
            }
        }
        return requests;
    }

    /**
     * The row's data, or "" when there is no such row.
     */
    public String getRequestData(long rowId) {
        String data = column(rowId, "data");
        return data == null ? "" : data;
    }

    /**
     * The row's status as text, or "" when there is no such row.
     */
    public String getRowStatus(long rowId) {
        // The integer column is read as text, so a row in flight gives "1".
        String status = column(rowId, "status");
        return status == null ? "" : status;
    }

    private String column(long rowId, String name) {
        try (Cursor cursor = getReadableDatabase().query("events", new String[]{name}, "id = ?",
                new String[]{String.valueOf(rowId)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A row id that matches no row changes nothing.
     */
    public void updateStatus(String rowId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("events", values, "id = ?", new String[]{rowId});
    }

    public int deleteRow(long rowId) {
        // The number of rows deleted: 1, or 0 when the id is gone.
        return getWritableDatabase().delete("events", "id = ?", new String[]{String.valueOf(rowId)});
    }
}
