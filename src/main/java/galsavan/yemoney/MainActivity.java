/*
 * The screen leaves early when it was reopened only to close or when no client is saved; otherwise
 * it binds its views to static fields and sends three requests in turn: the operation types, the
 * ads and the first page of operations. The views are static so that the static showOperations and
 * appendOperations can reach them, which means they must be assigned before any reply arrives. The
 * types reply comes back through onResponse and becomes one button per type. The list's paging
 * state lives in the static lastId and opsCache, which reloadOperations and pull-to-refresh reset.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.ResponseListener;
import galsavan.yemoney.request.ScrollListener;
import galsavan.yemoney.request.ServerRequestTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen: the operation types offered by the portal, the client's operations (filled by
 * ServerRequestTask's "load"/"loadmore" handler), the ads ticker and a way to every screen.
 */
public class MainActivity extends AppCompatActivity implements ResponseListener {

    /**
     * These point at the views of the most recently created MainActivity, since onCreate reassigns
     * them each time.
     */
    public static ListView operationsList;
    public static SwipeRefreshLayout swipeRefresh;
    public static TextView loaderView, loadMoreView, errorLabel, adsTicker;
    /**
     * lastId is the paging cursor: empty means the next page replaces the list. opsCache is empty
     * until a page was shown; while empty the list is asked from the portal (isserver "1").
     */
    public static String lastId = "", opsCache = "";
    /**
     * The same list object the adapter was built on, so appendOperations can add to it in place
     * and only notify the adapter.
     */
    public static ArrayList<HashMap<String, String>> operationsItems;
    /**
     * Rebuilt from scratch on every getopsmain reply.
     */
    public LinearLayout opsTypesLayout;

    /** One row per operation, shared by this screen and OpsActivity. */
    public static SimpleAdapter operationsAdapter(Context c, ArrayList<HashMap<String, String>> items) {
        // Keys and view ids pair up by position; a row without one of the keys shows that view
        // empty.
        return new SimpleAdapter(c, items, R.layout.item_operation,
                new String[]{"operation_name", "opitem_tel", "opitem_price", "opitem_date_posted"},
                new int[]{R.id.txtopname, R.id.txtoptel, R.id.txtopprice, R.id.txtopdate});
    }

    /** Opens the operation of a row in OperationActivity for editing. */
    public static void openOperation(Context c, HashMap<String, String> row) {
        // Unlike the type buttons built in onResponse, this intent also carries opitem_id, so
        // OperationActivity gets the existing item and not just its type.
        Intent i = new Intent();
        i.setClass(c, OperationActivity.class);
        i.putExtra("op_name", row.get("operation_name"));
        i.putExtra("op_id", row.get("opitem_operation_id"));
        i.putExtra("op_fields", row.get("operation_fields"));
        i.putExtra("opitem_id", row.get("opitem_id"));
        c.startActivity(i);
    }

    /**
     * Setting opsCache to "1" makes later loadOperations calls send isserver "0", until a
     * pull-to-refresh clears it again.
     */
    public static void showOperations(Context ctx, ArrayList<HashMap<String, String>> items) {
        operationsItems = items;
        operationsList.setAdapter(operationsAdapter(ctx, items));
        loaderView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        opsCache = "1";
    }

    /**
     * When no adapter exists yet, for example because a "loadmore" page arrives before any list
     * was shown, the page becomes the whole list instead.
     */
    public static void appendOperations(Context ctx, ArrayList<HashMap<String, String>> items) {
        loadMoreView.setVisibility(View.GONE);
        if (operationsList.getAdapter() == null) {
            showOperations(ctx, items);
            return;
        }
        // Relies on operationsItems being the list the current adapter was built on, which
        // showOperations guarantees.
        operationsItems.addAll(items);
        ((SimpleAdapter) operationsList.getAdapter()).notifyDataSetChanged();
    }

    /** Shows the ad once: the "adid"+id app value marks it as seen. */
    public static void showAdDialog(Context ctx, String ad, String ad_id) {
        // The mark is saved before the dialog appears, so the ad counts as seen even if the dialog
        // is dismissed at once.
        AppHelper.saveAppValue(ctx, "adid" + ad_id, "1");
        new AlertDialog.Builder(ctx).setTitle("اعلان").setMessage(ad).setPositiveButton("موافق", null).show();
    }

    public static void showExpiredVersion(Context ctx) {
        new AlertDialog.Builder(ctx).setTitle("تحديث التطبيق")
                .setMessage("انتهت صلاحية هذه النسخة من التطبيق، الرجاء تحديث التطبيق الى آخر نسخة.")
                .setPositiveButton("موافق", null).show();
    }

