/*
 * Runs one background request for an Android screen and delivers the reply to that screen.
 * onPreExecute shows loaders and disables controls according to the action string and the calling
 * activity's class name. doInBackground calls loadData, which chooses between the local cache and
 * requestFromServer. onPostExecute passes the string to handleResult, which routes it by action
 * and activity name either to resultListener or to static views and helpers of other activities.
 * The fields responseText, errorText, successText, fromLocal and deletedPosition carry state from
 * the background step to the result step, so each instance serves a single execution.
 */
package galsavan.yemoney.request;

import galsavan.yemoney.AlarmReceiver;
import galsavan.yemoney.ChatActivity;
import galsavan.yemoney.DetailActivity;
import galsavan.yemoney.EditProfile;
import galsavan.yemoney.LoginActivity;
import galsavan.yemoney.MainActivity;
import galsavan.yemoney.OperationActivity;
import galsavan.yemoney.OpsActivity;
import galsavan.yemoney.registerActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: the first execute argument is the server method name, and the result is always a
 * String that is cast back in onPostExecute.
 */
public class ServerRequestTask extends AsyncTask{


    private Context context;
    private String tag="";
    /**
     * Holds the latest reply text, whether it came from the server, from the cache, or from the
     * fallback built after a failed request.
     */
    private String responseText = "";
    /**
     * A non-empty value marks failure. It is set in the background step (offline with no cache,
     * failed request) or during parsing. It is checked before any JSON parsing, so a background
     * error skips parsing and goes straight to the error display.
     */
    private String errorText = "";
    /**
     * Filled from the reply's "success" field. A reply counts as successful only when this is
     * non-empty and "error" is empty.
     */
    private String successText = "";
    /**
     * The caller's own map, and requestFromServer adds fields to it. Control keys read here:
     * "baseUrl" selects the GET lookup, "isserver"="1" forces the server, "section" extends the
     * cache table name, "isopsdata" selects the ops table, and "id" triggers the single-row cache
     * check.
     */
    private HashMap<String, String> params;
    private File[] uploadFiles = null;
    /**
     * Optional. When null, showLoading and hideLoading do nothing.
     */
    private Button progressButton = null;
    private ProgressBar progressBar;
    /**
     * Drives everything: the cache table name, which loaders are toggled, and which branch of
     * handleResult handles the reply.
     */
    private String action = "";
    /**
     * Must be set before execution for every action or activity that handleResult routes to
     * onResponse. Otherwise the call is made on null.
     */
    public ResponseListener resultListener = null;
    public ResponseDecoder decoder;
    /**
     * Captured from params "position_del" in requestFromServer for deleteitem from OpsActivity.
     * Read later in handleResult to remove that row.
     */
    public String deletedPosition="";
    /**
     * Public and set from outside. handleResult reports "nointernet" to the listener for message
     * loads when it equals that value.
     */
    public String networkState="";
    public LocalDatabase localStore;
    /**
     * True only when loadData answered from the cache. It becomes extra "1" in handleResult, which
     * skips decryption and stops cached rows from being saved again.
     */
    private boolean fromLocal=false;

    /**
     * imageFile may be null or empty, in which case no files are attached. Each task creates its
     * own decoder and LocalDatabase.
     */
    public ServerRequestTask(Context context, HashMap<String, String> params, File[] imageFile, Button progressButton, String action){
        this.context = context;
        this.params = params;
        this.uploadFiles = imageFile;
        this.progressButton = progressButton;
        this.action = action;
        decoder = new ResponseDecoder();
        this.localStore = new LocalDatabase(this.context);

    }

