/*
 * Lists the hidden albums of one media type and adds new files to them. The type is images or
 * videos, set by the isMediaTypeVideo intent extra. The add button opens a picker limited to that
 * type. The picked entries come back through onPickedSuccessfully, which runs the HideImages task.
 * That task moves each file into a hidden app folder on a worker thread, records it in the
 * database, removes it from MediaStore, and then rebuilds the grid. setAdapter reloads the albums
 * from the database in onCreate, in onResume and after each hide run. The database helper is
 * fetched lazily and released in onDestroy. Leaving the app through onUserLeaveHint ends the
 * process.
 */
package com.zalremex.applock.gallery;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
import java.util.Date;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

public class GalleryActivity extends AppCompatActivity implements Picker.PickListener {

    RecyclerView recyclerView;
    TextView gallery_empty;
    GridLayoutManager gridLayoutManager;
    private ArrayList<ImageEntry> mSelectedImages;
    /**
     * Fetched lazily by getHelper, shared with each AlbumAdapter, and released in onDestroy.
     */
    private DatabaseHelper databaseHelper = null;
    /**
     * Created in onPreExecute of each hide run. onUserLeaveHint reads isShowing on it to tell
     * whether a run is in progress.
     */
    ProgressDialog progressDialog;
    ArrayList<HideImage> hideImages;
    ArrayList<HideVideo> hideVideos;
    FloatingActionButton fabAdd;
    /**
     * Defaults to false, so without the extra the activity acts as the image vault. It drives the
     * bar colour and title, the picker's media filter and the adapter mode.
     */
    boolean isMediaTypeVideo;
    /** Set when the user leaves during a hide run; the run ends the process once it is done. */
    boolean leftWhileHiding;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        gallery_empty = (TextView) findViewById(R.id.gallery_empty);

