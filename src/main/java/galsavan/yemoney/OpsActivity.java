/*
 * Lists the client's operations a page at a time: loadOps posts android/getData with the cursor in
 * lastId, and onResponse either builds a fresh adapter or extends the current one, then moves the
 * cursor to the last row's opitem_id. The scroll listener asks for the next page while the cursor
 * is not empty. A long press sends a delete request carrying the row's list position. The static
 * removeItem takes such a position and drops that row from the static list and adapter. onCreate
 * resets these statics because they outlive the activity, and isActive is true only between
 * onResume and onPause.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.ResponseListener;
import galsavan.yemoney.request.ScrollListener;
import galsavan.yemoney.request.ServerRequestTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The client's operations, page by page, drawn like MainActivity's list. Opened after a submit
 * with the extra isserver "1" so the first page comes from the portal.
 */
public class OpsActivity extends AppCompatActivity implements ResponseListener {

    public static boolean isActive;
    /** Paging cursor sent as "lastid"; empty means the next page replaces the list. */
    public static String lastId = "";
    /**
     * Static and shared with removeItem; reset in onCreate.
     */
    public static ArrayList<HashMap<String, String>> opsItems;
    public static SimpleAdapter opsAdapter;
    public ListView opsList;
    public TextView loaderView, errorView;
    /**
     * Sent with the next request only: loadOps sets it back to "0" right after reading it.
     */
    private String isServer = "0";

    /** action "getops" for the first page, "getopsmore" for the page after lastId. */
    public void loadOps(String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        params.put("lastid", lastId);
        params.put("isopsdata", "1");
        params.put("isserver", isServer);
        // For example, when opened with isserver "1", the first getops sends "1" and every
        // getopsmore after it sends "0".
        isServer = "0";
        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, action);
        task.resultListener = this;
        task.execute(AppHelper.pairOf("android/getData", "POST"));
    }

    @Override
    public void onResponse(String output, String tag, String... params) {
        String error = "";
        try {
            JSONObject obj = new JSONObject(output);
            error = obj.getString("error");
            // The tag check sits inside the condition, so a reply under another tag loads nothing
            // but can still show its error below.
            if (!obj.getString("success").equals("") && error.equals("")
                    && (tag.equals("getops") || tag.equals("getopsmore"))) {
                ArrayList<HashMap<String, String>> items = AppHelper.jsonToList(obj);
                // A new list is built when the cursor is empty (the first page) or no adapter
                // exists yet; otherwise the page is appended to the list the adapter already
                // holds.
                if (lastId.equals("") || opsAdapter == null) {
                    opsItems = items;
                    opsAdapter = MainActivity.operationsAdapter(this, items);
                    opsList.setAdapter(opsAdapter);
                } else {
                    opsItems.addAll(items);
                    opsAdapter.notifyDataSetChanged();
                }
                // An empty page leaves the cursor empty, which stops paging.
                lastId = items.size() > 0 ? items.get(items.size() - 1).get("opitem_id") : "";
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }
        // The loader is hidden after every reply, whether it succeeded or failed.
        loaderView.setVisibility(View.GONE);
    }

    /** Removes the row at position (a number as text) from the shown list. */
    public static void removeItem(Context ctx, String position) {
        // A position that is not a number or is out of range, or a list that was never loaded,
        // throws; the exception is swallowed and the list stays as it is.
        try {
            opsItems.remove(Integer.parseInt(position));
            opsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);
        setTitle("العمليات");
        Bundle extras = getIntent().getExtras();
        // Only an explicit isserver extra forces the first page from the portal.
        if (extras != null && extras.containsKey("isserver")) isServer = extras.getString("isserver");
        // Because these statics outlive the activity, they are cleared here; otherwise a new
        // screen would append to the previous screen's list.
        lastId = "";
        opsAdapter = null;
        opsList = findViewById(R.id.listops);
        loaderView = findViewById(R.id.txtloadops);
        errorView = findViewById(R.id.txterrorops);
        opsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.openOperation(OpsActivity.this, (HashMap<String, String>) parent.getItemAtPosition(position));
            }
        });
        // A long press asks to confirm, then asks the portal to delete the row's operation.
        opsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final HashMap<String, String> row = (HashMap<String, String>) parent.getItemAtPosition(position);
                String message = "سيتم حذف العملية رقم:" + row.get("opitem_id") + "\nهل توافق؟";
                new AlertDialog.Builder(OpsActivity.this).setTitle(row.get("operation_name")).setMessage(message).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("opitem_id", row.get("opitem_id"));
                        // The list position travels as text, the form removeItem parses.
                        params.put("position_del", String.valueOf(position));
                        new ServerRequestTask(OpsActivity.this, params, null, null, "deleteitem").execute(AppHelper.pairOf("android/deleteItem", "POST"));
                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                return true;
            }
        });
        opsList.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Paging stops once an empty page has left the cursor empty.
                if (!lastId.equals("")) loadOps("getopsmore");
            }
        });
        loadOps("getops");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }
}
