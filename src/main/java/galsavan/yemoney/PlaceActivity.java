/*
 * Fetches a list of places from the server and lets the user pick one as the current customer.
 * onCreate binds the views and calls loadPlaces, which posts the API key under the tag "getplaces"
 * with this activity as the result listener. onResponse then parses the reply and builds one
 * clickable row per entry. Tapping a row saves that entry's fields through
 * AppHelper.saveCustomerPrefs and opens MainActivity. Tapping the error text runs loadPlaces
 * again, so a failed load can be retried.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.ResponseListener;
import galsavan.yemoney.request.ServerRequestTask;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Both are bound in onCreate. errorview shows failures and also works as the retry button;
     * loadingview is visible while a request is pending.
     */
    public TextView errorview,loadingview;
    public LinearLayout placesLayout;

    /**
     * Hides any earlier error and shows the loader before sending, so onResponse must hide the
     * loader again on every path. The tag "getplaces" is what onResponse checks to route the
     * reply.
     */
    public void loadPlaces(){
        errorview.setVisibility(View.GONE);
        loadingview.setVisibility(View.VISIBLE);
        HashMap<String, String> fields=new HashMap<>();
        fields.put("key", AppHelper.apiKey);
        String[] pair= AppHelper.pairOf("android/getPlaces", "POST");
        ServerRequestTask req = new ServerRequestTask(this, fields, null, null, "getplaces");
        req.resultListener = this;
        req.execute(pair);
    }

    @Override
    public void onResponse(String output, String tag, String... param) {
        String error = "";
        // Connectivity is checked only after the reply arrives. Without a network the body is not
        // parsed at all, and a fixed message goes to errorview.
        if (AppHelper.isNetworkAvailable(PlaceActivity.this)) {
            try {
                JSONObject jobj = new JSONObject(output);
                String success = jobj.getString("success");
                error = jobj.getString("error");
                // A reply counts as good only when "success" is non-empty and "error" is empty.
                // Any other reply leaves the list untouched, and a non-empty error is shown below.
                // A missing key throws and lands in the catch.
                if ((!success.equals("")) && (error.equals(""))) {
                    if (tag.equals("getplaces")) {
                        JSONArray result = jobj.getJSONArray("data");
                        // Clearing first makes a retry replace the old rows instead of adding to
                        // them.
                        placesLayout.removeAllViews();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jobji = result.getJSONObject(i);
                            String client_id = jobji.getString("customer_id");
                            String name_f = jobji.getString("customer_name");
                            String name = jobji.getString("customer_ename");
                            String address = jobji.getString("customer_address");
                            String tel = jobji.getString("customer_tel");
                            String admin_note = jobji.getString("customer_note");
                            String customer_info = jobji.getString("customer_info");
                            String customer_terms = jobji.getString("customer_terms");
                            String customer_bank = jobji.getString("customer_bank");
                            TextView tview = new TextView(PlaceActivity.this);
                            tview.setText(name_f+" / "+address);
                            tview.setPadding(6,16,6,16);
                            tview.setTextColor(Color.parseColor("#FF3594DC"));
                            tview.setBackgroundResource(R.drawable.bordershape);
                            tview.setTextSize(18);
                            // The customer id is carried on the view's tag and read back in the
                            // click handler.
                            tview.setTag(client_id);
                            // Combined label: for example name_f "A", address "B", name "C" and
                            // tel "1" give "A B C 1". It is saved with the prefs and shown in the
                            // toast.
                            final String label=name_f +" "+ address+" "+name+" "+ tel;
                            tview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                    String client_id = v.getTag().toString();
                                    AppHelper.saveCustomerPrefs(PlaceActivity.this, client_id,label, name_f, tel,
                                            address, admin_note, name, customer_info, customer_terms, customer_bank);
                                    Toast.makeText(PlaceActivity.this, "تم تحديث الاتصال:" + label, Toast.LENGTH_SHORT).show();

                                    // Opens MainActivity once the selection has been saved.
                                    Intent i = new Intent();
                                    i.setClass(PlaceActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            placesLayout.addView(tview);

                        }
                    }
                }
            } catch (Exception ex) {
                // Any parse failure, including a missing field in one entry, replaces the server
                // error with a fixed message. Rows added before the failing entry stay on screen.
                error = "خطأ اثناء قراءة البيانات";
            }
        } else {
            error = "خطأ: يجب الاتصال بالانترنت";
        }

        // An empty error means success, so errorview stays hidden; the loader is hidden in both
        // cases.
        if (!error.equals("")) {
            errorview.setText(error);
            errorview.setVisibility(View.VISIBLE);
        }
        loadingview.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance to
        // the top and drops activities above it, and adds the "isclose" extra.
        Intent i=new Intent();
        i.setClass(PlaceActivity.this,MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("isclose","okis");
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        setTitle(getString(R.string.app_name));

        // If a view lookup or the first request throws, the exception text is shown in an alert
        // instead of ending the activity.
        try {
            placesLayout = findViewById(R.id.linplaces);
            errorview = findViewById(R.id.txterrorplace);
            loadingview = findViewById(R.id.lblloadplaces);
            errorview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlaces();
                }
            });

            loadPlaces();
        }catch (Exception ex) {
            AppHelper.showAlert(PlaceActivity.this, "خطأ تقني!",
                    "الرجاء عرض الرسالة التالية للمدير الفني والتقني." + " الخطأ:" + ex);
        }
    }
}