    /**
     * Index 0 is the button text while the request runs, and index 1 restores the label
     * afterwards. The checks run in order and a later match overrides an earlier one, so
     * "updatepass" sent from registerActivity gets the updatepass pair. When nothing matches, both
     * entries stay null.
     */
    private String[] getProgressMessages(){
        String[] messages = new String[2];
        if(this.context.getClass().getSimpleName().equals("registerActivity")){
            if(AppHelper.isLoggedIn(this.context)){
                messages[0] = "جاري التحديث... ";
                messages[1] = "تحديث";
            }
            else{
                messages[0] = "جاري التسجيل... ";
                messages[1] = "تسجيل";
            }
        }
        if(this.context.getClass().getSimpleName().equals("LoginActivity")){
            messages[0] = "جاري الدخول...";
            messages[1] = "دخول";
        }
        if(action.equals("addeditop")){
            messages[0] = "جاري التقديم";
            messages[1] = "تقديم";
        }

        if(action.equals("updatepass")){
            messages[0] = "جاري التحديث";
            messages[1] = "تحديث";
        }
        return messages;
    }
    /**
     * All routing compares this simple class name with string literals, so renaming an activity
     * class silently changes where its results go.
     */
    private String getActivityName(){
        return this.context.getClass().getSimpleName();
    }

    // MD5 over the digit-substituted timestamp, the client token, the raw timestamp and the session
    private String computeToken(String timeStamp){
        String token_pass = AppHelper.getClientData(this.context).get("token");
        String session_id = AppHelper.getClientData(this.context).get("session");
        // The three replacements run in this order, and the inserted letters contain no digits, so
        // a later step never rewrites an earlier one. Example: "164" becomes "AASSLV", and the
        // hash input is "AASSLV" + token + "164" + session.
        String substituted = timeStamp.replace("1","AA");
        substituted = substituted.replace("6","SS");
        substituted = substituted.replace("4","LV");
        return AppHelper.md5Hex(substituted+token_pass+timeStamp+session_id);
    }
    /**
     * method[0] is the server method name. Returns the raw reply text. On any exception it sets
     * errorText and returns the decoded fallback JSON, and that errorText later makes handleResult
     * skip parsing and show the error.
     */
    private String requestFromServer(String... method){
        String methodName = method[0];
        try {
            // A "baseUrl" key in params switches to the GET lookup branch below, and its value is
            // the phone number sent as tel.
            if (!params.containsKey("baseUrl")) {
                MultipartRequest multipart = new MultipartRequest(AppHelper.baseUrl + "App/action", "UTF-8");
                // These fields are written into the caller's map and overwrite any entries with
                // the same keys. Because "stepspeed" is added here, handleResult later skips
                // decryption for every reply fetched on this path.
                params.put("customer_id","44");
                params.put("devicenumber",AppHelper.md5Hex(AppHelper.getDeviceId(context)));
                params.put("session",AppHelper.getClientData(context).get("session"));
                params.put("client_id",AppHelper.getClientData(context).get("client_id"));
                params.put("yemenmobile","2");
                params.put("key",AppHelper.apiKey);
                params.put("dta",AppHelper.getDta(context));
                params.put("app","android");
                params.put("device_number",AppHelper.getDeviceId(context));
                params.put("version_code",AppHelper.getVersionCode(context));
                params.put("stepspeed","1");
                // A single millisecond reading feeds both the token hash and the "time" field, so
                // the two always describe the same moment.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String token = computeToken(timeStamp);
                params.put("token",token);
                params.put("time",timeStamp);
                if (params.size() > 0) {
                    // Every entry is joined into one string in HashMap iteration order, not
                    // insertion order. Example: method "load" with {a=1} produces
                    // "method=load&&&a=1", followed by the added fields.
                    String text = "method="+methodName;
                    for (HashMap.Entry<String, String> entry : params.entrySet())
                        text += ("&&&" + entry.getKey() + "=" + entry.getValue());
                    multipart.addField("text", text);
                    // The position is kept only for a deletion started from OpsActivity, so the
                    // list row can be removed once the reply arrives.
                    if (action.equals("deleteitem") && getActivityName().equals("OpsActivity")) {
                        if (params.containsKey("position_del"))
                            deletedPosition = params.get("position_del");
                    }
                }

                if (uploadFiles != null && uploadFiles.length > 0) {
                    // Each file goes under the same array-style field name "uploaded_file[]", in
                    // array order.
                    for (int i = 0; i < uploadFiles.length; i++) {
                        multipart.addFile("uploaded_file[]", uploadFiles[i]);
                    }
                }
                // The parts returned by the request are concatenated with no separator to form the
                // reply text.
                Iterator<String> response = multipart.getParts().iterator();
                String totalRes = "";
                while (response.hasNext())
                    totalRes += response.next();
                responseText = totalRes;
            } else {
                // The phone-name lookup: a GET to the method's address with the number; the reply is {"Name": …}.
                responseText = new java.util.Scanner(new java.net.URL(AppHelper.baseUrl + methodName + "?tel=" + params.get("baseUrl")).openStream(), "UTF-8").useDelimiter("\\A").next();
            }

        }catch(Exception e)
        {
            // Setting errorText here is what makes handleResult skip JSON parsing and go to its
            // error display.
            errorText = "خطأ! اثناء محاولة الحصول على البيانات";
            responseText = "لخطأ! اثناء محاولة الحصول على البيانات";
            // The fallback has an empty success, the error text, and an empty data list, passed
            // through the decoder before being returned.
            return decoder.decode("{\"success\":\"\", \"error\":\""+errorText+"\", \"data\":\"[]\"}");
        }
        return responseText;
    }

