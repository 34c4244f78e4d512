/*
 * Lists the hidden images or videos stored for one folder in a grid and lets the user move them
 * back to where they came from. setData reads the folder and a media-type flag from an intent,
 * loads the matching rows through the ORMLite helper and hands them to ImagesThumbnailAdapter. It
 * runs at creation and again when the pager activity returns an OK result. The done button asks
 * for confirmation and then runs ShowImages, which shows a blocking progress dialog, restores the
 * adapter's items off the UI thread, then refreshes the grid and leaves once the folder is empty.
 * The database helper is opened lazily and released in onDestroy, which also starts a backup.
 */
package com.zalremex.applock.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalremex.applock.R;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.data.HideVideo;
import com.zalremex.applock.receiver.BackupIntentService;
import com.zalremex.applock.utils.Utility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import net.yazeed44.imagepicker.ui.SpacesItemDecoration;

public class ImageActivity extends AppCompatActivity {
    ImagesThumbnailAdapter imagesThumbnailAdapter;
    protected RecyclerView mImagesRecycler;

    FloatingActionButton fabDone;
    /**
     * Rows loaded for the folder. setData fills one of these two depending on the intent's flag,
     * and restoring removes entries, so an empty list means nothing is left to show.
     */
    ArrayList<HideImage> hideImagesGroupBy;
    ArrayList<HideVideo> hideVideosGroupBy;
    /**
     * Created in ShowImages.onPreExecute; onUserLeaveHint checks whether it is showing to decide
     * between ending the process now or after the restore run.
     */
    ProgressDialog progressDialog;
    private DatabaseHelper databaseHelper = null;
    /** Set when the user leaves during a restore run; the run ends the process once it is done. */
    boolean leftWhileShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImagesRecycler = (RecyclerView) findViewById(R.id.recyclerview);
        fabDone = (FloatingActionButton) findViewById(R.id.fabdone);
        fabDone.setVisibility(View.GONE);
        mImagesRecycler.setHasFixedSize(true);
        // The column count comes from a resource, so the grid width can differ by device
        // configuration.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources()
                .getInteger(R.integer.num_columns_images));
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mImagesRecycler.setLayoutManager(gridLayoutManager);
        mImagesRecycler.addItemDecoration(new SpacesItemDecoration(getResources()
                .getDimensionPixelSize(R.dimen.image_spacing)));
        // Without extras no adapter is created and the grid stays empty.
        if (getIntent().getExtras() != null) {
            setData(getIntent());
        }

        fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ImageActivity.this)
                        .setTitle("App lock")
                        .setMessage("Do you really want to move this images in your gallery?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The restore runs in an AsyncTask so that file renames and
                                // database deletes happen off the UI thread.
                                new ShowImages().execute();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only redraws the grid and closes the dialog.
                                imagesThumbnailAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Reads the folder name, which is also the title, and the IMAGE_FILE_PATH flag: true loads
     * images, false loads videos. A null query result is replaced by an empty list, so the adapter
     * gets a list for the chosen type and null for the other. Any exception is logged and leaves
     * the previous adapter in place.
     */
    private void setData(Intent intent) {
        Log.d("TAG","setData: ");
        String parentDir = intent.getStringExtra(Utility.PARENT_DIR);

        getSupportActionBar().setTitle(parentDir);
        boolean isImagePath = intent.getBooleanExtra(Utility.IMAGE_FILE_PATH, false);

        try {
            if (isImagePath) {
                hideImagesGroupBy = getHideImage(parentDir, this);
                if(hideImagesGroupBy != null) {
                    imagesThumbnailAdapter = new ImagesThumbnailAdapter(this, hideImagesGroupBy, null, mImagesRecycler);
                } else
                {
                    imagesThumbnailAdapter = new ImagesThumbnailAdapter(this, new ArrayList<HideImage>(), null, mImagesRecycler);
                }
            } else {
                hideVideosGroupBy = getHideVideo(parentDir, this);
                if(hideVideosGroupBy != null) {
                    imagesThumbnailAdapter = new ImagesThumbnailAdapter(this, null, hideVideosGroupBy, mImagesRecycler);
                } else
                {
                    imagesThumbnailAdapter = new ImagesThumbnailAdapter(this, null, new ArrayList<HideVideo>(), mImagesRecycler);
                }
            }
            mImagesRecycler.setAdapter(imagesThumbnailAdapter);
        } catch (Exception e)
        {
            Log.v("TAG","setData" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the ShowImages background thread. For each adapter item whose hidden file exists it
     * renames the file back to its old path; only if the rename succeeds is the row deleted, the
     * item dropped from the folder list and the file added to the system media store. If the
     * hidden file is gone, the row is deleted anyway. A failed rename leaves both file and row as
     * they were.
     */
    public void showImages() {
        if(imagesThumbnailAdapter.hideImages.size() > 0) {
            for (HideImage hideImage : imagesThumbnailAdapter.hideImages) {
                File from = new File(hideImage.getNewPathUrl());
                if (from.exists()) {
                    File to = new File(hideImage.getOldPathUrl());
                    boolean restored = from.renameTo(to);
                    if (restored) {
                        try {
                            Dao<HideImage, Integer> hideImageDao = getHelper().getHideImageDao();
                            hideImageDao.deleteById(hideImage.imageId);
                            // Removing the item here is what lets onPostExecute see an empty list
                            // and leave the screen.
                            hideImagesGroupBy.remove(hideImage);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        Utility.insSysMediaImage(hideImage, this);
                    }
                } else {
                    // we don't have this file just remove from db
                    try {
                        Dao<HideImage, Integer> hideImageDao = getHelper().getHideImageDao();
                        hideImageDao.deleteById(hideImage.imageId);
                        hideImagesGroupBy.remove(hideImage);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Same steps for videos, which the adapter holds only when the folder was opened for
        // videos.
        if(imagesThumbnailAdapter.hideVideos.size() > 0) {
            for (HideVideo hideVideo : imagesThumbnailAdapter.hideVideos) {
                File from = new File(hideVideo.getNewPathUrl());
                if (from.exists()) {
                    File to = new File(hideVideo.getOldPathUrl());
                    boolean restored = from.renameTo(to);
                    if (restored) {
                        try {
                            Dao<HideVideo, Integer> hideVideoDao = getHelper().getHideVideoDao();
                            hideVideoDao.deleteById(hideVideo.videoId);
                            hideVideosGroupBy.remove(hideVideo);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        Utility.insSysMediaVideo(hideVideo, this);
                    }
                } else {
                    // we don't have this file just remove from db
                    try {
                        Dao<HideVideo, Integer> hideVideoDao = getHelper().getHideVideoDao();
                        hideVideoDao.deleteById(hideVideo.videoId);
                        hideVideosGroupBy.remove(hideVideo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pager returns the folder with IMAGE_FILE_PATH set to true, so setData reloads this
        // folder's images.
        if (requestCode == ImagesThumbnailAdapter.REQUEST_PAGER) {
            Log.i("TAG","onActivityResult: ");
            if (resultCode == RESULT_OK) {
                setData(data);
                // Leaves when every image of the folder was restored in the pager.
                if(hideImagesGroupBy != null && hideImagesGroupBy.size() == 0)
                {
                    onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_select) {
            // Toggles the adapter's selection mode; the notify below redraws every cell in the new
            // mode.
            if(!imagesThumbnailAdapter.isSelect) {
                Log.i("TAG","onOptionsItemSelected: " + imagesThumbnailAdapter.isSelect);
                imagesThumbnailAdapter.isSelect = true;
            }
            else
            {
                Log.i("TAG","onOptionsItemSelected: " + imagesThumbnailAdapter.isSelect);
                imagesThumbnailAdapter.isSelect = false;
            }
            imagesThumbnailAdapter.notifyDataSetChanged();
            return true;

        } else if(id == android.R.id.home)
        {
            // Up just finishes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Acquires the shared ORMLite helper once and caches it; onDestroy releases it.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this , DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onUserLeaveHint () {
        super.onUserLeaveHint();
        // Leaving by user action, such as pressing Home, ends the whole process, so onDestroy,
        // with its backup and helper release, does not run on this path. A restore run in
        // progress (its dialog showing) is let finish first, and ends the process itself.
        if (progressDialog != null && progressDialog.isShowing()) {
            leftWhileShowing = true;
        } else {
            System.exit(0);
        }
    }
    private ArrayList<HideImage> getHideImage(String parentDir, Context context)
    {
        try {
            // The query result is cast to ArrayList; on SQLException the field keeps whatever it
            // held before, and that is returned.
            hideImagesGroupBy = (ArrayList<HideImage>) getHelper(context).getHideImageDao().queryBuilder()
                    .where().eq("parentDir", parentDir)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return hideImagesGroupBy;
    }

    private ArrayList<HideVideo> getHideVideo(String parentDir, Context context)
    {
        try {
            hideVideosGroupBy = (ArrayList<HideVideo>) getHelper(context).getHideVideoDao().queryBuilder()
                    .where().eq("parentDir", parentDir)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return hideVideosGroupBy;
    }

    /**
     * Same as getHelper but with a given context; both share the databaseHelper field, so only one
     * helper is acquired.
     */
    private DatabaseHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context , DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Wraps showImages with a non-cancelable progress dialog and does the UI updates once the
     * background work ends.
     */
    private class ShowImages extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            showImages();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
            imagesThumbnailAdapter.notifyDataSetChanged();
            // For an image folder with no videos loaded, only this check fires; both lists being
            // empty would call onBackPressed twice.
            if(hideImagesGroupBy != null && hideImagesGroupBy.size() == 0)
            {
                onBackPressed();
            }
            if(hideVideosGroupBy != null && hideVideosGroupBy.size() == 0)
            {
                onBackPressed();
            }
            // Completes the exit that onUserLeaveHint deferred while this run was in progress.
            if (leftWhileShowing) {
                System.exit(0);
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ImageActivity.this);
            // Not cancelable, so the user cannot dismiss it while files are being moved.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    @Override
    protected void onDestroy() {
        // A backup is started each time this screen is destroyed, before the helper is released.
        BackupIntentService.startActionBackup(this);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }
}
