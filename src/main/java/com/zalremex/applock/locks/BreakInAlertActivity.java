/*
 * Shows the break-in alert screen, with a switch that stores whether break-in alerts are on and a
 * list of saved BreakInAlertImage rows read from the database newest first. onCreate reads the
 * switch state from PrefUtils. It then loads the rows through an ORMLite DAO that getHelper
 * obtains lazily, and passes the same list and DAO to BreakInAlertAdapter, with swipe gestures
 * wired through an ItemTouchHelper. hideView switches between the empty message and the list based
 * on that list's size. onDestroy calls the backup service and releases the database helper only if
 * one was acquired.
 */
package com.zalremex.applock.locks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalremex.applock.R;
import com.zalremex.applock.adapter.BreakInAlertAdapter;
import com.zalremex.applock.adapter.swipeHelper.SimpleItemTouchHelperCallback;
import com.zalremex.applock.data.BreakInAlertImage;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.receiver.BackupIntentService;
import com.zalremex.applock.utils.PrefUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

public class BreakInAlertActivity extends AppCompatActivity {
    PrefUtils prefs;
    TextView breakInAlertEmpty;
    RecyclerView breakInAlertRecyclerView;
    ArrayList<BreakInAlertImage> breakInAlertImages;
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_in_alert);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.breakInAlert_background)));

        prefs = new PrefUtils(this);
        SwitchCompat breakinalertSwitch = (SwitchCompat) findViewById(R.id.breakinalertSwitch);
        // Default false means alerts stay off until the user enables them; the listener is
        // attached afterwards, so this initial setChecked does not reach it.
        breakinalertSwitch.setChecked(prefs.getBoolean(R.string.pref_key_break_in_alert,false));
        breakinalertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only changes made while the user is pressing the switch are saved, so
                // programmatic toggles such as restored view state leave the preference untouched.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_break_in_alert, isChecked);
                    prefs.apply();
                }
            }
        });

        breakInAlertRecyclerView = (RecyclerView) findViewById(R.id.breakinalert_recycler_view);
        breakInAlertEmpty = (TextView) findViewById(R.id.breakinalert_empty);
        breakInAlertRecyclerView.setHasFixedSize(true);
        breakInAlertRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        try {
            Dao<BreakInAlertImage, Integer> breakInAlertDao = getHelper().getBreakInAlertImageDao();
            // Sorts by the time column descending, so the newest capture comes first.
            breakInAlertImages = (ArrayList<BreakInAlertImage>) breakInAlertDao.queryBuilder().orderBy("time", false).query();
            Log.i("TAG", "onCreate: "+breakInAlertImages.size());
            // Must run after the query, because hideView reads breakInAlertImages and would fail
            // on a null list.
            hideView();
            // The adapter gets the same list instance that hideView checks, along with the DAO.
            BreakInAlertAdapter breakInAlertAdapter = new BreakInAlertAdapter(this, breakInAlertImages, breakInAlertDao);
            breakInAlertRecyclerView.setAdapter(breakInAlertAdapter);
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(breakInAlertAdapter);
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(breakInAlertRecyclerView);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        BackupIntentService.startActionBackup(this);

        // Releasing only when getHelper actually ran keeps OpenHelperManager's acquire and release
        // calls paired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private DatabaseHelper getHelper() {
        // Acquires the helper once per activity; later calls reuse it until onDestroy clears the
        // field.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    // Terminates the process when the user navigates away from this screen.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        System.exit(0);
    }

    public void hideView() {
        // For example, zero rows makes the empty text VISIBLE and the list GONE, while one or more
        // rows flips both.
        if (breakInAlertImages.size() == 0) {
            breakInAlertEmpty.setVisibility(View.VISIBLE);
            breakInAlertRecyclerView.setVisibility(View.GONE);
        } else {
            breakInAlertEmpty.setVisibility(View.GONE);
            breakInAlertRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
