package galsavan.yemoney;

import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;

/** Holds only what ServerRequestTask names for a profile screen that no screen of this program sends to. */
public class EditProfile {

    /**
     * Starts as "" so a read before fillProfile never sees null.
     */
    public static String clientId = "";
    public static TextView passwordResultLabel;

    public static void showResult(String text) {
        passwordResultLabel.setText(text);
    }

    /** Keeps the client's id and shows its name. */
    public static void fillProfile(Context ctx, HashMap<String, String> client) {
        // A client map without "client_id" leaves clientId null.
        clientId = client.get("client_id");
        showResult(client.get("name"));
    }
}
