/*
 * Holds one shared SharedPreferences file, "name_shared", for the saved client (its seven
 * CLIENT_KEYS) and the chosen customer, plus a separate "app_values" file for loose flags such as
 * seen ads. The request helpers build a ServerRequestTask with a tag and execute it with a method
 * path and verb from pairOf, leaving the reply to that tag's handling. The rest are stateless
 * helpers for device facts, text checks, JSON to row maps, images and views.
 */
package galsavan.yemoney.request;

import galsavan.yemoney.NotesActivity;
import galsavan.yemoney.OperationActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The statics every screen and ServerRequestTask share: the portal's address and key, the saved
 * client and place, and small view and text helpers.
 */
public class AppHelper {

    public static String apiKey = "ym-agent-2f8c1e";
    /** The portal's address; runs and tests point it at the stand-in on 127.0.0.1. */
    public static String baseUrl = "https://portal.example/";
    /** "name_shared": the logged-in client and the chosen place. */
    public static SharedPreferences prefs;

    /**
     * The order here must match the values array in saveClientPrefs, which pairs them by index.
     */
    private static final String[] CLIENT_KEYS = {"client_id", "name", "path_img", "session", "isbagat", "token", "ismngr"};

    /**
     * The method path comes first and the HTTP verb second, the order every execute call here
     * passes.
     */
    public static String[] pairOf(String method, String verb) {
        return new String[]{method, verb};
    }

    /**
     * Also stores the preferences in the public prefs field, which stays null until one of these
     * helpers has run.
     */
    private static SharedPreferences clientPrefs(Context ctx) {
        prefs = ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return prefs;
    }

    public static void saveClientPrefs(Context ctx, String client_id, String name, String path_img, String session, String isbagat, String token, String ismngr) {
        String[] values = {client_id, name, path_img, session, isbagat, token, ismngr};
        SharedPreferences.Editor editor = clientPrefs(ctx).edit();
        for (int i = 0; i < CLIENT_KEYS.length; i++)
            editor.putString(CLIENT_KEYS[i], values[i]);
        // apply writes to disk in the background; reads that come right after already see the new
        // values.
        editor.apply();
    }

    public static HashMap<String, String> getClientData(Context ctx) {
        HashMap<String, String> client = new HashMap<String, String>();
        for (String key : CLIENT_KEYS)
            client.put(key, clientPrefs(ctx).getString(key, ""));
        return client;
    }

    public static boolean isLoggedIn(Context ctx) {
        // Logged in means only that a non-empty client_id is saved.
        return !getClientData(ctx).get("client_id").equals("");
    }

    /** Sends android/logout; ServerRequestTask clears the client and opens the login screen on its reply. */
    public static void logout(Context ctx) {
        ServerRequestTask task = new ServerRequestTask(ctx, new HashMap<String, String>(), null, null, "logout");
        task.execute(pairOf("android/logout", "POST"));
    }

    public static void saveCustomerPrefs(Context ctx, String id, String label, String name_f, String tel, String address, String note, String name, String info, String terms, String bank) {
        clientPrefs(ctx).edit().putString("customer_id", id).putString("customer_label", label)
                .putString("customer_name_f", name_f).putString("customer_tel", tel)
                .putString("customer_address", address).putString("customer_note", note)
                .putString("customer_name", name).putString("customer_info", info)
                .putString("customer_terms", terms).putString("customer_bank", bank).apply();
    }

    public static String getTel(Context ctx) {
        return clientPrefs(ctx).getString("customer_tel", "");
    }

