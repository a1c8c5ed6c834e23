/*
 * Checks behaviour that reaches past a single screen: values the page stores through the "Android"
 * interface, the WebView cache mode chosen from the Wi-Fi state at launch, the network-error view
 * with its retry button, and the toast shown when connectivity is lost. Each test launches its own
 * WebViewActivity through Phone.
 */
package br.com.dalnorix.basewebview.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.BuildConfig;
import br.com.dalnorix.basewebview.Phone;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.webview.PreferencesJavascriptInterface;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageStorageAndNetworkTest {

    @Test
    public void pageStorageOutlivesTheActivity() {
        ActivityController<WebViewActivity> first = Phone.launch(null);
        pageInterface(first.get()).setData("token", "abc");
        // The first activity is fully torn down before the second launch, so the value can only
        // come back from persistent storage, not from the old instance.
        first.pause().stop().destroy();

        PreferencesJavascriptInterface page = pageInterface(Phone.launch(null).get());
        assertEquals("abc", page.getData("token"));
        assertNull(page.getData("never-set"));
    }

    @Test
    public void cacheModeFollowsWifi() {
        // Cache mode is set at launch, so each network state is checked with a new launch.
        // Anything but connected Wi-Fi, including no active network at all, gives
        // LOAD_CACHE_ELSE_NETWORK.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Phone.webView(Phone.launch(null).get()).getSettings().getCacheMode());

        shadowOf(connectivityManager()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(WebSettings.LOAD_DEFAULT, Phone.webView(Phone.launch(null).get()).getSettings().getCacheMode());

        shadowOf(connectivityManager()).setActiveNetworkInfo(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Phone.webView(Phone.launch(null).get()).getSettings().getCacheMode());
    }

    @Test
    public void loadErrorShowsTheNetworkViewAndTryAgainReloads() {
        WebViewActivity activity = Phone.launch(null).get();
        WebView webView = Phone.webView(activity);
        View loading = activity.findViewById(R.id.view_loading);
        View networkError = activity.findViewById(R.id.view_network_error);

        // An error for the main URL replaces the loading view with the network-error view.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", BuildConfig.WEB_URL);
        assertEquals(View.VISIBLE, networkError.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        // Try again swaps the two views back and reloads the WebView exactly once.
        activity.findViewById(R.id.button_try_again).performClick();
        assertEquals(View.GONE, networkError.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void losingConnectivityToasts() {
        // Makes work scheduled on Rx's IO scheduler run inline on the calling thread. The finally
        // block resets it so later tests get the normal schedulers back.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            Phone.launch(null);
            shadowOf(Looper.getMainLooper()).idle();
            // A launch with the network up shows no toast.
            assertNull(ShadowToast.getLatestToast());

            shadowOf(connectivityManager()).setActiveNetworkInfo(null);
            // The active network is removed first, and then every registered callback is told the
            // network is lost, as the system would report it.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager()).getNetworkCallbacks()) {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.global_network_disconnected), ShadowToast.getTextOfLatestToast());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    private static PreferencesJavascriptInterface pageInterface(WebViewActivity activity) {
        return (PreferencesJavascriptInterface) shadowOf(Phone.webView(activity)).getJavascriptInterface("Android");
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
