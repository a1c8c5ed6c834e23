/*
 * Parses bridge URLs made of the prefix, one separator character, a function name, another
 * separator, a callback id, a colon and a payload, then runs the share, status bar color or read
 * contacts action. handleUrl strips the prefix, handleJavascriptFunctionCall picks the action by
 * name, and each process method splits out the callback id and the payload. Share and color
 * requests answer the page at once through callJavascriptCallback. A contacts request only
 * notifies the registered Callback list; the page is answered later, when the host calls
 * onContactsPermissionDenied or onContactPicked with the same callback id.
 */
package br.com.dalnorix.basewebview.nativebridge;

import android.webkit.WebView;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.nativebridge.model.ContactResponse;
import br.com.dalnorix.basewebview.utils.ApplicationUtils;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between native code and webview. Actions can be triggered by loading a url of the form
 *
 * {@link #JAVASCRIPT_INTERFACE}.$function$callbackId:$params
 *
 * See {@link #handlesUrl(String)}
 *
 * Implemented functions: share, change status bar color and read contacts.
 */
public class NativeBridge {
    /**
     * Each name is matched with startsWith, and removePrefix then drops its length plus one
     * character, so the character that follows a name is never checked.
     */
    private static final String JAVASCRIPT_INTERFACE = "native-passarinho-js";
    private static final String SHARE_JAVASCRIPT_INTERFACE = "share";
    private static final String READ_CONTACTS_INTERFACE = "read_contacts_interface";
    private static final String CHANGE_STATUS_BAR_COLOR_INTERFACE = "change_status_bar_color";

    /**
     * Serializes ContactResponse objects into the data argument of the page callback.
     */
    private Gson gson = new Gson();
    /**
     * Listeners are notified in the order they were added, and a listener added twice is notified
     * twice.
     */
    private List<Callback> callbacks = new ArrayList<>();

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Is this url an invocation to our bridge?
     */
    public boolean handlesUrl(String url) {
        // Any url that starts with the prefix counts, so handleUrl should only be given urls for
        // which this returns true; a null url throws NullPointerException.
        return url.startsWith(JAVASCRIPT_INTERFACE);
    }

    /**
     * Handle url and trigger action from our bridge
     */
    public void handleUrl(WebView webView, String url) {
        // For native-passarinho-js.share.7:%7B...%7D this leaves share.7:%7B...%7D, which is then
        // matched by function name.
        String javascriptFunction = removePrefix(url, JAVASCRIPT_INTERFACE);
        handleJavascriptFunctionCall(webView, javascriptFunction);
    }

    /**
     * A name that matches none of the actions does nothing and sends no callback to the page.
     */
    private void handleJavascriptFunctionCall(WebView webView, String function) {
        if (function.startsWith(SHARE_JAVASCRIPT_INTERFACE)) {
            processShareRequest(webView, function);
        } else if (function.startsWith(CHANGE_STATUS_BAR_COLOR_INTERFACE)) {
            processStatusBarColorChangeRequest(webView, function);
        } else if (function.startsWith(READ_CONTACTS_INTERFACE)) {
            processReadContactsRequest(function);
        }
    }

    private void processShareRequest(WebView webView, String function) {
        String shareFunctionData = removePrefix(function, SHARE_JAVASCRIPT_INTERFACE);
        // With share.7:payload reduced to 7:payload, the id is 7, and removing the id plus the
        // colon leaves payload.
        String callbackId = getCallbackIdFromFunctionData(shareFunctionData);
        String shareText = getShareText(removePrefix(shareFunctionData, callbackId));
        if (shareText != null) {
            ApplicationUtils.createShareChooser(webView.getContext(), R.string.share_title, shareText);
        }
        // The page gets an empty array even when shareText is null and no chooser was shown.
        callJavascriptCallback(webView, callbackId, null);
    }

    private void processReadContactsRequest(String function) {
        String readContactsFunctionData = removePrefix(function, READ_CONTACTS_INTERFACE);
        String callbackId = getCallbackIdFromFunctionData(readContactsFunctionData);
        String contactsPermissionData = removePrefix(readContactsFunctionData, callbackId);
        String rationale = getContactsPermissionRationale(contactsPermissionData);

        // No reply is sent here; the listener keeps the callback id until it reports back through
        // onContactsPermissionDenied or onContactPicked.
        for (Callback callback : callbacks) {
            callback.onContactsRequested(callbackId, rationale);
        }
    }

    /**
     * Returns the message field of the URL-decoded JSON payload, or null if decoding or parsing
     * fails or message is missing, because getString throws JSONException for an absent key.
     */
    private String getContactsPermissionRationale(String contactsPermissionData) {
        String permissionRationale = null;
        try {
            contactsPermissionData = URLDecoder.decode(contactsPermissionData, "UTF-8");
            JSONObject json = new JSONObject(contactsPermissionData);
            permissionRationale = json.getString("message");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return permissionRationale;
    }

    private void processStatusBarColorChangeRequest(WebView webView, String function) {
        String changeStatusBarColorFunctionData = removePrefix(function, CHANGE_STATUS_BAR_COLOR_INTERFACE);
        String callbackId = getCallbackIdFromFunctionData(changeStatusBarColorFunctionData);
        // The color is passed on exactly as it follows the callback id, without URL decoding or
        // validation.
        String newColor = removePrefix(changeStatusBarColorFunctionData, callbackId);
        for (Callback callback : callbacks) {
            callback.onStatusBarColorChanged(newColor);
        }
        callJavascriptCallback(webView, callbackId, null);
    }

    /**
     * Builds the text to share.
     * @param functionData url encoded JSON, like
     *
     * {"link":"https:\/\/google.com","text":"World! "}
     *
     * We need to parse the JSON to extract the text and link parameters.
     *
     * @return the text followed by the link, or null if it could not be parsed
     */
    private String getShareText(String functionData) {
        try {
            functionData = URLDecoder.decode(functionData, "UTF-8");
            JSONObject json = new JSONObject(functionData);

            //it sends link and text
            String text = json.getString("text");
            String url = json.getString("link");
            return text + " " + url;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Drops prefix.length()+1 characters whatever they are, so string must be at least that long
     * or substring throws StringIndexOutOfBoundsException.
     */
    private String removePrefix(String string, String prefix) {
        //removes our prefix plus one separator character
        return string.substring(prefix.length()+1, string.length());
    }

    /**
     * Takes everything before the first colon; with no colon, indexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    private String getCallbackIdFromFunctionData(String functionData) {
        int index = functionData.indexOf(":");
        return functionData.substring(0, index);
    }

    private void callJavascriptCallback(WebView webView, String callbackId, String data) {
        // Data is wrapped as a one-element array, so id 7 with data {"permissionGranted":false}
        // gives NativeBridge.resultForCallback(7, [{"permissionGranted":false}]), and null data
        // gives an empty array. The script's result is discarded because no result callback is
        // passed.
        String script = "NativeBridge.resultForCallback("+toCallbackIdLiteral(callbackId)+", "+(data == null ? "[]" : ("["+data+"]"))+")";
        webView.evaluateJavascript(script, null);
    }

    private String toCallbackIdLiteral(String callbackId) {
        // Numeric ids such as 7 or -1.5 go in unquoted; anything else, such as abc, becomes the
        // JSON string literal "abc", with any quotes and backslashes escaped.
        if (callbackId != null && callbackId.matches("-?\\d+(\\.\\d+)?")) {
            return callbackId;
        }
        return JSONObject.quote(callbackId);
    }

    /**
     * Implemented by the host to carry out actions that need Android UI or runtime permissions.
     */
    public interface Callback {
        void onContactsRequested(String callbackId, String rationale);
        void onStatusBarColorChanged(String color);
    }

    /**
     * Sends a ContactResponse with permissionGranted false and the given permanent flag; name and
     * phone stay null.
     */
    public void onContactsPermissionDenied(WebView webView, String callbackId, boolean isPermanent) {
        callJavascriptCallback(webView, callbackId, gson.toJson(new ContactResponse(false, isPermanent)));
    }

    public void onContactPicked(WebView webView, String phone, String contactName, String callbackId) {
        callJavascriptCallback(webView, callbackId, gson.toJson(new ContactResponse(contactName, phone)));
    }
}
