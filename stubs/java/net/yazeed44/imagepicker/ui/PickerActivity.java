// Stand-in for the image picker library's picking screen (net.yazeed44.imagepicker.ui
// .PickerActivity): lists the device's images and/or videos from MediaStore in a list with
// checkable rows; "Done" hands the marked ones to Picker's listener, leaving without any calls
// onCancel.
package net.yazeed44.imagepicker.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.zalremex.applock.R;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import java.io.File;
import java.util.ArrayList;

public class PickerActivity extends AppCompatActivity {

    private final ArrayList<ImageEntry> entries = new ArrayList<>();
    private ListView list;
    private EntryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getIntent().getIntExtra(Picker.EXTRA_THEME, R.style.MIP_theme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mip_activity_picker);
        boolean videos = getIntent().getBooleanExtra(Picker.EXTRA_VIDEOS, false);
        boolean images = getIntent().getBooleanExtra(Picker.EXTRA_IMAGES, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(Picker.EXTRA_BACK_BUTTON, false));
            getSupportActionBar().setTitle(images ? R.string.mip_pick_images : R.string.mip_pick_videos);
        }
        if (images) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        }
        if (videos) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        list = (ListView) findViewById(R.id.mip_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setEmptyView(findViewById(R.id.mip_empty));
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.mip_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ImageEntry> picked = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < entries.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(entries.get(i));
                    }
                }
                Picker.finishPick(picked);
                finish();
            }
        });
    }

    private void load(Uri uri, boolean isVideo) {
        Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(data);
                if (path != null) {
                    entries.add(new ImageEntry(cursor.getInt(id), path, isVideo));
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Leaving by back or up without "Done" cancels the pick.
        if (isFinishing()) {
            Picker.finishPick(null);
        }
        super.onDestroy();
    }

    private class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public ImageEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return entries.get(position).imageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mip_row_pick, parent, false);
            ImageEntry entry = entries.get(position);
            CheckedTextView name = (CheckedTextView) row.findViewById(R.id.mip_name);
            name.setText(new File(entry.path).getName());
            name.setChecked(list.isItemChecked(position));
            Glide.with(PickerActivity.this).load(entry.path).asBitmap().centerCrop()
                    .into((ImageView) row.findViewById(R.id.mip_thumbnail));
            return row;
        }
    }
}
