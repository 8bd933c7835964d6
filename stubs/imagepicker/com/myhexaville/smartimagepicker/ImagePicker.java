/*
 * Stand-in for the image picker library that AddClientFragment uses, which no registry here
 * serves. It holds only the members the app calls, written from those calls: it asks the system
 * for an image on behalf of the fragment and hands the picked image's Uri to the listener. It does
 * not crop (setWithImageCrop is accepted and ignored) and offers no camera capture.
 */
package com.myhexaville.smartimagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public class ImagePicker {
    public static final int PICK_IMAGE_REQUEST_CODE = 4021;

    public interface OnImagePickedListener {
        void onImagePicked(Uri imageUri);
    }

    private final Activity activity;
    private final Fragment fragment;
    private final OnImagePickedListener listener;

    public ImagePicker(Activity activity, Fragment fragment, OnImagePickedListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    public ImagePicker setWithImageCrop(int aspectRatioX, int aspectRatioY) {
        return this;
    }

    /** Opens the system's chooser for an image; the result comes back to the fragment. */
    public void choosePicture(boolean includeCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, "Select Picture");
        if (fragment != null) {
            fragment.startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE);
        } else {
            activity.startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE);
        }
    }

    /** Hands the picked image's Uri to the listener when the result is this picker's. */
    public void handleActivityResult(int resultCode, int requestCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            listener.onImagePicked(data.getData());
        }
    }
}
