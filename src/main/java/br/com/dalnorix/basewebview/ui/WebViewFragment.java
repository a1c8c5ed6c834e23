/*
 * Shows the web app in a WebView and connects it to native features. The WebView gets a
 * BasicWebViewClient and a BasicWebChromeClient, both reporting back to this fragment, plus a
 * PreferencesJavascriptInterface named Android for status bar colors. Image uploads go through a
 * permission check and EasyImage, and contact requests go through a permission check and the
 * system contact picker. Results come back in onActivityResult and are routed by request code. A
 * connectivity subscription runs from onStart to onStop. The current url is saved and restored
 * across recreation, and back presses walk the WebView history before leaving the screen.
 */
package br.com.dalnorix.basewebview.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.dalnorix.basewebview.BuildConfig;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.nativebridge.NativeBridge;
import br.com.dalnorix.basewebview.ui.base.BaseFragment;
import br.com.dalnorix.basewebview.utils.ApplicationUtils;
import br.com.dalnorix.basewebview.utils.DialogUtils;
import br.com.dalnorix.basewebview.utils.NetworkState;
import br.com.dalnorix.basewebview.utils.PermissionUtils;
import br.com.dalnorix.basewebview.webview.BasicWebChromeClient;
import br.com.dalnorix.basewebview.webview.BasicWebViewClient;
import br.com.dalnorix.basewebview.webview.PreferencesJavascriptInterface;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class WebViewFragment extends BaseFragment implements BasicWebChromeClient.Callback,
                                                            BasicWebViewClient.WebviewCallback,
                                                            NativeBridge.Callback,
                                                            PreferencesJavascriptInterface.ColorChanger {
    /**
     * Appended once to the default user agent so the pages can tell they run inside the app.
     */
    private static final String ANDROID_USER_AGENT = "BaseWebviewAppAndroid";
    private static final String KEY_CURRENT_PAGE = "KEY_CURRENT_PAGE";
    /**
     * Separates contact picker results from EasyImage results in onActivityResult; any other code
     * is handed to EasyImage.
     */
    private static final int PICK_CONTACT_RC = 1234;

    private BasicWebChromeClient basicWebChromeClient;
    private BasicWebViewClient basicWebViewClient;
    private SystemBarTintManager tintManager;
    private WebView webView;
    private View loadingView;
    private View networkView;
    /**
     * Connectivity subscription created in onStart and disposed in onStop, so at most one exists
     * while the fragment is started.
     */
    private Disposable disposable;
    /**
     * Only one contact request is tracked; a second request before the picker returns overwrites
     * this id, and the first one never gets an answer.
     */
    private String lastCallbackId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.webview);
        loadingView = rootView.findViewById(R.id.view_loading);
        networkView = rootView.findViewById(R.id.view_network_error);
        tintManager = new SystemBarTintManager(getActivity());
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        // On unsupported versions the views are still returned but no page is loaded and no
        // clients are set; onResume then shows the not supported dialog.
        if (androidVersionIsSupported()) {
            configureWebView();
            // On first creation the app's home url is loaded; after recreation the url saved in
            // onSaveInstanceState is loaded instead.
            final String url = savedInstanceState == null ? BuildConfig.WEB_URL : savedInstanceState.getString(KEY_CURRENT_PAGE);
            webView.loadUrl(url);
            setupReloadCallback(rootView.findViewById(R.id.button_try_again));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (basicWebViewClient != null) {
            // Drops the listeners so the client no longer calls into a fragment whose views are
            // gone.
            basicWebViewClient.clearCallbacks();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pauses the WebView along with the fragment, and onResume resumes it, so page timers and
        // media do not run in the background.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        monitorNetworkState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The subscription is disposed and the field cleared, so the next onStart can subscribe
        // again.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (androidVersionIsSupported()) {
            // Cache mode is chosen again on each resume, because the Wi-Fi state may have changed
            // while the fragment was paused.
            configureCache(webView.getSettings());
            webView.onResume();
        } else {
            showDialogNotSupported();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PICK_CONTACT_RC) {
            handleContactPickerResult(resultCode, intent);
        } else {
            handleImageActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The url is read when state is saved, so the page open at that point is the one restored
        // in onCreateView.
        outState.putString(KEY_CURRENT_PAGE, webView.getUrl());
        super.onSaveInstanceState(outState);
    }

    /**
     *
     * @return true if back press was handled. False otherwise.
     */
    @Override
    public boolean handleBackPress() {
        boolean backHandled = true;
        // At the home or login url the press goes to BaseFragment, and its result decides whether
        // the activity handles it. Both urls are compared as exact strings, so a url that differs
        // only by a trailing slash or a query string takes the history path.
        if (BuildConfig.WEB_URL.equals(webView.getUrl()) || BuildConfig.LOGIN_URL.equals(webView.getUrl())) {
            backHandled = super.handleBackPress();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, the home page is loaded and the press counts as handled.
            // loadUrl clears the history, so the next back press lands on the home url and leaves
            // the screen.
            loadUrl(BuildConfig.WEB_URL);
        }
        return backHandled;
    }

    //BasicWebChromeClient.Callback
    @Override
    public void startImageIntent() {
        // Every outcome, whether denial, picker error, cancel or success, reaches
        // basicWebChromeClient.handleImageIntentResult, with a File only when an image was picked.
        PermissionUtils.checkPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_rationale_external_storage_images,
                new PermissionUtils.PermissionResultCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The result arrives in onActivityResult with a code other than
                        // PICK_CONTACT_RC, so it is passed to handleImageActivityResult.
                        EasyImage.openChooserWithGallery(
                                WebViewFragment.this,
                                getString(R.string.fragment_webview_image_chooser), 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        basicWebChromeClient.handleImageIntentResult(null);
                    }
                }
        );

    }

    @Override
    public void onUploadStarted() {
        ApplicationUtils.toast(getContext(), R.string.fragment_webview_upload_beginning);
    }

    @Override
    public void onUnsupportedUploadPage() {
        DialogUtils.show(getContext(),
                R.string.error_title,
                R.string.error_upload_not_supported,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current page is opened outside the app, where file uploads can work.
                        ApplicationUtils.openExternalLink(getContext(), webView.getUrl());
                    }
                }, R.string.global_ok, R.string.global_cancel);
    }

    //BasicWebViewClient.WebviewCallback
    @Override
    public void onPageFinished(WebView webView, String url) {
        setLoadingViewVisible(false);
    }

    @Override
    public void onStatusBarColorChanged(String color) {
        changeStatusBarColors(color);
    }

    @Override
    public void onReceivedError(WebView view) {
        setNetworkViewVisibility(true);
    }

    //NativeBridge.Callback
    @Override
    public void onContactsRequested(final String callbackId, String permissionRationale) {
        PermissionUtils.checkPermission(getContext(), android.Manifest.permission.READ_CONTACTS,
                permissionRationale == null ? getString(R.string.default_permission_rationale_read_contacts) : permissionRationale,
                new PermissionUtils.PermissionResultCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startContactsRequest(callbackId);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A permanent denial is flagged so the page can ask the user to enable the
                        // permission in settings instead of asking again.
                        if (response.isPermanentlyDenied()) {
                            basicWebViewClient.onContactsPermissionDenied(webView, callbackId, true);
                        } else {
                            basicWebViewClient.onContactsPermissionDenied(webView, callbackId, false);
                        }
                    }
                });
    }

    @Override
    public void onColorChanged(String color) {
        changeStatusBarColors(color);
    }

    private void handleImageActivityResult(int requestCode, int resultCode, Intent data) {
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                basicWebChromeClient.handleImageIntentResult(imageFile);
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                basicWebChromeClient.handleImageIntentResult(null);
                ApplicationUtils.toast(getContext(), R.string.error_image_pick, Toast.LENGTH_LONG);
                ApplicationUtils.logException(e);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                //Deletes the photo taken if the camera was canceled
                basicWebChromeClient.handleImageIntentResult(null);
                // Only camera captures leave a file to clean up; cancelling a gallery pick creates
                // no file.
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getContext());
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    private void startContactsRequest(String callbackId) {
        // The id is stored before the picker starts because the picker result does not carry it
        // back.
        lastCallbackId = callbackId;
        // Picking from the phone data URI returns a row that holds both the number and the display
        // name, as read in handleContactPickerResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, PICK_CONTACT_RC);
    }

    private void handleContactPickerResult(int resultCode, Intent data) {
        // When the picker is cancelled or fails, nothing is sent back to the page for
        // lastCallbackId.
        if (resultCode == Activity.RESULT_OK) {
            // Get the URI that points to the selected contact
            Uri contactUri = data.getData();
            Cursor cursor =  getContext().getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row of the returned URI is read; an empty cursor produces no
                    // reply.
                    if (cursor.moveToFirst()) {
                        // Retrieve the phone number and name from the URI
                        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String number = cursor.getString(phoneIndex);
                        String name = cursor.getString(nameIndex);
                        basicWebViewClient.onContactPicked(webView, number, name, lastCallbackId);
                    }
                } finally {
                    // The cursor is closed even if reading a column or sending the reply throws.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Sets click callback to our reload button in the xml
     */
    private void setupReloadCallback(View reloadView) {
        if (reloadView != null) {
            reloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadWebView();
                }
            });
        }
    }

    /**
     * @param url Url to be loaded
     *
     * Only loads this page if the webView already shows a page and it is not this url.
     * History is cleared before loading.
     */
    public void loadUrl(String url) {
        // Nothing is loaded when the WebView has no url yet or already shows this exact url.
        // History is cleared first, so back presses cannot return to pages from before the jump.
        if (webView != null && webView.getUrl() != null && !webView.getUrl().equals(url)) {
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }

    /**
     * Changes status bar color tint based on javascript interface input
     */
    public void changeStatusBarColors(String color) {
        try {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; anything else throws
            // IllegalArgumentException, and the status bar tint stays as it was.
            tintManager.setTintColor(Color.parseColor(color));
        } catch (Exception e) {
            //not a valid color, ignore exception
        }
    }

    /**
     * Sets network status listener to catch offline changes
     */
    private void monitorNetworkState() {
        // Connectivity is watched on an io thread and delivered on the main thread, where showing
        // a Toast is allowed. Only loss of connectivity is reported; a reconnection shows nothing.
        disposable = ReactiveNetwork.observeNetworkConnectivity(getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(@NonNull Connectivity connectivity) throws Exception {
                        if (!connectivity.isAvailable()) {
                            Toast.makeText(getContext(), R.string.global_network_disconnected, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Show alert dialog when the Android version is not supported.
     */
    private void showDialogNotSupported() {
        // The first listener closes the activity, and the second opens the home url in an external
        // app.
        DialogUtils.show(getContext(), R.string.error_title, R.string.error_not_supported,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationUtils.openExternalLink(getActivity(), BuildConfig.WEB_URL);
                    }
                },
                R.string.global_ok,
                R.string.global_cancel);
    }

    /**
     * @return true if the Android version is supported
     */
    private boolean androidVersionIsSupported() {
        // SDK_INT must be above KITKAT, so devices at KITKAT or lower are rejected.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    public void reloadWebView() {
        setLoadingViewVisible(true);
        webView.reload();
    }

    /**
     * Showing the error view also hides the loading view, so the two never show at once.
     */
    private void setNetworkViewVisibility(boolean networkVisibility) {
        if (networkVisibility) {
            setLoadingViewVisible(false);
            networkView.setVisibility(View.VISIBLE);
        } else {
            networkView.setVisibility(View.GONE);
        }
    }

    /**
     * Prevents access to webview, showing loading spinner
     */
    private void setLoadingViewVisible(boolean visible) {
        // Showing the loading view also hides the error view. The two methods call each other only
        // with false, which does not call back, so there is no loop.
        if (visible) {
            setNetworkViewVisibility(false);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void configureWebView() {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Called once here and again in onResume.
        configureCache(webSettings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This check is still needed because version checks above KITKAT also pass below
            // LOLLIPOP. From LOLLIPOP on, http resources on https pages are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //add identifier to userAgent, so pages we render know we are in the app.
        String userAgent = webSettings.getUserAgentString();
        // The check stops the marker from being added twice if the WebView's user agent already
        // ends with it.
        if (!userAgent.endsWith(ANDROID_USER_AGENT)) {
            userAgent += " " + ANDROID_USER_AGENT;
        }
        webSettings.setUserAgentString(userAgent);

        basicWebViewClient = new BasicWebViewClient();
        basicWebViewClient.addCallback(this);
        // The same fragment is registered for both page events and bridge actions; onDestroyView
        // removes these listeners.
        basicWebViewClient.addNativeBridgeCallback(this);
        // The chrome client gets the view client and this fragment, which handles image pick and
        // upload requests.
        basicWebChromeClient = new BasicWebChromeClient(basicWebViewClient, this);
        webView.setWebViewClient(basicWebViewClient);
        webView.setWebChromeClient(basicWebChromeClient);

        //Our Javascript interface, used to change the statusBar color per page
        webView.addJavascriptInterface(new PreferencesJavascriptInterface(this), "Android");
    }

    private void configureCache(WebSettings webSettings) {
        // Skips configuration when the activity is gone or finishing, or when external cache
        // storage does not exist.
        if (getActivity() != null && !getActivity().isFinishing() &&
                getActivity().getExternalCacheDir() != null &&
                getActivity().getExternalCacheDir().exists()) {
            // On Wi-Fi the usual cache rules apply; on any other connection cached copies are used
            // even if stale, and the network is used only when nothing is cached.
            int cacheMode = NetworkState.isConnectedToWifi(getActivity()) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
            webSettings.setCacheMode(cacheMode);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(getActivity().getExternalCacheDir().getPath());
        }
    }
}
