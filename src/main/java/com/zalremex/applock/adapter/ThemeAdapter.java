/*
 * Binds each Theme in the list to a cell and moves the selection mark to whichever cell is tapped.
 * A tap rewrites the selected flag on every theme in the caller's list and saves the chosen theme
 * through PrefUtils.
 */
package com.zalremex.applock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalremex.applock.R;
import com.zalremex.applock.model.Theme;
import com.zalremex.applock.utils.PrefUtils;

import java.util.ArrayList;

/**
 * The themes' grid cells: a swatch of the theme's colour, its name, and a mark on the chosen one.
 * Tapping a theme stores it as pref_theme (Gson JSON) and marks it alone.
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Theme> themes;

    public ThemeAdapter(Context context, ArrayList<Theme> themes) {
        this.context = context;
        this.themes = themes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Theme theme = themes.get(position);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // theme's background colour must be in a form it accepts, such as #RRGGBB.
        holder.swatch.setBackgroundColor(Color.parseColor(theme.getBackgroundColor()));
        holder.name.setText(theme.getName());
        holder.selected.setVisibility(theme.isSelected() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(theme);
            }
        });
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    private void choose(Theme chosen) {
        for (Theme theme : themes) {
            // A theme counts as chosen when Theme.equals matches it; the flags are set before
            // serializing, so the stored JSON already has the chosen theme marked selected.
            theme.setSelected(theme.equals(chosen));
        }
        new PrefUtils(context).put(R.string.pref_theme, new Gson().toJson(chosen)).apply();
        // Every cell is redrawn because the position of the previously marked cell is not tracked.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View swatch;
        final TextView name;
        final ImageView selected;

        ViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.themeSwatch);
            name = (TextView) itemView.findViewById(R.id.themeName);
            selected = (ImageView) itemView.findViewById(R.id.themeSelected);
        }
    }
}
