// Stand-in for the image picker library's grid spacing (net.yazeed44.imagepicker.ui
// .SpacesItemDecoration): every cell gets half the given pixel space on each side, so neighbouring
// cells stand that many pixels apart.
package net.yazeed44.imagepicker.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = space / 2;
        outRect.set(half, half, space - half, space - half);
    }
}
