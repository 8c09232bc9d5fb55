package galsavan.yemoney.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline cache of the portal's lists. Each list is kept in a table named after the request action
 * whose rows it holds, so ServerRequestTask.loadData finds it by that action. A row is stored as its
 * JSON text under its id: the value of its shortest key that is "id" or ends in "_id" (notes_id,
 * opitem_id, mtn_id...), or the whole text for rows without one.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    // Each read closes the database when done, as the callers do after each save.

    /** A paged request (one carrying "lastid") gets at most this many cached rows. */
    private static final int PAGE_SIZE = 10;

    /**
     * Each name equals the request action whose rows it holds, so renaming one leaves its cached
     * rows behind under the old table.
     */
    public String notesTable = "getdatanotes";
    public String reportTable = "reportdetail";
    public String adsTable = "getads";
    public String tarifTypesTable = "gettypetarif";
    public String wifiNetworksTable = "getnetworks";
    public String wifiUnitsTable = "getwifiunits";
    public String whyUnitsTable = "getwhy";
    public String mtnUnitsTable = "getmtn";
    public String mtnOffersTable = "getmtnoffers";
    public String sabaUnitsTable = "getsaba";
    public String mobileUnitsTable = "getmobile";
    public String opsTable = "operations";

    public LocalDatabase(Context context) {
        // Version 1 with an empty onUpgrade: tables already created keep their layout, because
        // saveRows only creates a table when it is missing.
        super(context, "yemoney_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are made by saveRows the first time a list is stored.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String quoted(String table) {
        // Table names go into the SQL text rather than as bound arguments. Doubling any quote
        // keeps the name a single identifier, e.g. a"b becomes "a""b".
        return "\"" + table.replace("\"", "\"\"") + "\"";
    }

    public boolean hasTable(String table) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        close();
        return found;
    }

    public int countRows(String table) {
        if (!hasTable(table))
            return 0;
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + quoted(table), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        close();
        return count;
    }

    public boolean hasRow(String id, String table) {
        if (!hasTable(table))
            return false;
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + quoted(table) + " WHERE row_id=?", new String[]{id});
        boolean found = cursor.getCount() > 0;
        cursor.close();
        close();
        return found;
    }

    /** Stores the rows in the order given; a row whose id is already stored is replaced in place. */
    public void saveRows(String table, ArrayList<HashMap<String, String>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // seq records the order rows were stored in, and paging follows it. row_id UNIQUE keeps
        // one row per id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quoted(table)
                + " (seq INTEGER PRIMARY KEY AUTOINCREMENT, row_id TEXT UNIQUE, json TEXT)");
        for (HashMap<String, String> row : rows) {
            String json = new JSONObject(row).toString();
            ContentValues values = new ContentValues();
            values.put("json", json);
            String id = rowId(row, json);
            // Updating first keeps a known row's seq, so a refreshed row holds its place in the
            // paging order. Deleting and re-inserting would move it to the end.
            if (db.update(quoted(table), values, "row_id=?", new String[]{id}) == 0) {
                values.put("row_id", id);
                db.insert(quoted(table), null, values);
            }
        }
    }

    private static String rowId(HashMap<String, String> row, String json) {
        String idKey = null;
        for (String key : row.keySet())
            if ((key.equals("id") || key.endsWith("_id")) && (idKey == null || key.length() < idKey.length()))
                idKey = key;
        // Without an id key, identical rows are stored once, and a row with any field changed
        // counts as a new row.
        return idKey == null ? json : row.get(idKey);
    }

    /**
     * The cached rows as the portal would answer: {"success":…,"error":"","data":[rows]}. With an
     * "id" in params only that row; with "lastid" a page of the rows stored after that one (the
     * first page when it is empty); otherwise every row.
     */
    public String loadCached(String table, HashMap<String, String> params) {
        String sql = "SELECT json FROM " + quoted(table);
        String[] args = null;
        String id = params.get("id");
        String lastId = params.get("lastid");
        // An empty id counts as absent and falls through to the paging or full-list branches.
        if (id != null && !id.equals("")) {
            sql += " WHERE row_id=?";
            args = new String[]{id};
        } else if (lastId != null) {
            if (!lastId.equals("")) {
                // If lastid is not stored, the subquery yields NULL and seq > NULL matches
                // nothing, so the page is empty.
                sql += " WHERE seq > (SELECT seq FROM " + quoted(table) + " WHERE row_id=?)";
                args = new String[]{lastId};
            }
            // When lastid is empty there is no WHERE clause, so this gives the first PAGE_SIZE
            // rows in stored order.
            sql += " ORDER BY seq LIMIT " + PAGE_SIZE;
        } else {
            sql += " ORDER BY seq";
        }
        JSONArray data = new JSONArray();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext())
                data.put(new JSONObject(cursor.getString(0)));
        } catch (Exception e) {
            data = new JSONArray();
        }
        cursor.close();
        close();
        Map<String, Object> reply = new HashMap<String, Object>();
        // success carries the row count as text, e.g. "10" for a full page and "0" for none.
        reply.put("success", String.valueOf(data.length()));
        reply.put("error", "");
        reply.put("data", data);
        return new JSONObject(reply).toString();
    }
}
