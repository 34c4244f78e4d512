// Stand-in for the image picker library's entry point (net.yazeed44.imagepicker.util.Picker): the
// Builder the app calls opens PickerActivity, which lists the device's images and/or videos from
// MediaStore and hands the marked ones to the PickListener (or calls onCancel).
package net.yazeed44.imagepicker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.ui.PickerActivity;

import java.util.ArrayList;

public class Picker {

    /** The picking screen always lets several items be marked, the one mode the app asks for. */
    public enum PickMode { MULTIPLE_IMAGES }

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    public static final String EXTRA_THEME = "net.yazeed44.imagepicker.theme";
    public static final String EXTRA_IMAGES = "net.yazeed44.imagepicker.images";
    public static final String EXTRA_VIDEOS = "net.yazeed44.imagepicker.videos";
    public static final String EXTRA_BACK_BUTTON = "net.yazeed44.imagepicker.back_button";

    /** The listener of the one pick that is open; an Intent cannot carry it. */
    private static PickListener pendingListener;

    private final Builder builder;

    private Picker(Builder builder) {
        this.builder = builder;
    }

    public void startActivity() {
        pendingListener = builder.listener;
        Intent intent = new Intent(builder.context, PickerActivity.class);
        // Opening the picker is not the user leaving the calling screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (!(builder.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_THEME, builder.theme);
        intent.putExtra(EXTRA_IMAGES, builder.imagesEnabled);
        intent.putExtra(EXTRA_VIDEOS, builder.videosEnabled);
        intent.putExtra(EXTRA_BACK_BUTTON, builder.backButton);
        builder.context.startActivity(intent);
    }

    /** Ends the open pick: the picked items, or onCancel when there are none. Later calls do nothing. */
    public static void finishPick(ArrayList<ImageEntry> picked) {
        PickListener listener = pendingListener;
        pendingListener = null;
        if (listener == null) {
            return;
        }
        if (picked == null || picked.isEmpty()) {
            listener.onCancel();
        } else {
            listener.onPickedSuccessfully(picked);
        }
    }

    public static class Builder {
        private final Context context;
        private final PickListener listener;
        private final int theme;
        private boolean imagesEnabled = true;
        private boolean videosEnabled;
        private boolean backButton;

        public Builder(Context context, PickListener listener, int theme) {
            this.context = context;
            this.listener = listener;
            this.theme = theme;
        }

        public Builder setPickMode(PickMode pickMode) {
            return this;
        }

        public Builder setVideosEnabled(boolean videosEnabled) {
            this.videosEnabled = videosEnabled;
            return this;
        }

        public Builder setImagesEnabled(boolean imagesEnabled) {
            this.imagesEnabled = imagesEnabled;
            return this;
        }

        /** Shows an up button in the picker's action bar, which leaves it like back does. */
        public Builder setBackBtnInMainActivity(boolean backButton) {
            this.backButton = backButton;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
