// Stand-in for the Glide image loading library (com.bumptech.glide.Glide): only the chain the app
// calls, with(context).load(path).asBitmap()[.centerCrop()].into(imageView). It decodes the file
// on the calling thread, scaled down to about the view's size, and shows it; a video file shows
// one of its frames.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class Glide {

    private final Context context;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    public Request load(String path) {
        return new Request(context, path);
    }

    /** One load of a file into a view. */
    public static class Request {
        private final Context context;
        private final String path;
        private boolean centerCrop;

        Request(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        public Request asBitmap() {
            return this;
        }

        public Request centerCrop() {
            centerCrop = true;
            return this;
        }

        public void into(ImageView view) {
            if (centerCrop) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Bitmap bitmap = null;
            if (path != null && new File(path).isFile()) {
                bitmap = videoFrame(path);
                if (bitmap == null) {
                    bitmap = decode(path, targetSize(view));
                }
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                // A missing or unreadable file leaves the (possibly recycled) view empty.
                view.setImageDrawable(null);
            }
        }

        /** The view's size when known, else its layout size, else the screen's width. */
        private int targetSize(ImageView view) {
            int size = Math.max(view.getWidth(), view.getHeight());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (size <= 0 && lp != null) {
                size = Math.max(lp.width, lp.height);
            }
            if (size <= 0) {
                size = context.getResources().getDisplayMetrics().widthPixels;
            }
            return size;
        }

        private static Bitmap decode(String path, int size) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            int shorter = Math.min(options.outWidth, options.outHeight);
            while (shorter / (sample * 2) >= size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }

        /** A frame of the file when it is a video, else null. */
        private static Bitmap videoFrame(String path) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                return retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
