/*
 * Shows the theme chooser by placing InstalledThemeListFragment into theme_container.
 */
package com.zalremex.applock.locks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zalremex.applock.R;

/** The themes screen: holds InstalledThemeListFragment, the grid of themes to choose from. */
public class ChooseThemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_theme);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.theme_container, new InstalledThemeListFragment())
                    .commit();
        }
    }
}
