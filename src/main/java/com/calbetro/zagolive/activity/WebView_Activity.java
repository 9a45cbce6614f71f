/*
 * Shows one named web page inside the app. open() packs a link key and a title into the intent.
 * onCreate turns the key into a URL through AppLinkManager, and load() then puts that URL into the
 * WebView. The page, the progress bar and the error panel share the screen: load() shows the page
 * and hides the error, and showError() does the reverse. The retry button calls load() again with
 * the URL already resolved, and back steps through the page history before it closes the screen.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppLinkManager;

/**
 * In-app page for a named link (privacy_policy, terms_condition, customer_support, ...). The key is
 * resolved through AppLinkManager, which falls back to the built-in URL when the server has none.
 */
public class WebView_Activity extends AppCompatActivity {

    /**
     * These are the intent extra names used by both open() and onCreate, so a caller that builds
     * its own intent must use the same keys.
     */
    private static final String EXTRA_KEY = "link_key";
    private static final String EXTRA_TITLE = "title";

    private WebView webView;
    private ProgressBar progress;
    private View error;
    /**
     * The resolved link stays null until the AppLinkManager callback runs, so a retry tapped
     * before then reaches load() with null and shows the error panel.
     */
    private String url;

    public static void open(Context context, String linkKey, String title) {
        Intent intent = new Intent(context, WebView_Activity.class);
        intent.putExtra(EXTRA_KEY, linkKey);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_web_view);
        // Pads the root by the system bar insets, because edge-to-edge drawing would otherwise put
        // the title and back button under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webRootId), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        TextView title = findViewById(R.id.webTitleId);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.webBackId).setOnClickListener(v -> finish());

        webView = findViewById(R.id.webViewId);
        progress = findViewById(R.id.webProgressId);
        error = findViewById(R.id.webErrorId);
        findViewById(R.id.webRetryId).setOnClickListener(v -> load());

        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes tapped links load inside this WebView rather than leave
        // for another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                // Hides the spinner whenever a page finishes, including pages reached by tapping
                // links.
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                // Only a failed page counts; a failed image or script inside it does not.
                if (request.isForMainFrame()) showError();
            }
        });

        String key = getIntent().getStringExtra(EXTRA_KEY);
        // The spinner covers the wait for the key lookup as well as the first page load.
        progress.setVisibility(View.VISIBLE);
        AppLinkManager.get(this).getOrFetch(key, link -> {
            // The lookup can answer after the user has left, and the views are not touched then.
            if (isFinishing()) return;
            url = link;
            load();
        });
    }

    private void load() {
        // An unknown key or a blank result leaves nothing to load, so the error panel with its
        // retry button is shown instead.
        if (url == null || url.isEmpty()) {
            showError();
            return;
        }
        // Clears any earlier error so that a retry brings the page back.
        error.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private void showError() {
        progress.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

    /** Back walks the page history first, then leaves. */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
