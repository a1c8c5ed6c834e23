/*
 * Checks the page's file upload. The WebChromeClient's file chooser asks for the storage
 * permission through Dexter, starts an image chooser for a result, and answers the page's
 * callback, collected here in pageAnswers. The answer is the picked file's Uri, or Uri.EMPTY on
 * cancel, denial or an unreadable pick. It also checks that an image handed over while no page is
 * waiting is kept for the next request.
 */
package br.com.dalnorix.basewebview.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.BuildConfig;
import br.com.dalnorix.basewebview.Phone;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.webview.BasicWebChromeClient;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.aprilapps.easyphotopicker.EasyImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    /**
     * Fixed bytes are written to each temp image and compared after the round trip, which shows
     * the answered Uri holds the same content.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private WebViewActivity activity;
    private WebView webView;
    /**
     * Each callback's Uri array is appended here in order, so every answer adds one element in
     * these tests.
     */
    private final List<Uri> pageAnswers = new ArrayList<>();

    @Before
    public void launch() {
        activity = Phone.launch(null).get();
        webView = Phone.webView(activity);
    }

    @Test
    public void pickedGalleryImageReachesThePage() throws IOException {
        Intent chooser = pageRequestsAFile(true);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.fragment_webview_image_chooser), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        // The answered Uri must be a readable file holding the same bytes; only the content is
        // compared, not the path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(newImage())));
        assertEquals(1, pageAnswers.size());
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(pageAnswers.get(0).getPath()).toPath()));
        assertEquals(activity.getString(R.string.fragment_webview_upload_beginning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOrDenialAnswersEmpty() {
        Intent chooser = pageRequestsAFile(true);
        // The chooser's camera option leaves a file behind before any result arrives, and a cancel
        // has to delete it.
        File cameraFile = EasyImage.lastlyTakenButCanceledPhoto(activity);
        assertTrue(cameraFile.exists());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(Uri.EMPTY), pageAnswers);
        assertFalse(cameraFile.exists());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pageRequestsAFile(false);
        assertEquals(Arrays.asList(Uri.EMPTY, Uri.EMPTY), pageAnswers);
        // Neither the cancel nor the denial shows a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreadablePickToastsAnError() {
        Intent chooser = pageRequestsAFile(true);
        // A Uri to a file that does not exist makes the read fail. The page still gets one empty
        // answer, and the user gets the error toast.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/missing/image.png"))));
        assertEquals(Collections.singletonList(Uri.EMPTY), pageAnswers);
        assertEquals(activity.getString(R.string.error_image_pick), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagePickedWhileNoPageWaitsGoesToTheNextRequest() throws IOException {
        BasicWebChromeClient chromeClient = (BasicWebChromeClient) shadowOf(webView).getWebChromeClient();
        File image = newImage();
        // The image arrives before the page has asked. The page's finished load then clicks its
        // first tc-button-file element through a javascript: URL, and the stored image answers
        // that request without starting a chooser.
        chromeClient.handleImageIntentResult(image);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.WEB_URL);
        assertEquals("javascript:document.getElementsByClassName('tc-button-file')[0].click()", shadowOf(webView).getLastLoadedUrl());

        chromeClient.onShowFileChooser(webView, uris -> pageAnswers.addAll(Arrays.asList(uris)), null);
        assertEquals(Collections.singletonList(Uri.fromFile(image)), pageAnswers);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(activity.getString(R.string.fragment_webview_upload_beginning), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The page's file input asks for a file; the storage permission is granted or denied. Returns
     * the chooser that the app started, or null.
     */
    private Intent pageRequestsAFile(boolean granted) {
        // A grant is set before the chooser opens so the permission check passes. On the denied
        // path, the prompt is answered with PERMISSION_DENIED and no chooser is returned.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> pageAnswers.addAll(Arrays.asList(uris)), null);
        DexterActivity dexter = Phone.startDexter();
        if (!granted) {
            Phone.answerPermission(dexter, PackageManager.PERMISSION_DENIED);
            return null;
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static File newImage() throws IOException {
        File image = File.createTempFile("picked", ".png");
        Files.write(image.toPath(), IMAGE);
        return image;
    }
}