    public static String getAppValue(Context ctx, String key) {
        // A separate file from the client data, so its values are kept apart from the saved
        // client.
        return ctx.getSharedPreferences("app_values", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveAppValue(Context ctx, String key, String value) {
        ctx.getSharedPreferences("app_values", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id becomes "".
        return id == null ? "" : id;
    }

    public static String getDta(Context ctx) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getVersionCode(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Falls back to "0" when the package info can't be read.
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads with leading zeros; for example, a digest whose first byte is 0x0a still
            // starts with "0a" and the result always has 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDigits(String s) {
        // One or more digits with no sign: "" and "-5" are false. isNumeric below also allows a
        // single leading minus, so "-5" is true there, but "1.5" is false in both.
        return s != null && s.matches("\\d+");
    }

    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?\\d+");
    }

    /** The id at the position of value among names, "" when it is not there. */
    public static String translateValue(String value, String[] names, String[] ids) {
        // The first matching name wins; names and ids are paired by index.
        for (int i = 0; i < names.length; i++)
            if (value.equals(names[i]))
                return ids[i];
        return "";
    }

    public static int findSpinnerPosition(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(text))
                return i;
        // An absent text yields 0, the same as a match on the first item.
        return 0;
    }

    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject reply) throws JSONException {
        JSONArray data = reply.getJSONArray("data");
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is turned into text with toString, so a nested object becomes its
                // JSON text and a JSON null becomes "null".
                map.put(key, row.get(key).toString());
            }
            list.add(map);
        }
        return list;
    }

    public static String getStringResourceByName(Context ctx, String name) {
        // A name with no such string resource gets id 0, which makes getString throw.
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }

    /** Today plus days, in pattern. */
    public static String formatDateOffset(String pattern, int days) {
        Calendar calendar = Calendar.getInstance();
        // A negative count goes back in time; Locale.US keeps the digits Western.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /** The name of the phone's contact with this number, "" when there is none. */
    public static String getContactName(String tel, String lastName, Context ctx) {
        try {
            // The number is URL-encoded before it is appended to the lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tel));
            Cursor cursor = ctx.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            String name = "";
            if (cursor != null) {
                // Only the first matching contact is used.
                if (cursor.moveToFirst())
                    name = cursor.getString(0);
                cursor.close();
            }
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("موافق", null).show();
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to use, and nothing is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Makes the grid tall enough to show all its rows inside a scrolling form. */
    public static void setGridHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null || adapter.getCount() == 0)
            return;
        View item = adapter.getView(0, null, grid);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A ceiling division: 7 items in 3 columns give (7+2)/3 = 3 rows. The height assumes every
        // cell is as tall as the first.
        int rows = (adapter.getCount() + columns - 1) / columns;
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = rows * item.getMeasuredHeight();
        grid.setLayoutParams(params);
    }

    public static void updateBalanceLabel(Context ctx, String balance, TextView label) {
        label.setText(balance);
    }

    public static List<ScanResult> getWifiScanResults(Context ctx) {
        WifiManager manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = manager.getScanResults();
        // A null scan list becomes an empty one.
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /** A JPEG copy at most 1024 pixels wide or high in the app's cache; the path unchanged when it can't be read. */
    public static String compressImage(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Halving goes on until the longer side fits: for 4000 pixels, 4000/1 and 4000/2 are
            // above 1024, and 4000/4 = 1000 stops at 4. Unreadable bounds are negative, so the
            // loop doesn't run and the decode below returns null.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null)
                return path;
            File out = File.createTempFile("img_", ".jpg");
            FileOutputStream stream = new FileOutputStream(out);
            // JPEG at quality 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    public static void fetchRobotAds(Context ctx) {
        // The reply is tagged getrad.
        ServerRequestTask task = new ServerRequestTask(ctx, new HashMap<String, String>(), null, null, "getrad");
        task.execute(pairOf("android/getRobotAds", "POST"));
    }

    public static void showAdDialog(Context ctx, JSONObject reply) {
        try {
            // Expects a "data" object holding ad_text; a missing key shows nothing.
            String ad = reply.getJSONObject("data").getString("ad_text");
            new AlertDialog.Builder(ctx).setMessage(ad).setPositiveButton("موافق", null).show();
        } catch (JSONException e) {
        }
    }

    /** The action bar's title; the notes and submit pages also get a refresh action. */
    public static void setupToolbar(final AppCompatActivity activity, String title, String page) {
        activity.setTitle(title);
        ActionBar bar = activity.getSupportActionBar();
        // Only the notes and submit pages get the button, and only when the activity has an action
        // bar.
        if (bar == null || !(page.equals("notes") || page.equals("submit")))
            return;
        Button refresh = new Button(activity);
        refresh.setText("تحديث");
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any activity other than NotesActivity is cast to OperationActivity, so the
                // "submit" page must come from one.
                if (activity instanceof NotesActivity)
                    ((NotesActivity) activity).reloadNotes();
                else
                    ((OperationActivity) activity).refreshOptions();
            }
        });
        bar.setCustomView(refresh, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        // The custom view shows only once this flag is on.
        bar.setDisplayShowCustomEnabled(true);
    }
}