    /**
     * Disables the button and swaps in the running text, so it cannot be pressed again while the
     * request is in flight. hideLoading undoes this.
     */
    private void showLoading(){
        if(progressButton!=null) {
            progressButton.setEnabled(false);
            progressButton.setText(getProgressMessages()[0]);
        }
    }

    /**
     * Re-enables the button and restores its label. handleResult calls it only for the same five
     * actions that onPreExecute passes to showLoading.
     */
    private void hideLoading(){
        if(progressButton!=null) {
            progressButton.setEnabled(true);
            progressButton.setText(getProgressMessages()[1]);
        }
    }

    // Serves cached rows when offline or when the local table already has them, otherwise asks the server
    protected String loadData(String... method) {
        try{
            // "isserver"="1" bypasses the cache entirely, before any table name is worked out.
            if(params.containsKey("isserver") && params.get("isserver")!=null && params.get("isserver").equals("1")){
                responseText = requestFromServer(method);
                return responseText;
            }

            // The cache table name is the action plus an optional section. Example: action "load"
            // with section "5" gives table "load5".
            String tableName = action;
            if(params.containsKey("section") && !params.get("section").equals("")){
                tableName+=params.get("section");
            }
            // getbalance always goes to the server, even before the network check, so offline it
            // relies on requestFromServer failing.
            if(action.equals("getbalance")){
                responseText = requestFromServer(method);
                return responseText;
            }
            // For ops data the ops table replaces the action/section name regardless of section.
            if(params.containsKey("isopsdata")){
                tableName = localStore.opsTable;
            }
            // Offline, a cached table is served as is. Otherwise errorText is set and returned as
            // the result, so handleResult shows the message without parsing.
            if(!AppHelper.isNetworkAvailable(this.context)){
                if(localStore.hasTable(tableName)){
                    responseText = localStore.loadCached(tableName, params);
                    fromLocal = true;
                    return responseText;
                }
                else{

                    errorText  = "يجب الاتصال بالانترنت";
                    return errorText;
                }
            }

            if(localStore.hasTable(tableName)){
                // The single-row check applies only to a numeric id other than "0". Example: id
                // "12" uses the cache if row 12 is stored, while "0", "" or "abc" fall through to
                // the list branch.
                if(params.containsKey("id") && !params.get("id").equals("") && !params.get("id").equals("0") && AppHelper.isDigits(params.get("id"))){
                    String id =params.get("id");
                    if(localStore.hasRow(id, tableName)){
                        responseText = localStore.loadCached(tableName, params);
                        fromLocal = true;
                    }else{
                        responseText = requestFromServer(method);
                    }
                }
                else{
                    // A cached list is used only if the table has rows and the loaded JSON has a
                    // non-empty "data" array. An empty array or unparseable cache goes to the
                    // server instead.
                    if(localStore.countRows(tableName)>0) {
                        responseText = localStore.loadCached(tableName, params);
                        try {
                            JSONObject jObject = new JSONObject(responseText);
                            if (jObject.getJSONArray("data").length() > 0) {
                                fromLocal = true;
                            } else {
                                responseText = requestFromServer(method);
                            }
                        } catch (Exception e) {
                            responseText = requestFromServer(method);
                        }
                    }else{
                        responseText = requestFromServer(method);
                    }
                }
                return responseText;
            }
            else{
                responseText = requestFromServer(method);
            }
        }
        catch(Exception e)
        {
                // Any exception during the cache lookup falls back to a server request.
                responseText = requestFromServer(method);
        }
        return responseText;
    }