        // AlbumAdapter sizes rows from the same R.integer.num_columns_albums, so cells stay square.
        gridLayoutManager = new GridLayoutManager(GalleryActivity.this, getResources().getInteger(R.integer.num_columns_albums));
        recyclerView.setLayoutManager(gridLayoutManager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fabAdd = (FloatingActionButton) findViewById(R.id.fab_add);

        if(getIntent().getExtras() != null) {
            isMediaTypeVideo = getIntent().getBooleanExtra("isMediaTypeVideo", false);
        }

        if(isMediaTypeVideo) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.video_background)));
            getSupportActionBar().setTitle(R.string.video_vault);
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.image_background)));
            getSupportActionBar().setTitle(R.string.photo_vault);
        }

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Images and videos are enabled as opposites, so the picker offers only this
                // vault's media type. The result returns through the PickListener callbacks this
                // activity implements.
                new Picker.Builder(GalleryActivity.this, GalleryActivity.this, R.style.MIP_theme)
                        .setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                        .setVideosEnabled(isMediaTypeVideo)
                        .setImagesEnabled(!isMediaTypeVideo)
                        .setBackBtnInMainActivity(true)
                        .build()
                        .startActivity();
            }
        });

        setAdapter();
    }

    /**
     * Queries one row per album. With rows, it installs a new adapter in the matching mode,
     * passing null for the other list. With none, it hides the grid and shows the empty message.
     */
    private void setAdapter() {
        if(isMediaTypeVideo) {
            getAllHideVideos();
            if(hideVideos.size()>0) {
                recyclerView.setVisibility(View.VISIBLE);
                gallery_empty.setVisibility(View.GONE);
                recyclerView.setAdapter(new AlbumAdapter(GalleryActivity.this, null, hideVideos, recyclerView, getHelper()));
            } else {
                recyclerView.setVisibility(View.GONE);
                gallery_empty.setVisibility(View.VISIBLE);
                gallery_empty.setText("There is no video in Video Vault.");
            }
        } else {
            getAllHideImages();
            if(hideImages.size()>0) {
                recyclerView.setVisibility(View.VISIBLE);
                gallery_empty.setVisibility(View.GONE);
                recyclerView.setAdapter(new AlbumAdapter(GalleryActivity.this, hideImages, null, recyclerView, getHelper()));
            } else {
                recyclerView.setVisibility(View.GONE);
                gallery_empty.setVisibility(View.VISIBLE);
                gallery_empty.setText("There is no image in Image Vault.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        super.onActivityResult(requestCode, resultCode, imageData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();

        // The action bar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
        // The selection is kept in a field because hideImages reads it on the task's worker
        // thread.
        mSelectedImages = images;
        new HideImages().execute();
        Log.d("TAG", "Picked images  " + images.toString());
    }

    @Override
    public void onCancel() {

    }

    /**
     * Runs on the HideImages worker thread. Each picked entry is skipped if its file is missing;
     * otherwise it is moved, and on success it gets a database row and its MediaStore entries are
     * removed. The backup service starts afterwards in every case, including an empty selection or
     * a failed DAO lookup.
     */
    public void hideImages() {
        if (mSelectedImages != null && mSelectedImages.size() > 0) {
            Dao<HideVideo, Integer> daoHideVideos = null;
            // The DAOs are fetched once before the loop. An SQLException at this point skips the
            // whole batch, while a failed create later loses only that row.
            try {
                daoHideVideos = getHelper().getHideVideoDao();
                Dao<HideImage, Integer> daoHideImages = getHelper().getHideImageDao();

                for (ImageEntry imageEntry : mSelectedImages) {
                    Log.i("TAG", "hideImages: " + imageEntry.imageId);
                    File from = new File(imageEntry.path);
                    Log.i("TAG", "hideImages: " + imageEntry.path + "-------" + from.getName() + "--" + from.getParentFile().getName());

                    if (!from.exists()) {
                        continue;
                    }

                    // Move into the hidden app folder, keeping the album name and dropping the extension
                    File to = imageEntry.isVideo ?
                            new File(Utility.createAppDir("/.appLockAndroid/.video" + File.separator + from.getParentFile().getName()) + File.separator + from.getName().substring(0, (from.getName().lastIndexOf(".") != -1 ? from.getName().lastIndexOf(".") : from.getName().length()))) :
                            new File(Utility.createAppDir("/.appLockAndroid/.images" + File.separator + from.getParentFile().getName()) + File.separator + from.getName().substring(0, (from.getName().lastIndexOf(".") != -1 ? from.getName().lastIndexOf(".") : from.getName().length())));
                    // renameTo moves without copying and returns false on failure. In that case no
                    // database row is written and the MediaStore entry stays. The target drops
                    // only the last extension, e.g. "a.b.jpg" in folder "Camera" becomes
                    // ".images/Camera/a.b"; a name without a dot is kept whole. A target that is
                    // already taken, e.g. by "a.png" beside "a.jpg", gets a suffix "-1", "-2", ...
                    String target = to.getPath();
                    // The loop tries target, target-1, target-2, … until it finds a name that does
                    // not exist yet.
                    for (int n = 1; to.exists(); n++) {
                        to = new File(target + "-" + n);
                    }
                    boolean moved = from.renameTo(to);
                    Log.i("TAG", "hideImages: " + moved);
                    if(moved) {
                        if (imageEntry.isVideo) {
                            try {
                                // The row stores the picker id, the original name twice, the
                                // original path, the new path, and the moved file's size read at
                                // its new location. It also stores the current time in
                                // milliseconds and the source folder's name as the album.
                                HideVideo hideVideo = new HideVideo(Long.valueOf(imageEntry.imageId), 0, from.getName(), from.getName(), "", imageEntry.path, to.getPath(), Long.valueOf(to.length()), Long.valueOf(new Date().getTime()), from.getParentFile().getName(), 0L, "", "");
                                daoHideVideos.create(hideVideo);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            // Runs after a successful move even if creating the row failed,
                            // removing the gallery entry and its thumbnails by the picker's id.
                            delSysMediaVideo(imageEntry);
                        } else {
                            try {
                                HideImage hideImage = new HideImage(Long.valueOf(imageEntry.imageId), 0, from.getName(), from.getName(), "", imageEntry.path, to.getPath(), Long.valueOf(to.length()), Long.valueOf(new Date().getTime()), from.getParentFile().getName());
                                daoHideImages.create(hideImage);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            delSysMediaImage(imageEntry);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        BackupIntentService.startActionBackup(this);
    }

    /**
     * onPreExecute shows a non-cancelable dialog on the main thread, and doInBackground does the
     * file and database work. onPostExecute then dismisses the dialog, reloads the grid, and ends
     * the process if the user left during the run.
     */
    private class HideImages extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            hideImages();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            setAdapter();
            // Set by onUserLeaveHint when the user left while the dialog was showing; the exit
            // waits until the grid has been rebuilt.
            if (leftWhileHiding) {
                System.exit(0);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(GalleryActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    private void getAllHideImages() {
        try {
            // Grouping by parentDir returns one row per album; the adapter uses that row as the
            // cell's thumbnail and label. Which row of the folder is returned is left to the
            // database.
            hideImages = (ArrayList<HideImage>) getHelper().getHideImageDao().queryBuilder().groupBy("parentDir").query();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }



    private void getAllHideVideos() {
        try {
            hideVideos = (ArrayList<HideVideo>) getHelper().getHideVideoDao().queryBuilder().groupBy("parentDir").query();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    private void delSysMediaImage(ImageEntry mi) {
        ContentResolver cr = getContentResolver();
        // The media row is deleted by _ID and its thumbnails by IMAGE_ID, both using the id the
        // picker reported.
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(mi.imageId)});
        cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                new String[]{String.valueOf(mi.imageId)});
    }

    private void delSysMediaVideo(ImageEntry mi) {
        ContentResolver cr = getContentResolver();
        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(mi.imageId)});
        cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[]{String.valueOf(mi.imageId)});
    }

    @Override
    protected void onDestroy() {
        // The helper is released only if it was fetched, and the field is cleared so a later
        // getHelper fetches it again.
        BackupIntentService.startActionBackup(this);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the database each time the activity returns to the foreground, so changes
        // made on other screens appear.
        setAdapter();
    }

    /**
     * Fetched at most once per activity instance. The single releaseHelper call in onDestroy pairs
     * with this fetch.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Ends the whole process whenever the user navigates away, e.g. with Home, so the next
        // visit starts fresh. onDestroy and its backup call do not run on this path. A hide run
        // in progress (its dialog showing) is let finish first, and ends the process itself.
        if (progressDialog != null && progressDialog.isShowing()) {
            // The process exit is handed to onPostExecute of the running task instead of happening
            // here.
            leftWhileHiding = true;
        } else {
            System.exit(0);
        }
    }
}
