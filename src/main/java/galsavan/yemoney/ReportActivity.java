/*
 * Shows account reports for the signed-in client and, for managers, for a chosen sub-client. Three
 * requests go through ServerRequestTask with this activity as listener: getreport fills the two
 * sum labels, reportdetail lists dated movements between two chosen dates, and getmeclients fills
 * a search popup used to pick a sub-client. onResponse routes each reply by its tag.
 * selectedClientId is the shared state: it is set from the popup or the launch extras, cleared
 * when the client field is emptied, and sent as "childid" with both report requests.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.LocalDatabase;
import galsavan.yemoney.request.ResponseListener;
import galsavan.yemoney.request.ServerRequestTask;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements ResponseListener {
    public TextView clientSumView;
    public TextView mustSumView;
    /**
     * detailLayout and endLayout are the two panels switched by detailReport and endReport.
     * reportDetailLayout holds the rows built by showDetailRows.
     */
    private LinearLayout detailLayout,endLayout,reportDetailLayout;
    private Button detailButton,endButton;
    private PopupWindow popupWindow;
    private View popupView;
    private EditText clientField,searchField;
    private LinearLayout managerLayout,popupListLayout;
    /**
     * Both are overwritten by each reply in onResponse. errorMessage decides whether errorView and
     * a toast are shown.
     */
    public String errorMessage = "",successMessage="";
    private TextView dateFromView,dateToView;
    private LocalDatabase database;
    public TextView loaderView,errorView,absoluteSumView;
    private String reportMode = "0";
    /**
     * The extra params of the last reply. showDetailRows saves rows locally only when the first
     * one is "0".
     */
    private String[] lastArgs;
    /**
     * Resource names looked up through AppHelper.getStringResourceByName and drawn with iconFont.
     */
    private String chevronUpIcon="fa_chevron_up",chevronDownIcon="fa_chevron_down";
    private Typeface iconFont;
    /**
     * Empty means no sub-client has been chosen. It is sent as "childid" by loadReport and
     * requestReportDetail.
     */
    private String selectedClientId = "";

    /**
     * Adds one movement row: the statement on the right, a signed amount on the left, and an icon
     * for the direction. Up rows always get a "+" prefix. Down rows get "-" unless the value
     * already contains one, so "50" becomes "-50" and "-50" stays as it is. The icon and the
     * amount share one color for up and another for down.
     */
    private void addDetailRow(String rightValue, String leftValue, String icon) {
        View dview = getLayoutInflater().inflate(R.layout.item_report_detail, null);
        TextView txtright = dview.findViewById(R.id.txtrightreport);
        TextView txtleft = dview.findViewById(R.id.txtleftreport);
        TextView txtsing = dview.findViewById(R.id.txtsing);
        txtright.setText(rightValue);
        if(icon.equals(chevronUpIcon)){
            leftValue = "+"+leftValue;
        }else{
            if(!leftValue.contains("-"))
                leftValue = "-"+leftValue;
        }
        txtleft.setText(leftValue);
        txtsing.setText(AppHelper.getStringResourceByName(ReportActivity.this,icon));
        String color;
        if(icon.equals(chevronUpIcon)) {
            txtsing.setTextColor(Color.parseColor("#4f69f5"));
            color="#4f69f5";
        }else {
            txtsing.setTextColor(Color.parseColor("#f9430b"));
            color="#f9430b";
        }
        txtleft.setTextColor(Color.parseColor(color));
        txtsing.setTextSize(12);
        txtsing.setTypeface(iconFont);
        reportDetailLayout.addView(dview);
    }

    /**
     * Renders rows grouped by date. A null or empty list only shows a toast and leaves the earlier
     * rows in place. When the last reply's first param is "0", the rows are also written to the
     * local report table before drawing. A header is added each time the trimmed date differs from
     * the previous row's, so rows must arrive sorted for each date to appear once. For example,
     * dates A, A, B, A give headers A, B, A.
     */
    private void showDetailRows(ArrayList<HashMap<String, String>> detailArray) {
        if ((detailArray != null) && (detailArray.size() > 0)) {
            reportDetailLayout.removeAllViews();
            if (lastArgs != null) {
                if (lastArgs[0].equals("0")) {
                    database.saveRows(database.reportTable, detailArray);
                    database.close();
                }
            }
            String rdate = "";
            for (int i = 0; i < detailArray.size(); i++) {
                HashMap<String, String> detailItem = detailArray.get(i);
                String statement = detailItem.get("payan");
                String dt = detailItem.get("date");
                String balance = detailItem.get("balance");
                String toto = detailItem.get("toto");
                // Trimming stops trailing spaces from splitting one date into two headers.
                dt=dt.trim();
                if (!dt.equals(rdate)) {
                    rdate = dt;
                    addDateHeader(rdate);
                }
                // A toto of "1" gives the up icon and a plus sign; any other value gives the down
                // icon and a minus sign.
                String iconType=toto.equals("1")?chevronUpIcon:chevronDownIcon;
                addDetailRow(statement, balance,iconType);
            }
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    private void addDateHeader(String rdate) {
        TextView txtdate = new TextView(ReportActivity.this);
        txtdate.setText(rdate);
        txtdate.setBackgroundResource(R.drawable.txtlines);
        txtdate.setPadding(10, 25, 10, 25);
        reportDetailLayout.addView(txtdate);
    }

    /**
     * Marks full mode, then requests the detail list for the dates currently shown.
     */
    public void showFullReport(){
        reportMode = "1";
        requestReportDetail();
    }

    /**
     * Sends a search as the user types. Each keystroke sends a new request, and each reply's
     * results replace the earlier ones in the popup list.
     */
    public void searchClients(String txtsearch){
        HashMap<String, String> fields=new HashMap<>();
        fields.put("txtsearch", txtsearch);
        String[] pair= AppHelper.pairOf("android/getMeClients", "POST");
        ServerRequestTask req = new ServerRequestTask(ReportActivity.this, fields, null, null,"getmeclients");
        req.resultListener = ReportActivity.this;
        req.execute(pair);
    }

    @Override
    public void onResponse(String output, String tag,String... param) {
        // Stored before parsing so that showDetailRows sees the params of this reply.
        lastArgs = param;
        try {
            JSONObject jobj = new JSONObject(output);
            successMessage = jobj.getString("success");
            errorMessage = jobj.getString("error");
            if ((!successMessage.equals("")) && (errorMessage.equals(""))) {
                if (tag.equals("getreport")) {
                    JSONObject result = jobj.getJSONObject("data");
                    String summust = result.getString("summust");
                    String sumpaids = result.getString("sumpaids");
                    mustSumView.setText(Html.fromHtml(summust));
                    clientSumView.setText(Html.fromHtml(sumpaids));
                }
                if (tag.equals("reportdetail")) {
                    // The whole reply object is passed to AppHelper.jsonToList, which builds the
                    // row maps.
                    ArrayList<HashMap<String, String>> detailArray = AppHelper.jsonToList(jobj);
                    showDetailRows(detailArray);
                }
                if (tag.equals("getmeclients")) {
                    JSONArray result = jobj.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> clients = new ArrayList<LinkedHashMap<String, String>>();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jobji = result.getJSONObject(i);
                        LinkedHashMap<String, String> client = new LinkedHashMap<String, String>();
                        // Copies every key of the entry as a string, and LinkedHashMap keeps the
                        // server's key order.
                        for (Iterator<String> k = jobji.keys(); k.hasNext(); ) {
                            String key = k.next();
                            try {
                                // A key whose value cannot be read is skipped, so it does not fail
                                // the whole list.
                                client.put(key, jobji.get(key).toString());
                            }catch (JSONException ex){}
                        }
                        clients.add(client);
                    }
                    showClientList(clients);
                }
            }
        } catch (Exception ex) {
            errorMessage = "خطأ اثناء قراءة البيانات";
        }
        loaderView.setVisibility(View.GONE);
        if (!errorMessage.equals("")) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
        if (!errorMessage.equals(""))
            Toast.makeText(ReportActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the popup's result rows. Counting down from the last child stops each removal from
     * shifting indexes still to be visited; with 7 children, indexes 6 to 3 are removed and 0 to 2
     * stay. Each client then becomes a row labelled id/name_f/name, and an empty result only shows
     * a toast.
     */
    public void showClientList(ArrayList<LinkedHashMap<String, String>> clients) {
        int countViews = popupListLayout.getChildCount();
        // remove earlier results, keeping the first three children
        for(int i = countViews - 1; i >= 0; i--){
            View child = popupListLayout.getChildAt(i);
            if(i > 2){
                popupListLayout.removeView(child);
            }
        }
        if ((clients != null) && (clients.size() > 0)) {
            for (int i = 0; i < clients.size(); i++) {
                TextView tview = new TextView(ReportActivity.this);
                String label = clients.get(i).get("client_id") + "/" + clients.get(i).get("name_f") + "/" + clients.get(i).get("name");
                tview.setText(label);
                tview.setBackgroundResource(R.drawable.border_bootom_blue);
                tview.setPadding(10, 25, 10, 25);
                final String clientId = clients.get(i).get("client_id");
                tview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting clientField to the non-empty label does not trip the clearing
                        // watcher from onCreate, so the id stored just before it stays.
                        selectedClientId = clientId;
                        clientField.setText(label);
                        popupWindow.dismiss();
                    }
                });
                popupListLayout.addView(tview);
            }
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the two sums for the signed-in client, with the chosen sub-client as "childid"
     * (empty when none). The reply arrives under "getreport".
     */
    public void loadReport(){
        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("client_id", AppHelper.getClientData(this).get("client_id"));
        fields.put("childid", selectedClientId);
        String[] pair= AppHelper.pairOf("android/getReport", "POST");
        ServerRequestTask req = new ServerRequestTask(ReportActivity.this, fields, null, null, "getreport");
        req.resultListener = ReportActivity.this;
        req.execute(pair);
    }

    /**
     * Builds a full-screen, focusable popup over the content view. It replaces popupView,
     * popupListLayout and popupWindow, which showClientList and the row clicks then use. The close
     * button only dismisses it.
     */
    public void showClientPopup(String title) {
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        popupListLayout = popupView.findViewById(R.id.linlist);
        TextView txttitle = popupView.findViewById(R.id.lintitle);
        txttitle.setText(title);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button btnclose = popupView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Both date labels must be non-empty; otherwise an alert is shown and nothing is sent. The
     * isreport and isserver fields are fixed at "1". Unlike loadReport, this method does not show
     * the loader, though onResponse hides it.
     */
    public void requestReportDetail() {
        HashMap<String, String> fields = new HashMap<String, String>();
        String datefrom = dateFromView.getText().toString();
        String dateto = dateToView.getText().toString();
        if(datefrom.equals("") || dateto.equals("")){
            AppHelper.showAlert(ReportActivity.this,"","من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }
        errorView.setVisibility(View.GONE);
        fields.put("client_id", AppHelper.getClientData(this).get("client_id"));
        fields.put("datefrom", datefrom);
        fields.put("dateto", dateto);
        fields.put("isreport", "1");
        fields.put("isserver", "1");
        fields.put("childid",selectedClientId);
        String[] pair= AppHelper.pairOf( "android/getReportDetail", "POST");
        ServerRequestTask req = new ServerRequestTask(ReportActivity.this, fields, null, null, "reportdetail");
        req.resultListener = ReportActivity.this;
        req.execute(pair);
    }

    /**
     * Shows the detail panel and disables its own button while enabling the other; endReport does
     * the reverse.
     */
    public void detailReport(View view) {
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        endButton.setEnabled(true);
        detailButton.setEnabled(false);
        detailButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        endButton.setBackgroundColor(ContextCompat.getColor(ReportActivity.this, R.color.colorBackMain));
    }

    public void endReport(View view) {
        endLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
        endButton.setEnabled(false);
        detailButton.setEnabled(true);
        endButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        detailButton.setBackgroundColor(ContextCompat.getColor(ReportActivity.this, R.color.colorBackMain));
    }

    public void getReport(View view) {
        loadReport();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        database = new LocalDatabase(this);
        AppHelper.setupToolbar(this, "التقارير", "");
        managerLayout = findViewById(R.id.linmngr);
        clientSumView = findViewById(R.id.lblsumforclient);
        mustSumView = findViewById(R.id.lblsummustclient);
        loaderView = findViewById(R.id.loadergifreport);
        errorView = findViewById(R.id.txterrorreport);
        absoluteSumView = findViewById(R.id.lblsumabs);
        detailLayout = findViewById(R.id.lindetail);
        endLayout = findViewById(R.id.linend);
        detailButton = findViewById(R.id.btndetail);
        endButton = findViewById(R.id.btnend);
        dateFromView = findViewById(R.id.datefrom);
        dateToView = findViewById(R.id.dateto);

        // Default range: the to date uses offset 0 and the from date offset -3. Both use
        // yyyy-MM-dd, the same form that selectDate writes.
        String dateto = AppHelper.formatDateOffset("yyyy-MM-dd", 0);
        String datefrom = AppHelper.formatDateOffset("yyyy-MM-dd", -3);
        dateToView.setText(dateto);
        dateFromView.setText(datefrom);

        // Icon font used by addDetailRow to draw the direction glyphs.
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        reportDetailLayout = findViewById(R.id.linrptdetail);
        clientField = findViewById(R.id.fieldclnts);
        HashMap<String, String> clientData = AppHelper.getClientData(ReportActivity.this);
        // Only managers see the sub-client picker. clientData must contain "ismngr", or this line
        // throws.
        if(clientData.get("ismngr").equals("1")){
            managerLayout.setVisibility(View.VISIBLE);
        }

        clientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field clears the chosen sub-client, so later requests send an empty
                // childid.
                String ntext = clientField.getText().toString();
                if(ntext.equals(""))
                    selectedClientId="";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts on the detail panel.
        detailReport(null);
        // A launch with a non-empty "childid" extra preselects that sub-client, shows its name,
        // and requests the detail list at once for the default dates.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String childid = extras.getString("childid");
            String childname = extras.getString("childname");
            if (childid != null && !childid.equals("")) {
                selectedClientId = childid;
                clientField.setText(childname);
                requestReportDetail();
            }
        }
    }

    public void report(View v) {
        requestReportDetail();
    }

    /**
     * Opens a date picker that starts at today and writes the choice into the tapped view as
     * yyyy-MM-dd. The picker's month is zero-based, so one is added, and both month and day are
     * zero-padded. Picking day 5 of the third month gives monthOfYear 2, mi 3, and the text
     * year-03-05.
     */
    public void selectDate(View v) {
        final TextView target = (TextView) v;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // date picker dialog
        DatePickerDialog picker = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        int mi=monthOfYear+1;
                        String month = mi+"";
                        if (mi<10)
                            month = "0"+mi;
                        mi=dayOfMonth;
                        String md = mi+"";
                        if (mi<10)
                            md = "0"+mi;
                        target.setText(year + "-" + month + "-" + md);
                    }
                }, year, month, day);
        picker.show();
    }

    /**
     * Opens the popup and adds a search field as its fourth child, after the three views that
     * showClientList keeps. It then sends an empty search at once to fill the list.
     */
    public void showClnts(View view) {
        showClientPopup("النقاط والفروع");
        searchField = new EditText(ReportActivity.this);
        searchField.setPadding(50,50,50,50);
        searchField.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        popupListLayout.addView(searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ntext = searchField.getText().toString();
                searchClients(ntext);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchClients("");
    }
}