    /**
     * Runs on the UI thread. It first decides on decryption, then hides progress, runs
     * notification handlers, and then routes by activity name and action. Errors set in the
     * background or while parsing all end up in the error block further down.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);

        String data = result;
        // Decryption is skipped for lookup replies, empty results, cache hits, and any params that
        // contain "stepspeed", which requestFromServer adds to every request it posts.
        if(params.containsKey("baseUrl") || result.isEmpty() || fromLocal || params.containsKey("stepspeed")){

        }else{
            data = decoder.decrypt(result);
        }
        // extra is "1" for cached data and "0" otherwise. It is passed to listeners, and the ads
        // and load branches use it to save only fresh server data.
        String extra = "0";
        if(fromLocal){
            extra = "1";
        }
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);
        if(action.equals("loaddetail"))
            DetailActivity.loaderView.setVisibility(View.GONE);
        if (action.equals("notemsg")){
            AlarmReceiver.handleNoteMessages(data,action);
        }
        if (action.equals("notisops")){
            AlarmReceiver.handleOpsNotifications(data,action);
        }
        // ReportActivity receives every result through the listener, including errors, and none of
        // the built-in parsing runs for it.
        if (getActivityName().equals("ReportActivity")){
            resultListener.onResponse(data,action,extra);
        }else {
            if (action.equals("checknotify")){
                AlarmReceiver.handleNotifyCheck(data,action);
            }
            if (action.equals("getsimnumbers")) {
                resultListener.onResponse(data, action,extra);
            }
            if (getActivityName().equals("NotesActivity")) {
                resultListener.onResponse(data, action,extra);
            }
            if (getActivityName().equals("PlaceActivity") && !action.equals("logout")) {
                resultListener.onResponse(data, action,extra);
            }
            if (getActivityName().equals("BagatActivity")) {
                resultListener.onResponse(data, action,extra);
            }

            // The listed activities get the raw data through the listener and bypass both the
            // built-in parsing and the error display. OpsActivity with deleteitem, and
            // MainActivity with actions other than getgroups or getplaces, fall through to the
            // parsing below.
            if (getActivityName().equals("PaidActivity") || getActivityName().equals("WebAccessActivity") || getActivityName().equals("GroupsActivity") || getActivityName().equals("ServiceActivity") || getActivityName().equals("AdslActivity") || getActivityName().equals("TransferActivity") || getActivityName().equals("DailyActivity") ||  getActivityName().equals("ClientsActivity") || (getActivityName().equals("OpsActivity") && !action.equals("deleteitem")) || (getActivityName().equals("MainActivity") && (action.equals("getgroups") || action.equals("getplaces"))) || getActivityName().equals("ContactsActivity")) {
                resultListener.onResponse(data, action,extra);
            } else {

                // Parsing runs only when no error was recorded earlier. OperationActivity and
                // NotesActivity are excluded; OperationActivity gets its data through the listener
                // at the end.
                if (this.errorText.equals("") && !getActivityName().equals("OperationActivity") && !getActivityName().equals("NotesActivity")) {
                    try {

                        JSONObject jObject = new JSONObject(data);
                        this.successText = jObject.getString("success");
                        this.errorText = jObject.getString("error");
                        // Success requires both a non-empty "success" and an empty "error".
                        // Anything else goes to the else branch, where errorText now holds the
                        // server's message.
                        if (!this.successText.equals("") && this.errorText.equals("")) {
                            if(action.equals("delmsg"))
                                Toast.makeText(context, successText+" ", Toast.LENGTH_LONG).show();
                            if(action.equals("getopsmain"))
                                resultListener.onResponse(data,action,extra);
                            if(action.equals("sendmsg"))
                                resultListener.onResponse(data,action,extra);
                            if(action.equals("getmsgs") || action.equals("getmoremsgs") || action.equals("getmsgst") || action.equals("getmoremsgst"))
                                resultListener.onResponse(data,action,extra);
                            if(action.equals("addeditop"))
                                OperationActivity.resultLabel.setText(successText);
                            if(action.equals("register"))
                                registerActivity.showResult(successText);
                            if(action.equals("updateregister"))
                                EditProfile.showResult(successText);
                            if(action.equals("updatepass"))
                                EditProfile.passwordResultLabel.setText(successText);
                            // Clears all stored preferences and opens the login screen.
                            // REORDER_TO_FRONT brings an existing LoginActivity forward instead of
                            // stacking a new one.
                            if(action.equals("logout")) {
                                Toast.makeText(context, successText + " ", Toast.LENGTH_LONG).show();
                                AppHelper.prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = AppHelper.prefs.edit();
                                editor.clear();
                                editor.apply();

                                Intent home = new Intent();
                                home.setClass(context, LoginActivity.class);
                                home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                context.startActivity(home);

                            }

                            // The context must be a LoginActivity because of the cast below.
                            // Optional fields default to isbagat "0" and empty session and token.
                            // The typed credentials travel to MainActivity as extras "un" and
                            // "up".
                            if(action.equals("login")) {
                                LoginActivity.showResult(successText);
                                JSONObject clientJsonData = jObject.getJSONObject("data");
                                final String client_id = String.valueOf(clientJsonData.getInt("client_id"));
                                String client_name = clientJsonData.getString("name");
                                String path_img = clientJsonData.getString("path_img");
                                String ismngr = clientJsonData.getString("ismngr");
                                String isbagat = "0";
                                String session = "";
                                String token = "";
                                if (clientJsonData.has("isbagat"))
                                    isbagat = clientJsonData.getString("isbagat");
                                if (clientJsonData.has("session"))
                                    session = clientJsonData.getString("session");
                                if (clientJsonData.has("token"))
                                    token = clientJsonData.getString("token");
                                AppHelper.saveClientPrefs(context, client_id, client_name, path_img, session, isbagat, token, ismngr);
                                Intent home = new Intent();
                                home.setClass(context, MainActivity.class);
                                LoginActivity loginAct = (LoginActivity) context;
                                home.putExtra("un", loginAct.usernameInput.getText().toString());
                                home.putExtra("up", loginAct.passwordInput.getText().toString());
                                context.startActivity(home);
                                ((Activity) context).finish();
                            }
                            // A session of "no" or empty forces logout and returns at once,
                            // skipping the rest of handleResult, including hideLoading and the
                            // listener calls.
                            if(action.equals("getsession")) {
                                String session = jObject.getString("data");
                                if(session.equals("no") || session.equals("") ){
                                    Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                    AppHelper.logout(context);
                                    return;
                                }

                            }
                            // Ad texts are joined with "@ ", so ["a","b"] becomes "a@ b@ ". Only
                            // the last ad is checked: if nothing is stored under "adid" plus its
                            // id, MainActivity shows it in a dialog; otherwise robot ads are
                            // fetched. Fresh server data is saved to the ads table, and an empty
                            // array also triggers the robot-ad fetch.
                            if(action.equals("getads")){
                                JSONArray jsonArray = jObject.getJSONArray("data");
                                String allAds = "";
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                                    String ad = jo_inside.getString("ad_text");
                                    allAds+=(ad+"@ ");
                                    if(i==jsonArray.length()-1){
                                        String ad_id = jo_inside.get("ad_id").toString();
                                        if(AppHelper.getAppValue(context,"adid"+ad_id).equals("")){
                                            if(getActivityName().equals("MainActivity"))
                                                MainActivity.showAdDialog(context, ad, ad_id);
                                        }else{
                                            AppHelper.fetchRobotAds(context);
                                        }
                                    }
                               }
                                if(getActivityName().equals("MainActivity")) {
                                    MainActivity.adsTicker.setText(allAds);
                                    MainActivity.adsTicker.setSelected(true);
                                }
                                if(extra.equals("0")) {
                                    localStore.saveRows(localStore.adsTable,AppHelper.jsonToList(jObject));
                                    localStore.close();
                                }
                                if(jsonArray.length()<=0)
                                    AppHelper.fetchRobotAds(context);
                            }
                            if (action.equals("getrad")) {
                                AppHelper.showAdDialog(context,jObject);
                            }

                            // Each place is stored in preferences. The spinner label joins name,
                            // address, English name and phone with spaces.
                            if(action.equals("getplaces")){
                                JSONArray jsonArray = jObject.getJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                                    String cust_code = jo_inside.getString("customer_id");
                                    String customer_name = jo_inside.getString("customer_name");
                                    String customer_ename = jo_inside.getString("customer_ename");
                                    String customer_address = jo_inside.getString("customer_address");
                                    String customer_tel = jo_inside.getString("customer_tel");
                                    String customer_note = jo_inside.getString("customer_note");
                                    String customer_info = jo_inside.getString("customer_info");
                                    String customer_terms = jo_inside.getString("customer_terms");
                                    String customer_bank = jo_inside.getString("customer_bank");
                                    String cust_spinner = customer_name+" "+customer_address+" "+customer_ename+" "+customer_tel;
                                    AppHelper.saveCustomerPrefs(context,cust_code,cust_spinner,customer_name,customer_tel,customer_address,customer_note,customer_ename,customer_info,customer_terms,customer_bank);
                                }
                            }


                            // Each row is flattened to a string map. The last row's opitem_id
                            // becomes MainActivity.lastId. While lastId is empty the list is
                            // replaced; otherwise rows are appended. An empty array shows an empty
                            // list and resets lastId to "".
                            if (action.equals("load") || action.equals("loadmore")) {
                                JSONArray jsonArray = jObject.getJSONArray("data");
                                ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
                                String last_id = "";
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                                    HashMap<String, String> operation = new HashMap<String, String>();
                                    String op_id = jo_inside.getString("opitem_id");

                                    for (Iterator<String> iter = jo_inside.keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        try {
                                            Object value = jo_inside.get(key);
                                            operation.put(key,value.toString());
                                        } catch (JSONException e) {
                                        }
                                    }

                                    items.add(operation);
                                    if(i==jsonArray.length()-1){
                                        last_id = op_id;
                                    }
                                    if(items.size()>0 && extra.equals("0")) {
                                        localStore.saveRows(localStore.opsTable, items);
                                        localStore.close();
                                    }
                                }
                                if(MainActivity.lastId.equals("")) {
                                    MainActivity.showOperations(context, items);
                                }else {
                                    MainActivity.appendOperations(context, items);
                                }
                                MainActivity.lastId = last_id;
                            }

                            // Only the first row is used. An empty array sets errorText, which the
                            // error block below then shows, for example on DetailActivity's label
                            // for loaddetail.
                            if (action.equals("loaddetail") || action.equals("getDataItem")) {
                                JSONArray jsonArray = jObject.getJSONArray("data");
                                ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
                                if(jsonArray.length()>0 ){
                                    JSONObject jo_inside = jsonArray.getJSONObject(0);
                                    HashMap<String, String> operation = new HashMap<String, String>();
                                    String op_id = jo_inside.getString("opitem_id");

                                    for (Iterator<String> iter = jo_inside.keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        try {
                                            Object value = jo_inside.get(key);
                                            operation.put(key,value.toString());
                                        } catch (JSONException e) {
                                        }
                                    }

                                    items.add(operation);

                                }

                                if (items.size() > 0) {
                                    if(action.equals("loaddetail")) {
                                        DetailActivity.showDetails(context, items.get(0));
                                        DetailActivity.contentView.setVisibility(View.VISIBLE);
                                    }
                                    if(action.equals("getDataItem")) {
                                        OperationActivity.itemData = items.get(0);
                                        OperationActivity operationActivity = new OperationActivity();
                                        operationActivity.fillForm(items.get(0));
                                    }
                                } else {
                                    errorText = "لا توجد بيانات مطابقة";
                                }
                            }

                            // From DetailActivity the screen closes and OpsActivity is either told
                            // to reload (lastId cleared) if active, or started. From OpsActivity
                            // the row at the captured position is removed.
                            if (action.equals("deleteitem")) {
                                Toast.makeText(context, successText+" ", Toast.LENGTH_LONG).show();
                                if (getActivityName().equals("DetailActivity")) {
                                    ((Activity) context).finish();
                                    if(OpsActivity.isActive)OpsActivity.lastId = "";else {
                                        Intent home = new Intent();
                                        home.setClass(context, OpsActivity.class);
                                        context.startActivity(home);
                                    }
                                }
                                if (getActivityName().equals("OpsActivity")) {
                                    OpsActivity.removeItem(context, deletedPosition);
                                }
                                if (params.containsKey("opitem_id") && !params.get("opitem_id").equals("") && params.get("opitem_id")!=null) {
                                    String opitem_id = params.get("opitem_id").toString();
                                }
                            }
                            // The client object is flattened to strings. Its client_id and full
                            // map fill the profile screen, and an empty object sets errorText
                            // instead.
                            if (action.equals("getdataclient")) {
                                JSONObject jsonObject = jObject.getJSONObject("data");
                                HashMap<String, String> myClient = new HashMap<String, String>();
                                for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    try {
                                        Object value = jsonObject.get(key);
                                        myClient.put(key, value.toString());
                                    } catch (JSONException e) {
                                    }
                                }

                                if (myClient.size() > 0) {
                                    EditProfile.clientId = myClient.get("client_id").toString();
                                    EditProfile.fillProfile(context, myClient);
                                } else {
                                    errorText = "لا توجد بيانات مطابقة";
                                }
                            }

                        } else {
                            // Session expiry is also checked on failed replies, so a "no" or empty
                            // session logs out whichever way the server flagged the reply.
                            if(action.equals("getsession")) {
                                String session = jObject.getString("data");
                                if(session.equals("no") || session.equals("") ){
                                    Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                    AppHelper.logout(context);
                                    return;
                                }

                            }
                            if(action.equals("updatepass"))
                                EditProfile.passwordResultLabel.setText(errorText);
                        }


                    } catch (Exception e) {
                        // Any parsing failure, including a missing field, becomes a generic read
                        // error, which the block below displays per action.
                        errorText = "خطأ! اثناء قراءة البيانات";

                    }
                }
                // Reached with errors from the background step, from the server's "error" field,
                // from an empty detail or client result, or from parsing.
                if (!this.errorText.equals("")) {
                    if(action.equals("register"))
                        registerActivity.showResult(errorText);
                    if(action.equals("updateregister"))
                        EditProfile.showResult(errorText);
                    if(action.equals("login"))
                        LoginActivity.showResult(errorText);
                    if (getActivityName().equals("MainActivity")) {
                        if (action.equals("load") || action.equals("loadmore")) {
                            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                            MainActivity.errorLabel.setVisibility(View.VISIBLE);
                            MainActivity.errorLabel.setText(errorText);
                            if(action.equals("load")) {
                                MainActivity.operationsList.setAdapter(null);
                                MainActivity.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                    if (action.equals("loaddetail")) {
                        DetailActivity.errorLabel.setText(errorText);
                        DetailActivity.errorLabel.setVisibility(View.VISIBLE);
                    }
                    if (action.equals("getfieldsop")) {
                        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                    }
                    if (action.equals("addeditop")) {
                        OperationActivity.resultLabel.setText(errorText);
                    }
                    if (action.equals("deleteitem")) {
                        Toast.makeText(context, errorText+" ", Toast.LENGTH_LONG).show();
                    }
                    if (action.equals("getdataclient")) {
                        Toast.makeText(context, errorText+" ", Toast.LENGTH_LONG).show();
                    }
                    if(action.equals("getopsmain"))
                        resultListener.onResponse(data,action,extra);
                    if(action.equals("getmsgs") || action.equals("getmoremsgs") || action.equals("getmsgst") || action.equals("getmoremsgst"))
                        resultListener.onResponse(data,action,extra);
                    if(action.equals("sendmsg"))
                        resultListener.onResponse(data,action,extra);
                    if(action.equals("delmsg"))
                        Toast.makeText(context, errorText+" ", Toast.LENGTH_LONG).show();
                    // The two-argument onResponse call reports a lost connection for message loads
                    // when networkState was set to "nointernet".
                    if(networkState.equals("nointernet") && (action.equals("getmsgs") || action.equals("getmoremsgs")) )
                        resultListener.onResponse("nointernet",action);
                    // The literal error text "expiredversion" triggers the expired-version screen
                    // instead of a normal message.
                    if(errorText.equals("expiredversion"))
                        MainActivity.showExpiredVersion(context);
                    if(action.equals("updatepass"))
                        EditProfile.passwordResultLabel.setText(errorText);
                    if(action.equals("logout")) {
                        Toast.makeText(context, errorText + " ", Toast.LENGTH_LONG).show();
                        AppHelper.prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = AppHelper.prefs.edit();
                        editor.clear();
                        editor.apply();

                        Intent home = new Intent();
                        home.setClass(context, LoginActivity.class);
                        home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(home);

                    }
                }
                // Must list the same actions as the showLoading call in onPreExecute, so every
                // button disabled there is re-enabled.
                if(action.equals("register") || action.equals("login") || action.equals("addeditop") || action.equals("updatepass") || action.equals("updateregister")){
                    hideLoading();
                }

                // Hides the OperationActivity loader shown in onPreExecute for the same four
                // actions.
                if(action.equals("addeditop") || action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")){
                    OperationActivity.loaderView.setVisibility(View.GONE);
                }
                // OperationActivity receives every result here, after its loader is hidden.
                // getsimnumbers is excluded because it was already delivered near the top.
                if(getActivityName().equals("OperationActivity") && !action.equals("getsimnumbers"))
                    resultListener.onResponse(data,action,extra);
            }
        }
    }

    /**
     * Runs off the UI thread. loadData only reads params, the cache and the network, and touches
     * no views.
     */
    @Override
    protected Object doInBackground(Object[] methods) {
        return loadData((String[]) methods);
    }

