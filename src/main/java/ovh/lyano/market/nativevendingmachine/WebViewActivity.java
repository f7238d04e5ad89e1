package ovh.lyano.market.nativevendingmachine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()); // links open here, not in a browser
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
