/*
 * Binds the drawer's NavDrawerItem icons and titles and turns a row tap into an action. The action
 * is chosen by the row's position, not by the item itself. The position constants must match the
 * order the list is built in, and any other position does nothing. Before leaving for the store,
 * the rate and remove-ads actions ask the bound AppLockService to unlock the store package. The
 * service, its state and the billing helper are fixed in the constructor, so serviceState is read
 * as it was when the adapter was built.
 */
package com.zalremex.applock.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.inappbilling.InAppBilling;
import com.zalremex.applock.locks.AppLockService;
import com.zalremex.applock.locks.LockService;
import com.zalremex.applock.model.NavDrawerItem;
import com.zalremex.applock.utils.Utility;

import java.util.ArrayList;

/**
 * The drawer's rows, in MainActivity.addItems' order: rate, share, remove ads, contact us,
 * version info. Rows that open another app set Utility.IsOpenAd, so MainActivity does not exit
 * when it is left for that app.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    private static final String TAG = DrawerAdapter.class.getSimpleName();
    /**
     * The package handed to unlockApp before a store screen is opened.
     */
    private static final String STORE_PACKAGE = "com.android.vending";
    /**
     * Row positions as MainActivity.addItems lays them out; reordering that list means changing
     * these to match.
     */
    private static final int RATE = 0, SHARE = 1, REMOVE_ADS = 2, CONTACT_US = 3, VERSION_INFO = 4;

    private final ArrayList<NavDrawerItem> navItems;
    private final Context context;
    private final AppLockService appLockService;
    private final LockService.ServiceState serviceState;
    private final InAppBilling inAppBilling;

    public DrawerAdapter(ArrayList<NavDrawerItem> navItems, Context context, AppLockService appLockService,
                         LockService.ServiceState serviceState, InAppBilling inAppBilling) {
        this.navItems = navItems;
        this.context = context;
        this.appLockService = appLockService;
        this.serviceState = serviceState;
        this.inAppBilling = inAppBilling;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        NavDrawerItem item = navItems.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, not bind time, so the row acts on its current position;
                // NO_POSITION (-1) falls to default and does nothing.
                onRowClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return navItems.size();
    }

    private void onRowClick(int position) {
        switch (position) {
            case RATE:
                // The unlock and the flag both come before startActivity, so they are in place
                // when the store appears.
                unlockStore();
                Utility.IsOpenAd = true;
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // When no app handles market: URIs, the same listing opens as a web page.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                break;
            case SHARE:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // share_text is formatted with this app's package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getPackageName()));
                sendIntent.setType("text/plain");
                Utility.IsOpenAd = true;
                context.startActivity(sendIntent);
                break;
            case REMOVE_ADS:
                unlockStore();
                // the store's purchase screen comes in front: MainActivity must not exit for it
                if (context instanceof MainActivity) {
                    ((MainActivity) context).setOpenDialog();
                }
                inAppBilling.premium();
                break;
            case CONTACT_US:
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + context.getString(R.string.gmail_email)));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                Utility.IsOpenAd = true;
                try {
                    context.startActivity(mailIntent);
                } catch (ActivityNotFoundException e) {
                    // No app was opened, so the flag is reset and MainActivity behaves as if it
                    // had not been left.
                    Utility.IsOpenAd = false;
                    Toast.makeText(context, R.string.no_mail_app, Toast.LENGTH_SHORT).show();
                }
                break;
            case VERSION_INFO:
                try {
                    String versionName = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                    // The dialog stays inside the app, so IsOpenAd is left alone.
                    Utility.alertDialog(context, context.getString(R.string.version_text, versionName));
                } catch (PackageManager.NameNotFoundException e) {
                    // On failure only a log line is written and no dialog shows.
                    Log.e(TAG, "version: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /** As SettingsActivity does: only while the lock service is bound, let the store open unlocked. */
    private void unlockStore() {
        if (serviceState == LockService.ServiceState.BOUND && appLockService != null) {
            appLockService.unlockApp(STORE_PACKAGE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.drawerIcon);
            title = (TextView) itemView.findViewById(R.id.drawerTitle);
        }
    }
}
