/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which no package registry
 * here serves: only what this app calls, written from those calls.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery or the camera, through one chooser, into a file of the app's.
 * The camera's file and the caller's type are kept in preferences, so they outlive the app's
 * process while the camera runs.
 */
public class EasyImage {
    private static final int REQUEST_CODE = 0x3A11;
    private static final String FOLDER = "EasyImage";
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_PHOTO_PATH = "photo_path";
    private static final String KEY_TYPE = "type";

    public enum ImageSource {
        GALLERY, CAMERA
    }

    /**
     * Starts a chooser over a gallery pick, with a camera capture beside it that writes into a new
     * file of the app's. Without that file the chooser offers the gallery alone.
     */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.getContext();
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        SharedPreferences.Editor editor = preferences(context).edit().putInt(KEY_TYPE, type).remove(KEY_PHOTO_PATH);
        try {
            File photo = newFile(context, ".jpg");
            Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".easyphotopicker.fileprovider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri(null, photoUri));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            editor.putString(KEY_PHOTO_PATH, photo.getPath());
        } catch (IOException e) {
            // no camera file, so no camera
        }
        editor.commit();
        fragment.startActivityForResult(chooser, REQUEST_CODE);
    }

    /**
     * Answers a result of {@link #openChooserWithGallery}; other request codes are ignored. A result
     * that carries a Uri came from the gallery, one without it from the camera.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        Uri picked = data == null ? null : data.getData();
        ImageSource source = picked == null ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source, type);
            return;
        }
        File photo = lastlyTakenButCanceledPhoto(activity);
        File image;
        try {
            if (source == ImageSource.GALLERY) {
                image = copyToFile(activity, picked);
                if (photo != null) photo.delete();
            } else if (photo != null && photo.length() > 0) {
                image = photo;
            } else {
                throw new IOException("The camera wrote no photo");
            }
        } catch (IOException | RuntimeException e) {
            callback.onImagePickerError(e, source, type);
            return;
        }
        preferences(activity).edit().remove(KEY_PHOTO_PATH).commit();
        callback.onImagePicked(image, source, type);
    }

    /**
     * @return the file given to the camera by the last chooser, or null if there is none
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = preferences(context).getString(KEY_PHOTO_PATH, null);
        return path == null || !new File(path).exists() ? null : new File(path);
    }

    private static File copyToFile(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = newFile(context, extension == null ? "" : "." + extension);
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
        }
        return file;
    }

    private static File newFile(Context context, String suffix) throws IOException {
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return File.createTempFile("image", suffix, folder);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
