package galsavan.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.ServerRequestTask;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ServerRequestTask as the screens send it: signing, the local cache, a failed connection, an expired version. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest extends PortalTestCase {

    /** Sends method/action from screen with the key-value params; {reply, "1" cached or "0" from the portal}. */
    private String[] send(Context screen, String method, String action, String... kv) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        final String[][] got = new String[1][];
        ServerRequestTask t = new ServerRequestTask(screen, params, null, null, action);
        t.resultListener = (output, tag, extra) -> got[0] = new String[]{output, extra[0]};
        t.execute(AppHelper.pairOf(method, "POST"));
        waitFor(() -> got[0] != null);
        return got[0];
    }

    private ReportActivity report() {
        return Robolectric.buildActivity(ReportActivity.class).setup().get();
    }

    /** A NotesActivity whose first page (notes 12..3) came from the portal and was cached. */
    private NotesActivity notesCached() throws Exception {
        login("manager", "1234");
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        waitFor(() -> notes.notesAdapter != null);
        return notes;
    }

    /** "notes_id"s of a reply's rows and where it came from, e.g. "1:12,11". */
    private static String ids(String[] r) throws Exception {
        StringBuilder s = new StringBuilder(r[1] + ":");
        JSONArray data = new JSONObject(r[0]).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) s.append(i > 0 ? "," : "").append(data.getJSONObject(i).getString("notes_id"));
        return s.toString();
    }

    @Test
    public void portalChecksTheToken() throws Exception {
        login("manager", "1234");
        ReportActivity screen = report();
        assertEquals("", new JSONObject(send(screen, "android/getReport", "getreport", "childid", "")[0]).getString("error"));
        context.getSharedPreferences("name_shared", Context.MODE_PRIVATE).edit().putString("token", "0f0f").commit();
        assertEquals("رمز التحقق غير صحيح", new JSONObject(send(screen, "android/getReport", "getreport", "childid", "")[0]).getString("error"));
    }

    @Test
    public void tokenIsMd5OfSubstitutedTimeTokenTimeSession() throws Exception {
        final String[] text = new String[1];
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int at = body.indexOf("method=");
            text[0] = body.substring(at, body.indexOf("\r\n", at));
            byte[] reply = "{\"success\":\"1\",\"error\":\"\",\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        capture.start();
        AppHelper.baseUrl = "http://127.0.0.1:" + capture.getAddress().getPort() + "/";
        AppHelper.saveClientPrefs(context, "1", "n", "", "s3ss", "0", "t0k", "1");
        ReportActivity screen = report();
        String time = "";
        try {
            // until the sent time holds each substituted digit (it always starts with "1")
            for (int i = 0; i < 300 && !(time.contains("6") && time.contains("4")); i++) {
                send(screen, "android/getReport", "getreport");
                HashMap<String, String> sent = new HashMap<>();
                for (String pair : text[0].split("&&&")) sent.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                time = sent.get("time");
                String sub = time.replace("1", "AA").replace("6", "SS").replace("4", "LV");
                byte[] md5 = MessageDigest.getInstance("MD5").digest((sub + "t0k" + time + "s3ss").getBytes(StandardCharsets.UTF_8));
                assertEquals(String.format("%032x", new BigInteger(1, md5)), sent.get("token"));
            }
        } finally {
            capture.stop(0);
        }
        assertTrue(time, time.contains("6") && time.contains("4"));
    }

    @Test
    public void cachedNotesPageOnLastidAndServeOffline() throws Exception {
        NotesActivity notes = notesCached();
        assertEquals("1:7,6,5,4,3", ids(send(notes, "android/getDataNotes", "getdatanotes", "lastid", "8", "isserver", "0")));
        // past the cached rows the portal gives the rest
        assertEquals("0:2,1", ids(send(notes, "android/getDataNotes", "getdatanotes", "lastid", "3", "isserver", "0")));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("1:12,11,10,9,8,7,6,5,4,3", ids(send(notes, "android/getDataNotes", "getdatanotes", "lastid", "", "isserver", "0")));
        assertEquals("يجب الاتصال بالانترنت", send(report(), "android/getReport", "getreport")[0]);
    }

    @Test
    public void isserverAsksThePortalPastAWarmCache() throws Exception {
        NotesActivity notes = notesCached();
        send(notes, "android/deleteNote", "deletenote", "notes_id", "12");
        assertEquals("1:12", ids(send(notes, "android/getDataNotes", "getdatanotes", "lastid", "", "isserver", "0")).substring(0, 4));
        assertEquals("0:11", ids(send(notes, "android/getDataNotes", "getdatanotes", "lastid", "", "isserver", "1")).substring(0, 4));
    }

    @Test
    public void failedConnectionGivesTheErrorReply() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        AppHelper.baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        String[] r = send(report(), "android/getReport", "getreport");
        JSONObject reply = new JSONObject(r[0]);
        assertEquals("0", r[1]);
        assertEquals("", reply.getString("success"));
        assertEquals("خطأ! اثناء محاولة الحصول على البيانات", reply.getString("error"));
    }

    @Test
    public void expiredVersionShowsTheUpdateDialog() throws Exception {
        login("manager", "1234");
        portal.minVersionCode = 2;
        open(MainActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تحديث التطبيق", shadowOf(dialog).getTitle().toString());
    }
}
