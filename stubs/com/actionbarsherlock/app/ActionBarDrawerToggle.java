// Small replacement for ActionBarSherlock's ActionBarDrawerToggle (not in the served ABS 4.4.0), written from its callers.
package com.actionbarsherlock.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

/**
 * Ties a DrawerLayout's start drawer to the action bar's home button: the home button opens and
 * closes the drawer, and the home indicator shows the drawer image and an open/close description.
 * The ABS ActionBar has no indicator setter, so the platform action bar (API 18+) is used for that.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, ActionBar actionBar, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Puts the indicator in line with the drawer's state; call from onPostCreate. */
    public void syncState() {
        updateIndicator(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /** The home button toggles the drawer; true when the item was handled here. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) return false;
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateIndicator(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateIndicator(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void updateIndicator(boolean open) {
        if (Build.VERSION.SDK_INT < 18) return;
        android.app.ActionBar platformBar = activity.getActionBar();
        if (platformBar == null) return;
        Drawable image = activity.getResources().getDrawable(drawerImageRes);
        platformBar.setHomeAsUpIndicator(image);
        platformBar.setHomeActionContentDescription(open ? closeDrawerContentDescRes : openDrawerContentDescRes);
    }
}
