/*
 * Holds a theme's name, background colour string and selected flag; equality and hash depend on
 * the name alone.
 */
package com.zalremex.applock.model;

import java.io.Serializable;

/** A lock-screen theme from the bundled list; themes are the same when their names are. */
public class Theme implements Serializable {

    private String name;
    private String backgroundColor;
    private boolean selected;

    public String getName() {
        return name;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // A theme with a null name equals no theme, not even itself, although hashCode gives it 0.
        return o instanceof Theme && name != null && name.equals(((Theme) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
