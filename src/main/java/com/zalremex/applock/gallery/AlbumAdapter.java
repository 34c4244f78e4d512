/*
 * Shows one grid cell per hidden album, in image mode or video mode. The mode depends on whether
 * an image list was given; every method tests hideImages for null to choose it. Each position
 * holds one database row whose parentDir names an album. Binding a cell sizes it from the list
 * width, loads that row's file as the thumbnail and queries the database for all rows of the same
 * folder to show their count. Tapping the thumbnail opens ImageActivity for that folder.
 */
package com.zalremex.applock.gallery;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalremex.applock.R;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.data.HideVideo;
import com.zalremex.applock.utils.Utility;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The Adapter for album recycler view.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ImageSampleViewHolder> {

    /**
     * Supplied and owned by the activity; used here only for the per-folder queries in
     * getHideImage and getHideVideo, and never released by the adapter.
     */
    private DatabaseHelper databaseHelper = null;
    Context context;
    RecyclerView recyclerView;
    ArrayList<HideImage> hideImages;
    ArrayList<HideVideo> hideVideos;
    /**
     * Hold the result of the latest per-folder query. Each bind overwrites them and then reads
     * them back through getHideImage or getHideVideo.
     */
    ArrayList<HideVideo> hideVideosGroupBy;
    ArrayList<HideImage> hideImagesGroupBy;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AlbumAdapter(Context context, ArrayList<HideImage> hideImages, ArrayList<HideVideo> hideVideos, RecyclerView recyclerView, DatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
        // Only one list is kept. A null image list selects video mode; otherwise the video
        // argument is ignored, even when it is non-null.
        if(hideImages == null) {
            this.hideVideos = hideVideos;
        } else {
            this.hideImages = hideImages;
        }
        this.recyclerView = recyclerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ImageSampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_album, parent, false);

        return new ImageSampleViewHolder(inflatedView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ImageSampleViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        setHeight(holder.itemView);
        final HideVideo hideVideo;
        final HideImage hideImage;
        // Same mode test as the constructor, so exactly one of hideImage and hideVideo is non-null
        // below.
        if(hideImages == null) {
            hideVideo = hideVideos.get(position);
            hideImage = null;
        } else {
            hideImage = hideImages.get(position);
            hideVideo = null;
        }

        if(hideImage != null) {
            holder.name.setText(hideImage.getParentDir());
            loadImage(hideImage.getNewPathUrl(), holder.thumbnail);
            // The count is the number of all rows in this folder, not the single row held at this
            // position. For example, a folder "Camera" with five hidden images shows "5". The
            // query runs on the calling thread at every bind.
            ArrayList<HideImage> hideImages = getHideImage(hideImage.getParentDir());
            if (hideImages != null) {
                holder.count.setText("" + hideImages.size());
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        // The boolean extra tells ImageActivity which media type to open: true
                        // here for images, false in the video branch. PARENT_DIR selects the
                        // folder.
                        intent.putExtra(Utility.IMAGE_FILE_PATH, true);
                        intent.putExtra(Utility.PARENT_DIR, hideImage.getParentDir());
                        context.startActivity(intent);
                    }
                });
            }
            // The icon is set in both branches, so a recycled holder shows the state for its
            // current item.
            holder.image_video_icon.setVisibility(View.GONE);
        } else {
            holder.image_video_icon.setVisibility(View.VISIBLE);
            holder.name.setText(hideVideo.getParentDir());
            loadImage(hideVideo.getNewPathUrl(), holder.thumbnail);
            ArrayList<HideVideo> hideVideos = getHideVideo(hideVideo.getParentDir());
            if (hideVideos != null) {
                holder.count.setText("" + hideVideos.size());
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra(Utility.IMAGE_FILE_PATH, false);
                        intent.putExtra(Utility.PARENT_DIR, hideVideo.getParentDir());
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the list of the active mode, matching the list that onBindViewHolder reads.
        return hideImages == null ? hideVideos.size() : hideImages.size();
    }

    /**
     * Row height is the list width divided by the column count. For example, 1080 px and 3 columns
     * gives 360 px, so with equal-width grid columns each cell is square. Before the list has been
     * measured its width is 0, and so is the row height.
     */
    public void setHeight(View v) {
        int screenWidth = recyclerView.getMeasuredWidth();
        int rowHeight = screenWidth / recyclerView
                .getResources().getInteger(R.integer.num_columns_albums);

        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
    }

    /**
     * Display image using path url to target imageview.
     */
    private void loadImage(String path, ImageView targetView) {
        // asBitmap asks Glide for a still bitmap, and centerCrop fills the square thumbnail by
        // cropping the overflow.
        Glide.with(context).load(path)
                .asBitmap()
                .centerCrop()
                .into(targetView);
    }

    private ArrayList<HideImage> getHideImage(String parentDir) {
        try {
            // Selects every row whose parentDir column equals the album name. On SQLException the
            // trace is printed and the field keeps its earlier value, which is then returned.
            hideImagesGroupBy = (ArrayList<HideImage>) databaseHelper.getHideImageDao().queryBuilder().where().eq("parentDir", parentDir).query();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return hideImagesGroupBy;
    }


    private ArrayList<HideVideo> getHideVideo(String parentDir) {
        try {
            // Video counterpart of getHideImage, querying the video table by the same parentDir
            // column.
            hideVideosGroupBy = (ArrayList<HideVideo>) databaseHelper.getHideVideoDao().queryBuilder().where().eq("parentDir", parentDir).query();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return hideVideosGroupBy;
    }

    /**
     * The view holder for each album view.
     * Updated for each album folder.
     */
    class ImageSampleViewHolder extends RecyclerView.ViewHolder {

        /**
         * The child views are looked up once per inflated cell and reused on every bind of that
         * holder.
         */
        protected final ImageView thumbnail;
        protected final TextView count;
        protected final TextView name;
        protected final RelativeLayout detailsLayout;
        protected final ImageView image_video_icon;

        public ImageSampleViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.album_thumbnail);
            count = (TextView) itemView.findViewById(R.id.album_count);
            name = (TextView) itemView.findViewById(R.id.album_name);
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.album_detail_layout);
            image_video_icon = (ImageView) itemView.findViewById(R.id.image_video_icon);
        }
    }
}
