/*
 * Checks WebViewActivity's WebView from launch to navigation: its settings, clients and "Android"
 * interface, the first load of BuildConfig.WEB_URL, deep links passed in URL_EXTRA, the back
 * button, and which links stay in the app. Each test launches the activity through Phone, with or
 * without a deep link.
 */
package br.com.dalnorix.basewebview.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.dalnorix.basewebview.BuildConfig;
import br.com.dalnorix.basewebview.Phone;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.webview.BasicWebChromeClient;
import br.com.dalnorix.basewebview.webview.BasicWebViewClient;
import br.com.dalnorix.basewebview.webview.PreferencesJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PROMO = "https://webapp.example/promo";

    @Test
    public void startConfiguresTheWebViewAndLoadsTheWebApp() {
        ActivityController<WebViewActivity> controller = Phone.launch(null);
        WebView webView = Phone.webView(controller.get());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The app's marker is appended at the end of the user agent.
        assertTrue(settings.getUserAgentString().endsWith(" BaseWebviewAppAndroid"));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BasicWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof BasicWebChromeClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof PreferencesJavascriptInterface);
        assertEquals(BuildConfig.WEB_URL, shadowOf(webView).getLastLoadedUrl());

        View loading = controller.get().findViewById(R.id.view_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view stays up until the page reports it has finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.WEB_URL);
        assertEquals(View.GONE, loading.getVisibility());

        webView.loadUrl(PROMO);
        // Recreating the activity restores the last URL, here PROMO, instead of loading WEB_URL
        // again.
        controller.recreate();
        assertEquals(PROMO, shadowOf(Phone.webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void deepLinkLoadsWithHistoryClearedUnlessItIsShown() {
        WebView launched = Phone.webView(Phone.launch(PROMO).get());
        assertEquals(PROMO, shadowOf(launched).getLastLoadedUrl());
        // A deep link clears the history, so back cannot return to pages loaded before it.
        assertTrue(shadowOf(launched).wasClearHistoryCalled());

        ActivityController<WebViewActivity> controller = Phone.launch(null);
        WebView webView = Phone.webView(controller.get());
        // A deep link to the URL already loaded is ignored and clears no history; a different URL
        // loads and clears it.
        controller.newIntent(deepLink(BuildConfig.WEB_URL));
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        controller.newIntent(deepLink(PROMO));
        assertEquals(PROMO, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void backLeavesFromTheWebAppOrLoginOnly() {
        WebViewActivity home = Phone.launch(null).get();
        // On the web app's main URL, and on the login URL, back finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        WebViewActivity login = Phone.launch(BuildConfig.LOGIN_URL).get();
        login.onBackPressed();
        assertTrue(login.isFinishing());

        WebViewActivity deepLinked = Phone.launch(PROMO).get();
        WebView webView = Phone.webView(deepLinked);
        // On any other page with no history, back loads WEB_URL instead of finishing; with
        // history, it goes back one page in the WebView.
        deepLinked.onBackPressed();
        assertFalse(deepLinked.isFinishing());
        assertEquals(BuildConfig.WEB_URL, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(PROMO);
        shadowOf(webView).setCanGoBack(true);
        deepLinked.onBackPressed();
        assertFalse(deepLinked.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void appDomainLinksLoadInsideOthersOpenOutside() {
        WebViewActivity activity = Phone.launch(null).get();
        WebView webView = Phone.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The host check ignores case, scheme and port: both URLs stay in the WebView (false), and
        // no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/orders"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://APP-HOST.example:8080/orders"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A foreign host is claimed (true) and handed to an ACTION_VIEW intent carrying the same
        // Uri.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/"), external.getData());
    }

    /**
     * Builds a bare intent with only the deep-link extra, as newIntent delivers it to the running
     * activity.
     */
    private static Intent deepLink(String url) {
        return new Intent().putExtra(WebViewActivity.URL_EXTRA, url);
    }
}
