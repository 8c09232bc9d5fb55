package galsavan.yemoney;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Holds only what ServerRequestTask names for an operation detail screen that no screen of this program sends to. */
public class DetailActivity {

    public static View loaderView;
    public static TextView contentView;
    public static TextView errorLabel;

    /** Writes the item's fields, one "key: value" line each, into contentView. */
    public static void showDetails(Context ctx, HashMap<String, String> item) {
        // Lines follow the HashMap's iteration order, which is unspecified, so the fields can
        // appear in a different order from the reply.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : item.entrySet())
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        // contentView is static and must be assigned before this call.
        contentView.setText(text.toString());
    }
}
