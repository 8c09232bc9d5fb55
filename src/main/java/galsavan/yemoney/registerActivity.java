package galsavan.yemoney;

import android.util.Log;

/** Holds only what ServerRequestTask names for a registration screen that no screen of this program sends to. */
public class registerActivity {

    /** There is no screen to show it on, so the result goes to the log. */
    public static void showResult(String text) {
        Log.i("registerActivity", text);
    }
}
