/*
 * Drives the photo and video vaults end to end: files are written under the emulated external
 * storage, registered in a fake MediaStore provider, hidden through the gallery picker and
 * restored from the album screens. Media records every row the app inserts or deletes, so tests
 * assert on what MediaStore would hold, while File checks show where each file ended up. vault(),
 * pick(), start() and yes() chain the screens by taking each started intent from the previous
 * activity's shadow. Every screen built through start() is kept in controllers and torn down after
 * its test.
 */
package com.zalremex.applock.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.receiver.BackupIntentService;
import com.zalremex.applock.utils.Utility;

import net.yazeed44.imagepicker.ui.PickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Photo and video vaults, from MainActivity's tiles, on files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Filled by start(); tearDown() takes each screen through pause, stop and destroy in that
     * order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private File root;
    private Media media;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the thread that calls execute(), so their results are in place
        // once the looper is drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory();
        // Registered under MediaStore's authority, so the app's MediaStore queries, inserts and
        // deletes reach Media.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ConnectivityManager net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network is reported, so the screens see the device as offline.
        shadowOf(net).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        // Each screen releases its OrmLite helper, which OpenHelperManager holds across tests.
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void hidePhotosThenOpenViewAndRestoreThemOneByOne() throws Exception {
        // b.x.png has an extra dot and a.jpg shares a's base name; both show how hidden names are
        // formed.
        File a = image("DCIM/Camera/a.png"), b = image("DCIM/Camera/b.x.png"), c = image("DCIM/Camera/a.jpg");
        media.add("images", "11", a.getPath());
        // A row whose file never existed; the picker still lists it among four rows, and it stays
        // in MediaStore after hiding.
        media.add("images", "12", root + "/DCIM/Camera/gone.png");
        media.add("images", "13", b.getPath());
        media.add("images", "14", c.getPath());
        GalleryActivity gallery = vault(R.id.photoLayout);
        assertEquals("There is no image in Image Vault.", text(gallery, R.id.gallery_empty));

        pick(gallery, 0, 1, 2, 3);
        File hiddenA = new File(root, ".appLockAndroid/.images/Camera/a");
        // Hiding drops only the last extension: a.png becomes Camera/a and b.x.png becomes
        // Camera/b.x, both moved out of DCIM.
        assertTrue(hiddenA.isFile() && !a.exists() && new File(root, ".appLockAndroid/.images/Camera/b.x").isFile());
        // Three files in the folder, so a.jpg was stored under its own name rather than over a.
        assertEquals(3, hiddenA.getParentFile().list().length);
        // The three moved files lost their MediaStore rows; only the row of the missing file is
        // left.
        assertEquals(Arrays.asList(root + "/DCIM/Camera/gone.png"), media.paths("images"));
        RecyclerView albums = gallery.findViewById(R.id.recyclerview);
        // One album per source folder, named after it and counting its hidden files.
        assertEquals(1, albums.getAdapter().getItemCount());
        assertEquals("Camera", text(albums.getChildAt(0), R.id.album_name));
        assertEquals("3", text(albums.getChildAt(0), R.id.album_count));

        albums.getChildAt(0).findViewById(R.id.album_thumbnail).performClick();
        ImageActivity album = start(ImageActivity.class, shadowOf(gallery).getNextStartedActivity());
        RecyclerView grid = album.findViewById(R.id.recyclerview);
        assertEquals(3, grid.getAdapter().getItemCount());

        // Each pass opens the last cell of the shrinking grid: with left = 2 the pager gets
        // position 2 and titles it 3 of 3, and after the restore the grid holds 2.
        for (int left = 2; left >= 0; left--) {
            grid.getChildAt(left).performClick();
            Intent open = shadowOf(album).getNextStartedActivityForResult().intent;
            // IMAGE_FILE_PATH carries the album's name here, not a file path.
            assertEquals("Camera", open.getStringExtra(Utility.IMAGE_FILE_PATH));
            assertEquals(left, open.getSerializableExtra(Utility.POSITION));
            ImagesPagerActivity pager = start(ImagesPagerActivity.class, open);
            assertEquals((left + 1) + " of " + (left + 1), pager.getSupportActionBar().getTitle().toString());
            pager.findViewById(R.id.fabdone).performClick();
            yes();
            // The pager's result is not routed back by Robolectric, so it is handed to the album
            // directly with request code 1250.
            album.onActivityResult(1250, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
            idle();
            grid = album.findViewById(R.id.recyclerview);
            assertEquals(left, grid.getAdapter().getItemCount());
        }
        assertTrue(a.isFile() && b.isFile() && c.isFile() && !hiddenA.exists());
        // Restoring inserts new rows; Media gives them fresh ids, so only the paths are compared.
        assertTrue(media.paths("images").containsAll(Arrays.asList(a.getPath(), b.getPath(), c.getPath())));
        // The grid emptied after the third restore, which finishes the album.
        assertTrue("an emptied folder closes", album.isFinishing());
    }

    @Test
    public void hideVideoThenPlayAndRestoreItInSelectMode() throws Exception {
        // An image row is also present, yet pick() expects a single picker row, so video mode
        // lists only videos.
        media.add("images", "1", image("DCIM/p.png").getPath());
        File clip = write("Movies/clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        media.add("video", "21", clip.getPath());
        GalleryActivity gallery = vault(R.id.videoLayout);

        pick(gallery, 0);
        // Video goes under .video rather than .images, again without its extension.
        File hidden = new File(root, ".appLockAndroid/.video/Movies/clip");
        assertTrue(hidden.isFile() && !clip.exists());
        assertTrue(media.paths("video").isEmpty());
        RecyclerView albums = gallery.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, albums.getChildAt(0).findViewById(R.id.image_video_icon).getVisibility());

        albums.getChildAt(0).findViewById(R.id.album_thumbnail).performClick();
        ImageActivity album = start(ImageActivity.class, shadowOf(gallery).getNextStartedActivity());
        RecyclerView grid = album.findViewById(R.id.recyclerview);
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The hidden file reaches the player through a content URI with read permission, not
        // through a file path.
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The served URI answers a query with the display name in column 0 and the hidden file's
        // byte size in column 1.
        try (Cursor served = album.getContentResolver().query(play.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals("clip", served.getString(0));
            assertEquals(hidden.length(), served.getLong(1));
        }

        View done = album.findViewById(R.id.fabdone);
        // In select mode each tap toggles a cell, and the done button shows only while something
        // is selected.
        shadowOf(album).clickMenuItem(R.id.action_select);
        idle();
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        grid.getChildAt(0).performClick();
        assertEquals(View.GONE, done.getVisibility());
        // A third tap selects the cell again, so done restores it.
        grid.getChildAt(0).performClick();
        done.performClick();
        yes();
        assertTrue(clip.isFile() && !hidden.exists());
        assertEquals(Arrays.asList(clip.getPath()), media.paths("video"));
        // Restoring the only video empties the album, which finishes it.
        assertTrue(album.isFinishing());
    }

    @Test
    public void restoreDropsRowsOfGoneFilesAndKeepsWhatCannotMoveBack() throws Exception {
        // OpenHelperManager counts getHelper calls; pairing each with releaseHelper lets the
        // helper close once its last user lets go.
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        File kept = image(".appLockAndroid/.images/Trip/k");
        // This row's hidden file does not exist.
        helper.getHideImageDao().create(row(root + "/Trip/gone.png", root + "/.appLockAndroid/.images/Trip/gone"));
        // This row's hidden file exists, but the folder it came from does not.
        helper.getHideImageDao().create(row(root + "/no/such/dir/k.png", kept.getPath()));
        OpenHelperManager.releaseHelper();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra(Utility.IMAGE_FILE_PATH, true).putExtra(Utility.PARENT_DIR, "Trip");
        // The album is opened straight from an intent, with Trip as its PARENT_DIR, so it reads
        // the two rows written above.
        ImageActivity album = start(ImageActivity.class, intent);

        shadowOf(album).clickMenuItem(R.id.action_select);
        idle();
        RecyclerView grid = album.findViewById(R.id.recyclerview);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        album.findViewById(R.id.fabdone).performClick();
        yes();
        // The row of the gone file leaves the grid and the database; the other row, whose file
        // stays hidden, is kept, so the album stays open and nothing reaches MediaStore.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(kept.isFile());
        assertTrue(media.paths("images").isEmpty());
        assertFalse(album.isFinishing());
        helper = OpenHelperManager.getHelper(album, DatabaseHelper.class);
        assertEquals(1, helper.getHideImageDao().countOf());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void emptyVaultShowsItsTextAndLeavingBacksUpTheDatabase() throws Exception {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("isMediaTypeVideo", true)).setup();
        assertEquals("There is no video in Video Vault.", text(c.get(), R.id.gallery_empty));
        // a row written while the app holds the database open, in WAL mode as on Android 9 and later
        DatabaseHelper helper = OpenHelperManager.getHelper(c.get(), DatabaseHelper.class);
        helper.getWritableDatabase().enableWriteAheadLogging();
        helper.getHideImageDao().create(row(root + "/Trip/a.png", root + "/.appLockAndroid/.images/Trip/a"));
        // Destroying the gallery starts the backup service.
        c.pause().stop().destroy();
        Intent backup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackupIntentService.class.getName(), backup.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and run here.
        Robolectric.buildService(BackupIntentService.class, backup).create().startCommand(0, 1);
        File db = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME);
        File copy = new File(root, ".appLockAndroid/.backup/" + DatabaseHelper.DATABASE_NAME);
        // The copy may still be written off the test thread, so this polls up to 200 times at 20
        // ms, four seconds in all, until it is as long as the database.
        for (int i = 0; i < 200 && copy.length() < db.length(); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(copy.toPath()));
        OpenHelperManager.releaseHelper();
        // Opening the copy on its own shows that the row written through the open helper is in the
        // copied file.
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(1, DatabaseUtils.queryNumEntries(saved, "hideimage"));
        saved.close();
    }

    private HideImage row(String oldPath, String newPath) {
        // Only the two paths vary between calls; every row belongs to the Trip album.
        return new HideImage(1L, 0, "t", "t", "", oldPath, newPath, 1L, 1L, "Trip");
    }

    private GalleryActivity vault(int tile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        // The tile's click starts the vault, and its intent, taken from MainActivity's shadow,
        // tells it photos or video.
        main.findViewById(tile).performClick();
        return start(GalleryActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private void pick(GalleryActivity gallery, int... rows) {
        gallery.findViewById(R.id.fab_add).performClick();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.mip_list);
        // Callers must pass every row the picker lists, or this count check fails.
        assertEquals(rows.length, list.getCount());
        for (int row : rows) {
            // Position and id are both the row index.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        picker.findViewById(R.id.mip_done).performClick();
        // Drains the looper so the hiding work posted after Done has finished.
        idle();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Recorded so tearDown() destroys the screen after the test.
        controllers.add(c);
        return c.get();
    }

    private void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** MediaStore's images and videos as (kind, _id, _data) rows; kind is "images" or "video". */
    public static class Media extends ContentProvider {
        /**
         * Each row is {kind, _id, _data}; tests add rows through add() and the app adds them
         * through insert().
         */
        final List<String[]> rows = new ArrayList<>();

        void add(String kind, String id, String path) {
            rows.add(new String[]{kind, id, path});
        }

        List<String> paths(String kind) {
            List<String> paths = new ArrayList<>();
            for (String[] row : rows) if (row[0].equals(kind)) paths.add(row[2]);
            return paths;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            // The kind comes from the URI's second path segment, images or video in MediaStore's
            // external/<kind>/media form; projection, selection and sort order are ignored.
            for (String[] row : rows) if (row[0].equals(uri.getPathSegments().get(1))) cursor.addRow(new Object[]{row[1], row[2]});
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // New ids are 100 plus the current row count, for example 103 when three rows exist.
            add(uri.getPathSegments().get(1), "" + (100 + rows.size()), values.getAsString(MediaStore.MediaColumns.DATA));
            return uri;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            // Deletes on any other URI, such as the thumbnail tables, remove nothing.
            if (!uri.getLastPathSegment().equals("media")) return 0; // thumbnails
            int before = rows.size();
            // Matches the kind and the _id in the first selection argument, so a delete by id
            // removes that row only.
            rows.removeIf(row -> row[0].equals(uri.getPathSegments().get(1)) && row[1].equals(args[0]));
            return before - rows.size();
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public String getType(Uri uri) { return null; }
    }

    private File image(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // An 8 by 6 black PNG whatever the extension, so a.jpg holds PNG data too.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private File write(String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