    /**
     * The params map passed in is changed: client_id is added from the saved client, or "" when
     * none is saved. This activity is the listener, so the reply reaches onResponse under the
     * action as its tag, and the method path is sent with POST.
     */
    public void sendRequest(String method, String action, HashMap<String, String> params) {
        params.put("client_id", AppHelper.getClientData(this).get("client_id"));
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, action);
        task.resultListener = this;
        task.execute(AppHelper.pairOf(method, "POST"));
    }

    /** action "load" replaces the list (lastId empty), "loadmore" appends the page after lastId. */
    public void loadOperations(String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lastid", lastId);
        params.put("isopsdata", "1");
        params.put("isserver", opsCache.equals("") ? "1" : "0");
        sendRequest("android/getData", action, params);
    }

    /** Starts the list over; a fresh ScrollListener so paging restarts with it. */
    public void reloadOperations() {
        // The cursor is cleared before the request so that the reply replaces the list rather than
        // extending it.
        lastId = "";
        // Installing a new listener replaces the old one, so its page counting starts over
        // together with the list.
        operationsList.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // No next page is asked for while the cursor is empty, which includes the time the
                // first page is still loading.
                if (!lastId.equals("")) loadOperations("loadmore");
            }
        });
        loadOperations("load");
    }

    @Override
    public void onResponse(String output, String tag, String... params) {
        // Only the operation types reply is read here; replies under any other tag return at once.
        if (!tag.equals("getopsmain")) return;
        String error = "";
        try {
            JSONObject obj = new JSONObject(output);
            error = obj.getString("error");
            // Both a non-empty success and an empty error are needed. A missing key makes
            // getString throw, which lands in the catch below.
            if (!obj.getString("success").equals("") && error.equals("")) {
                JSONArray data = obj.getJSONArray("data");
                // Clearing first keeps a repeated reply from doubling the buttons.
                opsTypesLayout.removeAllViews();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);
                    // Each button captures its own final intent, built from its row.
                    final Intent intent = new Intent();
                    intent.setClass(this, OperationActivity.class);
                    intent.putExtra("op_name", o.getString("operation_name"));
                    // Read through get().toString() so the id becomes text whatever its JSON type.
                    intent.putExtra("op_id", o.get("operation_id").toString());
                    intent.putExtra("op_fields", o.getString("operation_fields"));
                    Button b = new Button(this);
                    b.setText(o.getString("operation_name"));
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(intent);
                        }
                    });
                    opsTypesLayout.addView(b);
                }
            }
        } catch (Exception e) {
            // A parse failure partway through keeps the buttons already added and shows a generic
            // message in place of any error from the reply.
            error = "خطأ اثناء قراءة البيانات";
        }
        // The label is only ever shown here, never hidden again.
        if (!error.equals("")) {
            errorLabel.setText(error);
            errorLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other navigation buttons, this one finishes the home screen.
     */
    public void places(View v) {
        startActivity(new Intent(this, PlaceActivity.class));
        finish();
    }

    public void notes(View v) {
        startActivity(new Intent(this, NotesActivity.class));
    }

    public void reports(View v) {
        startActivity(new Intent(this, ReportActivity.class));
    }

    public void products(View v) {
        startActivity(new Intent(this, ProductsActivity.class));
    }

    public void deviceNumber(View v) {
        startActivity(new Intent(this, NumberDevice.class));
    }

    public void operations(View v) {
        startActivity(new Intent(this, OpsActivity.class));
    }

    public void logout(View v) {
        AppHelper.logout(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reached back from PlaceActivity: the app closes.
        if ("okis".equals(getIntent().getStringExtra("isclose"))) {
            finish();
            return;
        }
        // Without a client_id the login screen opens and this screen finishes, so the back key
        // does not return to it.
        if (!AppHelper.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            // Brings an existing login screen to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }
        setTitle(getString(R.string.app_name));
        adsTicker = findViewById(R.id.txtads);
        opsTypesLayout = findViewById(R.id.linopstypes);
        errorLabel = findViewById(R.id.txterrormain);
        loaderView = findViewById(R.id.txtloadmain);
        loadMoreView = findViewById(R.id.txtloadmoremain);
        swipeRefresh = findViewById(R.id.swipemain);
        operationsList = findViewById(R.id.listoperations);
        operationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's map is opened for editing.
                openOperation(MainActivity.this, (HashMap<String, String>) parent.getItemAtPosition(position));
            }
        });
        // A pull-to-refresh asks the portal, not the local cache.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing opsCache makes the reload send isserver "1".
                opsCache = "";
                reloadOperations();
            }
        });
        // The views above must be bound before these calls, because the replies update the static
        // views.
        sendRequest("android/getOpsMain", "getopsmain", new HashMap<String, String>());
        sendRequest("android/getAds", "getads", new HashMap<String, String>());
        reloadOperations();
    }
}
