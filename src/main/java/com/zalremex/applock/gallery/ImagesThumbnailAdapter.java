/*
 * Shows either hidden images or hidden videos, chosen once in the constructor by whether the image
 * list is null, and keeps the select-mode marks in its public lists. Callers set isSelect and call
 * notifyDataSetChanged; the observer registered in the constructor then prunes or clears the marks
 * and refreshes the done button. Single-cell taps use notifyItemChanged instead, which does not
 * reach onChanged, so those taps leave the marks intact. Outside select mode, a tap on an image
 * opens ImagesPagerActivity and expects a result under REQUEST_PAGER. A tap on a video opens an
 * external player.
 */
package com.zalremex.applock.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalremex.applock.R;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.data.HideVideo;
import com.zalremex.applock.utils.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid of one folder's hidden images or videos. Outside select mode a tap opens the item; in
 * select mode a tap marks or unmarks it, and the marked items are what ImageActivity moves back.
 */
public class ImagesThumbnailAdapter extends RecyclerView.Adapter<ImagesThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * Request code for ImagesPagerActivity; the calling Activity receives the result under this
     * number in onActivityResult.
     */
    public static final int REQUEST_PAGER = 1250;

    /** The marked items. Never null, and never the lists the grid shows. */
    public ArrayList<HideImage> hideImages = new ArrayList<>();
    public ArrayList<HideVideo> hideVideos = new ArrayList<>();
    /**
     * Set from outside; cells show the change on the next notifyDataSetChanged, which also clears
     * the marks when this is false.
     */
    public boolean isSelect;

    private final Context context;
    private final RecyclerView recyclerView;
    // As in AlbumAdapter, a null image list puts the adapter in video mode.
    private final ArrayList<HideImage> images;
    private final ArrayList<HideVideo> videos;

    public ImagesThumbnailAdapter(Context context, ArrayList<HideImage> images, ArrayList<HideVideo> videos, RecyclerView recyclerView) {
        this.context = context;
        this.images = images;
        // In image mode the video list is dropped, so only one of the two lists is ever in use.
        this.videos = images == null ? videos : null;
        this.recyclerView = recyclerView;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // After a full refresh (select mode toggled, items moved back) only marks on items
                // still shown count, and none once select mode is off.
                if (!isSelect) {
                    hideImages.clear();
                    hideVideos.clear();
                } else if (ImagesThumbnailAdapter.this.images != null) {
                    // retainAll uses equals, which HideImage and HideVideo do not override, so a
                    // mark survives only if the very same object is still in the shown list; a
                    // reloaded list of new objects drops every mark.
                    hideImages.retainAll(ImagesThumbnailAdapter.this.images);
                } else {
                    hideVideos.retainAll(ImagesThumbnailAdapter.this.videos);
                }
                updateDoneButton();
            }
        });
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_image, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, int position) {
        // Recomputed on every bind from the grid's current width.
        setHeight(holder.itemView);
        String path;
        boolean marked;
        if (images != null) {
            HideImage hideImage = images.get(position);
            path = hideImage.getNewPathUrl();
            // contains compares by identity here too, so a cell counts as marked only when its own
            // object is in the mark list.
            marked = hideImages.contains(hideImage);
        } else {
            HideVideo hideVideo = videos.get(position);
            path = hideVideo.getNewPathUrl();
            marked = hideVideos.contains(hideVideo);
        }
        Glide.with(context).load(path)
                .asBitmap()
                .centerCrop()
                .into(holder.thumbnail);
        holder.videoIcon.setVisibility(images == null ? View.VISIBLE : View.GONE);
        // Outside select mode the check stays hidden even if the item is still in the mark list.
        holder.check.setVisibility(isSelect && marked ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, since a position captured at bind time goes stale after
                // inserts or removals.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (isSelect) {
                    toggleMark(position);
                } else if (images != null) {
                    openImage(position);
                } else {
                    playVideo(videos.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : videos.size();
    }

    private void toggleMark(int position) {
        if (images != null) {
            HideImage hideImage = images.get(position);
            // remove returns false when the item was not marked, so this one call both unmarks and
            // detects the case that needs an add.
            if (!hideImages.remove(hideImage)) {
                hideImages.add(hideImage);
            }
        } else {
            HideVideo hideVideo = videos.get(position);
            if (!hideVideos.remove(hideVideo)) {
                hideVideos.add(hideVideo);
            }
        }
        // notifyItemChanged does not trigger the observer's onChanged, so the mark just changed is
        // not pruned.
        notifyItemChanged(position);
        updateDoneButton();
    }

    /** ImageActivity's done button shows while anything is marked. */
    private void updateDoneButton() {
        // Only an Activity context has views to search; with any other context the button is left
        // as it is.
        if (context instanceof Activity) {
            View fabDone = ((Activity) context).findViewById(R.id.fabdone);
            if (fabDone != null) {
                fabDone.setVisibility(hideImages.isEmpty() && hideVideos.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void openImage(int position) {
        Intent intent = new Intent(context, ImagesPagerActivity.class);
        // FLAG_ACTIVITY_NO_USER_ACTION stops this activity from getting onUserLeaveHint while the
        // pager opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The pager gets the folder and the start position, not the image list itself.
        intent.putExtra(Utility.IMAGE_FILE_PATH, images.get(position).getParentDir());
        intent.putExtra(Utility.POSITION, Integer.valueOf(position));
        ((Activity) context).startActivityForResult(intent, REQUEST_PAGER);
    }

    private void playVideo(HideVideo hideVideo) {
        // The hidden file has no extension, so the type is given here.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the player open the content URI without any other access to the
        // app's files.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FileProvider turns the private path into a content URI; the authority must match a
        // provider this app declares, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(hideVideo.getNewPathUrl())), "video/*");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app can play this video.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Square cells: a row is as high as one column is wide. */
    private void setHeight(View v) {
        // For example, a grid measured at 1080 px with 3 columns gives cells 360 px high; the
        // division is integer, so any leftover pixels are dropped.
        int side = recyclerView.getMeasuredWidth() / recyclerView.getResources().getInteger(R.integer.num_columns_images);
        v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, side));
    }

    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView videoIcon;
        final ImageView check;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);
            videoIcon = (ImageView) itemView.findViewById(R.id.image_video_icon);
            check = (ImageView) itemView.findViewById(R.id.image_check);
        }
    }
}
