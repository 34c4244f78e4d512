/*
 * Feeds a ViewPager from a list of HideImage. Each page gets a freshly inflated ImageView when the
 * pager asks for it, and the view is removed again when the pager drops the page. The view itself
 * is the key object returned from instantiateItem, which is why isViewFromObject compares by
 * identity.
 */
package com.zalremex.applock.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalremex.applock.R;
import com.zalremex.applock.data.HideImage;

import java.util.ArrayList;

/**
 * One page per hidden image of a folder, each an ImageView showing the whole image.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<HideImage> hideImages;

    public ImagePagerAdapter(Context context, ArrayList<HideImage> hideImages) {
        this.context = context;
        this.hideImages = hideImages;
    }

    @Override
    public int getCount() {
        // A null list reads as an empty pager instead of throwing.
        return hideImages == null ? 0 : hideImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout's root must be an ImageView for this cast; it is inflated unattached and
        // added below, so the pager decides when it joins the container.
        ImageView imageView = (ImageView) LayoutInflater.from(context)
                .inflate(R.layout.element_pager_image, container, false);
        Glide.with(context).load(hideImages.get(position).getNewPathUrl())
                .asBitmap()
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after an image is moved back, so no page shows a removed image.
        return POSITION_NONE;
    }
}
