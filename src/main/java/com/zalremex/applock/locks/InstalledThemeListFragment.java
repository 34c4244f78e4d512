/*
 * Shows the installed lock-screen themes in a three-column grid and marks the one currently
 * chosen. The list comes from the pref_themes preference; on first use it is read from a raw JSON
 * file and then saved into that preference. Each time the fragment resumes, updateThemes rebuilds
 * the adapter from that list. It relies on the recycler view that onCreateView has already set up.
 */
package com.zalremex.applock.locks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalremex.applock.R;
import com.zalremex.applock.adapter.ThemeAdapter;
import com.zalremex.applock.model.Theme;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

public class InstalledThemeListFragment extends Fragment {

    RecyclerView installedThemeRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        installedThemeRecyclerView = (RecyclerView) rootView.findViewById(R.id.theme_recycler_view);
        installedThemeRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);

        installedThemeRecyclerView.setLayoutManager(layoutManager);
        installedThemeRecyclerView.setVisibility(View.VISIBLE);


        return rootView;
    }

    @Override
    public void onResume() {
        // Refreshing before super.onResume picks up a theme chosen while the fragment was hidden.
        updateThemes();
        super.onResume();
    }

    public void updateThemes() {

        PrefUtils prefUtils = new PrefUtils(getActivity());
        Gson gson = new Gson();
        ArrayList<Theme> installedThemes;
        // The stored list takes priority; the raw file is read only when the preference is absent.
        if (prefUtils.getString(R.string.pref_themes) != null) {
            installedThemes = gson.fromJson(prefUtils.getString(R.string.pref_themes), new TypeToken<ArrayList<Theme>>() {}.getType());
        } else {
            String jsonString = Utility.getJsonRawFile(getActivity());
            installedThemes = gson.fromJson(jsonString, new TypeToken<ArrayList<Theme>>() {}.getType());
            prefUtils.put(R.string.pref_themes, gson.toJson(installedThemes));
            prefUtils.apply();
        }


        // If no theme has been saved, prefTheme is null and each theme keeps the selected flag it
        // was deserialized with.
        Theme prefTheme = new Gson().fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);

        Iterator<Theme> iter = installedThemes.iterator();
        while (iter.hasNext()) {
            Theme theme = iter.next();
            if (prefTheme != null) {
                // Matching relies on Theme.equals: the saved theme is marked selected and every
                // other theme is cleared.
                if (prefTheme.equals(theme)) {
                    theme.setSelected(true);
                } else {
                    theme.setSelected(false);
                }
            }
        }

        // A new adapter is built on every call instead of updating the existing one.
        ThemeAdapter adapter = new ThemeAdapter(getContext(), installedThemes);
        installedThemeRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
