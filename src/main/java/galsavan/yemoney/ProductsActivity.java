/*
 * Shows a fixed product page in a WebView with JavaScript enabled.
 */
package galsavan.yemoney;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ProductsActivity extends AppCompatActivity {

    public WebView webview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        webview = findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps link navigation inside this WebView. Its onReceivedError has an
        // empty body, so load errors show nothing extra.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webview.loadUrl("https://portal.example/products");
    }


}