    /**
     * Runs on the UI thread with the string that loadData returned.
     */
    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    /**
     * Runs on the UI thread before the background step. Most visibility changes here are undone in
     * handleResult for the same action, for example the loaddetail loader and the
     * OperationActivity loader.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(action.equals("addeditop") || action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")){
            OperationActivity.loaderView.setVisibility(View.VISIBLE);

        }

        // The add button is hidden while loading form data, but not for addeditop, which only
        // shows the loader and disables the progress button.
        if(action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")){
            OperationActivity.addButton.setVisibility(View.GONE);
        }

        if(action.equals("register") || action.equals("login") || action.equals("addeditop") || action.equals("updatepass") || action.equals("updateregister")){
            showLoading();
        }

        // Clears any previous error label before a load, so a stale message is not shown over new
        // results.
        if(getActivityName().equals("MainActivity") && (action.equals("load")||action.equals("loadmore"))){
            MainActivity.errorLabel.setVisibility(View.GONE);
            MainActivity.errorLabel.setText("");
        }
        if(getActivityName().equals("MainActivity") && action.equals("load")){
            MainActivity.loaderView.setVisibility(View.VISIBLE);
        }else if(getActivityName().equals("MainActivity") && action.equals("loadmore")){
            MainActivity.loadMoreView.setVisibility(View.VISIBLE);

        }

        if(action.equals("loaddetail") ){
            DetailActivity.loaderView.setVisibility(View.VISIBLE);
        }
        if(action.equals("getmsgs") ){
            ChatActivity.loaderView.setVisibility(View.VISIBLE);
            ChatActivity.emptyView.setVisibility(View.GONE);
        }
        if(action.equals("getmoremsgs") ){
            ChatActivity.loadMoreView.setVisibility(View.VISIBLE);
            ChatActivity.emptyView.setVisibility(View.GONE);
        }
        if(action.equals("sendmsg")) {
            ChatActivity.sendButton.setClickable(false);ChatActivity.sendButton.setEnabled(false);
        }
    }

}
