/*
 * Lists the device's apps, each with a lock switch. The adapter gets this activity as its
 * OnEventListener and reports loading through startLoading and onLoadComplete, which swap the
 * progress bar and the list. The shared database helper is taken from OpenHelperManager in
 * onCreate, handed to the adapter, and released once in onDestroy, so each getHelper has its
 * matching releaseHelper.
 */
package com.zalremex.applock.locks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.zalremex.applock.R;
import com.zalremex.applock.adapter.DefaultApplistAdapter;
import com.zalremex.applock.adapter.OnEventListener;
import com.zalremex.applock.data.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/** The apps of the device, each with its lock switch (MainActivity's apps tile). */
public class AppListActivity extends AppCompatActivity implements OnEventListener {

    RecyclerView appListRecyclerView;
    ProgressBar progressBar;
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        getSupportActionBar().setTitle(R.string.lock_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        appListRecyclerView = (RecyclerView) findViewById(R.id.app_list_recycler_view);
        appListRecyclerView.setHasFixedSize(true);
        appListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Taken before the adapter is built, because the adapter receives it.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        appListRecyclerView.setAdapter(new DefaultApplistAdapter(this, this, databaseHelper));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startLoading() {
        // While loading, only the progress bar shows; onLoadComplete reverses both views.
        progressBar.setVisibility(View.VISIBLE);
        appListRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadComplete() {
        progressBar.setVisibility(View.GONE);
        appListRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * This screen accepts the call and ignores it.
     */
    @Override
    public void onDirtyStateChanged(boolean isAnyAppLocked) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset make sure the helper is released once, keeping
        // OpenHelperManager's usage count balanced.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
