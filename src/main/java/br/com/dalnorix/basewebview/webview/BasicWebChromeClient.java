/*
 * Connects WebView file-upload requests to a native image picker supplied by the host through
 * Callback. When the page asks for a file, an image that was already picked is delivered at once.
 * Otherwise the web-side callback is stored and startImageIntent asks the host to pick one, and
 * handleImageIntentResult later delivers the file. If a picked image arrives while no request is
 * waiting, it is kept. onPageFinished then clicks the page's file button through JavaScript, so
 * the page asks again and receives it. The constructor registers this object with the
 * BasicWebViewClient to get page-finished events.
 */
package br.com.dalnorix.basewebview.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

/**
 * Support for uploading files to the web server through the web page
 */
public class BasicWebChromeClient extends WebChromeClient implements BasicWebViewClient.WebviewCallback{

    /**
     * The single web-side callback waiting for a picked file. It is cleared after one delivery.
     */
    private ValueCallback <Uri> webViewUploadCallback;
    private Callback callback;
    /**
     * A picked image that had no waiting request. It is consumed by the next file request.
     */
    private Uri pendingImageUri;

    public BasicWebChromeClient(BasicWebViewClient basicWebViewClient, Callback callback) {
        this.callback = callback;
        basicWebViewClient.addCallback(this);
    }

    //Handling image upload through the legacy file chooser callback
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The boolean result is dropped here. Only the stored callback or the immediate delivery
        // matters.
        handleUriValueCallbackCreated(uploadMsg);
    }

    //Handling image upload through the file chooser API
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Wraps the single-Uri path into a one-element Uri[] array. Returning false, when no
        // Callback exists, tells the WebView that no chooser was handled.
        return handleUriValueCallbackCreated(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                filePathCallback.onReceiveValue(new Uri[]{uri});
            }
        });
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (pendingImageUri != null){
            // Clicking the first element with class tc-button-file makes the page request a file
            // again. handleUriValueCallbackCreated then hands over pendingImageUri and clears it.
            webView.loadUrl("javascript:document.getElementsByClassName('tc-button-file')[0].click()");
        } else if (!webViewUploadSupported() && pageRequiresUpload(url) && callback != null) {
            callback.onUnsupportedUploadPage();
        }
    }

    @Override
    public void onReceivedError(WebView webView) {
        // Nothing to do here
    }

    /**
     * There are three outcomes: deliver the pending image, defer to the host's picker, or return
     * false when there is neither.
     */
    private boolean handleUriValueCallbackCreated (ValueCallback <Uri> uriValueCallback) {
        if (pendingImageUri != null) {
            uriValueCallback.onReceiveValue(pendingImageUri);
            notifyUploadStarted(pendingImageUri);
            pendingImageUri = null;
        } else if (callback != null) {
            this.webViewUploadCallback = uriValueCallback;
            callback.startImageIntent();
        } else {
            return false;
        }
        return true;
    }

    public void handleImageIntentResult(File filePath) {
        Uri result;
        if (filePath == null) {
            result = Uri.EMPTY;
        } else {
            result = Uri.fromFile(filePath);
        }

        if (webViewUploadCallback != null) {
            webViewUploadCallback.onReceiveValue(result);
            webViewUploadCallback = null;

            notifyUploadStarted(result);
        } else if (result != Uri.EMPTY) {
            pendingImageUri = result;
        }
    }

    private void notifyUploadStarted (Uri fileUri) {
        // Upload is reported only for a real file, not for the empty result.
        if (fileUri != Uri.EMPTY && callback != null) {
            callback.onUploadStarted();
        }
    }

    public interface Callback {
        void startImageIntent();

        void onUploadStarted();

        void onUnsupportedUploadPage();
    }

    private boolean webViewUploadSupported(){
        // Upload is treated as unsupported on Android 4.4.2
        return !"4.4.2".equals(Build.VERSION.RELEASE);
    }

    private boolean pageRequiresUpload (String url) {
        //NOTE: As long as no page requires an upload, it won't show any message
        return false;
    }
}
