/*
 * Exposed to page JavaScript: its annotated methods let the page store and read string values by
 * key through PreferenceUtils, and report a color change to the host's ColorChanger.
 */
package br.com.dalnorix.basewebview.webview;

import android.webkit.JavascriptInterface;

import br.com.dalnorix.basewebview.utils.PreferenceUtils;

/**
 * Java Script Interface designed to allow users to store their user edits across the app
 */
public class PreferencesJavascriptInterface {
    /**
     * Android calls JavascriptInterface methods on a background thread, not the UI thread.
     */
    private final ColorChanger colorChanger;

    public PreferencesJavascriptInterface(ColorChanger colorChanger){
        this.colorChanger = colorChanger;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setData(String key, String data) {
        PreferenceUtils.set(key, data);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getData(String key) {
        return PreferenceUtils.get(key);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void changeColor(String color) {
        colorChanger.onColorChanged(color);
    }

    public interface ColorChanger {
        void onColorChanged(String color);
    }
}
