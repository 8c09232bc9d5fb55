/*
 * Each of the three handlers passes the reply text to logItems, which logs every element of its
 * "data" array on its own line, prefixed by the action.
 */
package galsavan.yemoney;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds only the handlers ServerRequestTask names for notification checks that nothing in this program schedules. */
public class AlarmReceiver {

    private static void logItems(String data, String action) {
        try {
            JSONArray items = new JSONObject(data).getJSONArray("data");
            for (int i = 0; i < items.length(); i++)
                Log.i("AlarmReceiver", action + ": " + items.get(i));
        } catch (Exception e) {
            // Text that is not a JSON object holding a "data" array is logged whole instead, so no
            // reply is lost.
            Log.i("AlarmReceiver", action + ": " + data);
        }
    }

    public static void handleNoteMessages(String data, String action) {
        logItems(data, action);
    }

    public static void handleOpsNotifications(String data, String action) {
        logItems(data, action);
    }

    public static void handleNotifyCheck(String data, String action) {
        logItems(data, action);
    }
}
