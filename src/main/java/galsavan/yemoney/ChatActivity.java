package galsavan.yemoney;

import android.view.View;
import android.widget.Button;

/** Holds only the views ServerRequestTask names for a chat screen that no screen of this program sends to. */
public class ChatActivity {

    /**
     * Static views; each stays null until something assigns it.
     */
    public static View loaderView;
    public static View emptyView;
    public static View loadMoreView;
    public static Button sendButton;
}
