/*
 * Robolectric tests for the break-in alert screen, run against the real ORMLite database helper.
 * photo() seeds a row by creating a real temp file in the app's files dir and recording its path,
 * package and time through the DAO. open() builds and resumes the activity and runs posted work so
 * the list is filled. The tests check the empty-state view, newest-first order, the app name shown
 * for an installed package and the raw name for an unknown one, and that a swipe deletes both the
 * record and its photo file.
 */
package com.zalremex.applock;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.zalremex.applock.data.BreakInAlertImage;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.locks.BreakInAlertActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreakInAlertTest {

    private Application app;
    private Dao<BreakInAlertImage, Integer> dao;
    private ActivityController<BreakInAlertActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This helper reference is balanced by releaseHelper in tearDown, which keeps ORMLite's
        // open count even across tests.
        dao = OpenHelperManager.getHelper(app, DatabaseHelper.class).getBreakInAlertImageDao();
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before its first open().
        if (controller != null) {
            controller.destroy();
        }
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void rowsNewestFirstAndEmptyTextWithout() throws Exception {
        BreakInAlertActivity empty = open();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.breakinalert_empty).getVisibility());
        // The empty screen is destroyed before seeding, so the second open() reads the new rows in
        // a fresh activity.
        controller.destroy();

        photo(1500000000000L, "com.example.gone");
        // This row has the larger timestamp and must list first. It uses this app's package, so
        // the row should show the app name.
        photo(1600000000000L, app.getPackageName());
        BreakInAlertActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.breakinalert_empty).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.breakinalert_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.app_name), rowText(list, 0, R.id.breakInAppName));
        assertEquals("com.example.gone", rowText(list, 1, R.id.breakInAppName));
        // Only checks that the formatted time contains the expected year, not the exact layout of
        // the text.
        assertTrue(rowText(list, 0, R.id.breakInTime).contains("2020"));
    }

    @Test
    public void swipeDeletesRecordAndPhotoAndLastShowsEmptyText() throws Exception {
        File older = photo(1000L, "com.example.a");
        File newer = photo(2000L, "com.example.b");
        BreakInAlertActivity screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.breakinalert_recycler_view);
        // The swipe handler is reached through the ItemTouchHelper attached as the list's first
        // decoration. Its private mCallback is read by reflection so onSwiped can be called
        // directly, without simulating a touch gesture.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(helper, "mCallback");

        // Position 0 holds the newer row (time 2000), so only its file and record go and the older
        // ones remain.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        settle();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, dao.countOf());
        assertEquals(View.GONE, screen.findViewById(R.id.breakinalert_empty).getVisibility());

        // A right swipe deletes too, and removing the last row brings the empty text back.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        settle();
        assertFalse(older.exists());
        assertEquals(0, dao.countOf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.breakinalert_empty).getVisibility());
    }

    private File photo(long time, String packageName) throws Exception {
        File file = File.createTempFile("breakin", ".jpg", app.getFilesDir());
        dao.create(new BreakInAlertImage(file.getAbsolutePath(), packageName, time));
        return file;
    }

    private BreakInAlertActivity open() {
        controller = Robolectric.buildActivity(BreakInAlertActivity.class).setup();
        settle();
        return controller.get();
    }

    private static void settle() {
        // Runs all work queued on the main looper, so adapter and view updates land before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
