/*
 * Stand-in for the other apps' content providers that the mail watchers read: SoftBank mail
 * (decoremail), Gmail (com.google.android.gm), the Email app (com.android.email.provider) and
 * Contacts (com.android.contacts). Not part of the app: the run that plays the phone registers
 * it under each authority and fills its tables. Each instance keeps one in-memory SQLite
 * database with the tables of the authority it is first asked for, runs every query for real
 * and notifies observers at the changed URI, where the app it stands for would.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class OtherAppsProvider extends ContentProvider {

    /** authority, path pattern (":column" takes that column's value from the path), table, fixed column=value */
    private static final String[][] ROUTES = {
        {"decoremail", "message", "message", null},
        {"decoremail", "extapp/message", "message", null},
        {"decoremail", "extapp/address/message/:ref_msgId", "address", null},
        {"com.google.android.gm", ":account/label/:canonicalName", "label", null},
        {"com.android.email.provider", "message", "message", null},
        {"com.android.email.provider", "account", "account", null},
        {"com.android.contacts", "data", "data", null},
        {"com.android.contacts", "data/emails", "data", "mimetype=vnd.android.cursor.item/email_v2"},
    };

    private static final String[][] SCHEMAS = {
        {"decoremail",
            "CREATE TABLE message (ref_id INTEGER PRIMARY KEY, ref_folderId INTEGER, ref_flagRead INTEGER,"
                + " ref_msgType INTEGER, ref_timeStamp INTEGER, ref_subject TEXT, ref_textContent TEXT)",
            "CREATE TABLE address (ref_msgId INTEGER, ref_addressType INTEGER, ref_displayName TEXT, ref_address TEXT)"},
        {"com.google.android.gm",
            "CREATE TABLE label (account TEXT, canonicalName TEXT, numUnreadConversations INTEGER, numConversations INTEGER)"},
        {"com.android.email.provider",
            "CREATE TABLE message (_id INTEGER PRIMARY KEY, displayName TEXT, timeStamp INTEGER, subject TEXT,"
                + " flagRead INTEGER, flagLoaded INTEGER, flagFavorite INTEGER, flagAttachment INTEGER, flags INTEGER,"
                + " clientId TEXT, messageId TEXT, mailboxKey INTEGER, accountKey INTEGER, fromList TEXT, toList TEXT,"
                + " bccList TEXT, replyToList TEXT, meetingInfo TEXT)",
            "CREATE TABLE account (_id INTEGER PRIMARY KEY, displayName TEXT, emailAddress TEXT)"},
        {"com.android.contacts",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, mimetype TEXT)"},
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table that uri names and the column values that its path fixes. */
    private static final class Target {
        String table;
        final List<String> columns = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();

        String where(String selection) {
            StringBuilder sb = new StringBuilder();
            for (String column : columns) {
                sb.append(sb.length() > 0 ? " AND " : "").append(column).append(" = ?");
            }
            if (selection != null && selection.length() > 0) {
                sb.append(sb.length() > 0 ? " AND " : "").append("(").append(selection).append(")");
            }
            return sb.length() > 0 ? sb.toString() : null;
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<String>(values);
            if (selectionArgs != null) {
                for (String a : selectionArgs) all.add(a);
            }
            return all.toArray(new String[0]);
        }
    }

    private synchronized SQLiteDatabase db(Uri uri) {
        if (mDb == null) {
            mDb = SQLiteDatabase.create(null);
            for (String[] schema : SCHEMAS) {
                if (schema[0].equals(uri.getAuthority())) {
                    for (int i = 1; i < schema.length; i++) mDb.execSQL(schema[i]);
                }
            }
        }
        return mDb;
    }

    private static Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String[] route : ROUTES) {
            String[] pattern = route[1].split("/");
            if (!route[0].equals(uri.getAuthority()) || pattern.length != segments.size()) continue;
            Target t = new Target();
            for (int i = 0; i < pattern.length && t != null; i++) {
                if (pattern[i].startsWith(":")) {
                    t.columns.add(pattern[i].substring(1));
                    t.values.add(segments.get(i));
                } else if (!pattern[i].equals(segments.get(i))) {
                    t = null;
                }
            }
            if (t == null) continue;
            t.table = route[2];
            if (route[3] != null) {
                String[] fixed = route[3].split("=", 2);
                t.columns.add(fixed[0]);
                t.values.add(fixed[1]);
            }
            return t;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null ? "*" : String.join(", ", projection)).append(" FROM ").append(t.table);
        String where = t.where(selection);
        if (where != null) sql.append(" WHERE ").append(where);
        if (sortOrder != null) sql.append(" ORDER BY ").append(sortOrder);
        return db(uri).rawQuery(sql.toString(), t.args(selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        for (int i = 0; i < t.columns.size(); i++) row.put(t.columns.get(i), t.values.get(i));
        long id = db(uri).insertOrThrow(t.table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int n = db(uri).update(t.table, values, t.where(selection), t.args(selectionArgs));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, whereas the real Contacts provider deletes matching data
        // rows.
        throw new UnsupportedOperationException("no run deletes rows");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the real providers answer a MIME type for the URIs
        // they serve.
        return null;
    }
}
