/*
 * Checks the theme chooser screen: opening it fills a grid from the themes kept in preferences,
 * and tapping a cell stores that theme. open() builds the activity and drains the main looper, so
 * each test gets a laid-out grid. assertMarked() then compares every cell's selection mark with
 * the one position expected to be chosen.
 */
package com.zalremex.applock;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalremex.applock.locks.ChooseThemeActivity;
import com.zalremex.applock.model.Theme;
import com.zalremex.applock.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstUseKeepsTheBundledThemesInAThreeColumnGrid() {
        RecyclerView grid = open();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // On first use the four bundled themes are written to pref_themes as a JSON list, and the
        // grid shows those same four.
        ArrayList<Theme> kept = new Gson().fromJson(new PrefUtils(app).getString(R.string.pref_themes),
                new TypeToken<ArrayList<Theme>>() {}.getType());
        assertEquals(4, kept.size());
        assertEquals(4, grid.getAdapter().getItemCount());
        // -1 matches no position, so every mark must be hidden before anything is tapped.
        assertMarked(grid, -1);
    }

    @Test
    public void tappingAThemeSavesItAndMarksOnlyIt() {
        RecyclerView grid = open();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Drains the work the click posted before the preference is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Theme saved = new Gson().fromJson(new PrefUtils(app).getString(R.string.pref_theme), Theme.class);
        assertEquals("Ocean", saved.getName());
        assertMarked(grid, 1);
        // reopened, the stored theme is found in the list again
        assertMarked(open(), 1);
    }

    private RecyclerView open() {
        ChooseThemeActivity screen = Robolectric.setupActivity(ChooseThemeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) screen.findViewById(R.id.theme_recycler_view);
    }

    private static void assertMarked(RecyclerView grid, int chosen) {
        // Walks every adapter position; a cell counts as marked only when its themeSelected view
        // is VISIBLE, and every other cell must be GONE, so a second mark also fails.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View mark = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.themeSelected);
            assertEquals("theme " + i, i == chosen ? View.VISIBLE : View.GONE, mark.getVisibility());
        }
    }
}
