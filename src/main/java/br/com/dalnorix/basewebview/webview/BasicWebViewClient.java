/*
 * Routes WebView navigation three ways. URLs the NativeBridge claims are handled natively, URLs on
 * the app's host load inside the WebView, and all others open in an external app. Page-finished
 * and error events are passed on to every registered WebviewCallback, and contact results are
 * forwarded to the bridge. Listeners build up until clearCallbacks empties both the local list and
 * the bridge's.
 */
package br.com.dalnorix.basewebview.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.dalnorix.basewebview.nativebridge.NativeBridge;
import br.com.dalnorix.basewebview.utils.ApplicationUtils;

import java.util.ArrayList;

/**
 * WebViewClient interface implementation, opens external links and handles the web page lifecycle
 */
public class BasicWebViewClient extends WebViewClient{

    /**
     * Listeners are notified in the order they were added. Duplicates are kept, so a listener
     * added twice is called twice.
     */
    private ArrayList<WebviewCallback> webviewCallbacks;
    private NativeBridge nativeBridge;

    public BasicWebViewClient(){
        nativeBridge = new NativeBridge();
        webviewCallbacks = new ArrayList<>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Bridge URLs are handled natively, and returning true stops the WebView from loading them.
        if(nativeBridge.handlesUrl(url)){
            nativeBridge.handleUrl(webView, url);
            return true;
        }
        boolean overrideUrl = true;
        if(ApplicationUtils.isAppDomain(url)){
            overrideUrl = false;
        } else {
            ApplicationUtils.openExternalLink(webView.getContext(), url);
        }
        return super.shouldOverrideUrlLoading(webView, url) || overrideUrl;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Listeners run after the base class has handled the event.
        for(WebviewCallback webviewCallback : webviewCallbacks){
            webviewCallback.onPageFinished(webView, url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        for(WebviewCallback webviewCallback : webviewCallbacks){
            webviewCallback.onReceivedError(webView);
        }
    }

    public void addCallback(WebviewCallback webviewCallback){
        // Null listeners are skipped, so iteration never has to check for them.
        if(webviewCallback != null){
            webviewCallbacks.add(webviewCallback);
        }
    }

    public void addNativeBridgeCallback(NativeBridge.Callback callback){
        nativeBridge.addCallback(callback);
    }

    /**
     * Clears the WebView listeners and the bridge's listeners together.
     */
    public void clearCallbacks(){
        webviewCallbacks.clear();
        nativeBridge.clearCallbacks();
    }

    /**
     * Passes the arguments unchanged to the NativeBridge.
     */
    public void onContactsPermissionDenied(WebView webView, String callbackId, boolean doNotAskFuture){
        nativeBridge.onContactsPermissionDenied(webView, callbackId, doNotAskFuture);
    }

    public void onContactPicked(WebView webView, String phone, String name, String callbackId){
        nativeBridge.onContactPicked(webView, phone, name, callbackId);
    }

    public interface WebviewCallback {
        void onPageFinished(WebView webView, String url);
        void onReceivedError(WebView webView);
    }
}
