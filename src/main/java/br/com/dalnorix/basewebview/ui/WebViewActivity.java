/*
 * Hosts the WebViewFragment declared in the layout and passes back presses to it. It also loads
 * the URL_EXTRA url from the launching intent, or from a later intent delivered through
 * onNewIntent.
 */
package br.com.dalnorix.basewebview.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.base.BaseActivity;

/**
 * Just a fragment host.
 */
public class WebViewActivity extends BaseActivity {
    public static final String URL_EXTRA = "URL_EXTRA";

    WebViewFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The fragment comes from the inflated layout, and handleDeepLinkIntent calls it without a
        // null check.
        fragment = (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_webview);
        handleDeepLinkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLinkIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The activity's default back behavior runs only when the fragment is absent or reports
        // the press as unhandled.
        if (fragment == null || !fragment.handleBackPress()) {
            super.onBackPressed();
        }
    }

    private void handleDeepLinkIntent(Intent intent) {
        // Intents without URL_EXTRA leave the current page alone; the fragment's loadUrl also
        // skips the load when the url is already shown.
        if (intent != null && intent.hasExtra(URL_EXTRA)) {
            fragment.loadUrl(intent.getStringExtra(URL_EXTRA));
        }
    }
}
