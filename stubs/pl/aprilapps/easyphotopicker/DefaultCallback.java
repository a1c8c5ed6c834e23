/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which no package registry
 * here serves: only what this app calls, written from those calls.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

/**
 * Receives the outcome of {@link EasyImage#handleActivityResult}.
 */
public abstract class DefaultCallback {

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
