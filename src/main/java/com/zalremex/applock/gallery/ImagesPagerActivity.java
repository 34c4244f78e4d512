/*
 * Shows one folder's hidden images, one per page, and lets the user restore the image currently
 * shown. onCreate reads the folder and the start index from the intent, loads the rows and sets
 * the title and the current image; onPageSelected keeps hideImage and the title in step with the
 * pager. Restoring moves the file back, deletes its row and then leaves through onBackPressed,
 * which sets an OK result carrying the folder so ImageActivity reloads it. Leaving by user action,
 * such as Home, ends the process.
 */
package com.zalremex.applock.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.zalremex.applock.R;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.receiver.BackupIntentService;
import com.zalremex.applock.utils.Utility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Shows the hidden images of a folder in a ViewPager
 */
public class ImagesPagerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    public static final String TAG = ImagesPagerActivity.class.getSimpleName();
    String parentDir;
    private FloatingActionButton fabDone;
    HideImage hideImage;
    private ImagePagerAdapter imagePagerAdapter;
    private ArrayList<HideImage> hideImagesGroupBy;
    private DatabaseHelper databaseHelper = null;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImagePager = (ViewPager) findViewById(R.id.images_pager);
        fabDone = (FloatingActionButton) findViewById(R.id.fabdone);

        if (getIntent().getExtras() != null) {
            // The folder name is read from the IMAGE_FILE_PATH extra here, while the result sent
            // back puts it under PARENT_DIR.
            parentDir = getIntent().getStringExtra(Utility.IMAGE_FILE_PATH);
            hideImagesGroupBy = getHideImage(parentDir);

            // The start index arrives as a serializable Integer and is unboxed here.
            position = (Integer) getIntent().getSerializableExtra(Utility.POSITION);
            imagePagerAdapter = new ImagePagerAdapter(this, hideImagesGroupBy);
            mImagePager.setAdapter(imagePagerAdapter);
        }
        mImagePager.setCurrentItem(position);
        updateDisplayedImage(position);
        // hideImage always tracks the page on screen; it is the image the done button restores.
        hideImage = hideImagesGroupBy.get(position);
        mImagePager.addOnPageChangeListener(this);
        fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ImagesPagerActivity.this)
                        .setTitle("App lock")
                        .setMessage("Do you really want to move this images in your gallery?")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                showImages();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    protected ViewPager mImagePager;

    private ArrayList<HideImage> getHideImage(String parentDir)
    {
        try {
            hideImagesGroupBy = (ArrayList<HideImage>) getHelper().getHideImageDao().queryBuilder()
                    .where().eq("parentDir", parentDir)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return hideImagesGroupBy;
    }

    /**
     * Restores only the current image, on the UI thread. If its hidden file exists and the rename
     * to the old path succeeds, the row is deleted, the image dropped from the list and the file
     * added to the media store; if the file is gone, only the row is deleted. Whatever the
     * outcome, the pager is refreshed and the screen closes with an OK result.
     */
    public void showImages() {
        if (hideImage != null) {
            File from = new File(hideImage.getNewPathUrl());
            if (from.exists()) {
                File to = new File(hideImage.getOldPathUrl());
                boolean restored = from.renameTo(to);
                if (restored) {
                    try {
                        Dao<HideImage, Integer> hideImageDao = getHelper().getHideImageDao();
                        hideImageDao.deleteById(hideImage.imageId);
                        hideImagesGroupBy.remove(hideImage);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    Utility.insSysMediaImage(hideImage, this);
                }
            } else {
                try {
                    Dao<HideImage, Integer> hideImageDao = getHelper().getHideImageDao();
                    hideImageDao.deleteById(hideImage.imageId);
                    hideImagesGroupBy.remove(hideImage);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        imagePagerAdapter.notifyDataSetChanged();

        onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the image to restore in step with the page the user swiped to.
        hideImage = hideImagesGroupBy.get(position);
    	updateDisplayedImage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do here
    }

    /**
     * Builds the title from a string resource by putting the 1-based page number in place of "%"
     * and the image count in place of "$"; for example, index 2 in a folder of 5 images gives 3
     * and 5.
     */
    private void updateDisplayedImage(int index) {
        final int realPosition = index + 1;
        final String actionbarTitle = getResources().getString(R.string.image_position_in_view_pager)
                .replace("%", "" + (realPosition))
                .replace("$", "" + (hideImagesGroupBy.size()));
        getSupportActionBar().setTitle(actionbarTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes without going through onBackPressed, so no result is set and the caller does
        // not reload.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // true makes the caller's setData take the image branch.
        intent.putExtra(Utility.IMAGE_FILE_PATH, true);
        intent.putExtra(Utility.PARENT_DIR, parentDir);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this , DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onUserLeaveHint () {
        super.onUserLeaveHint();
        //close the whole application
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        // Starts a backup, then releases the helper if one was acquired.
        BackupIntentService.startActionBackup(this);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }
}
