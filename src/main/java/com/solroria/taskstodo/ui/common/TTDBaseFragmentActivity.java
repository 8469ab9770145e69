/*
 * Base activity that gives its subclasses three behaviours: before Honeycomb a short press of the
 * menu key opens the options menu, a banner ad is inserted once into the layout's ad slot, and a
 * Go Pro options-menu item is offered. onKeyDown records the long press that onKeyUp must then
 * ignore. Errors during ad setup and teardown are saved through CrashReporter instead of being
 * thrown.
 */
package com.solroria.taskstodo.ui.common;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.dialog.GoProDialog;
import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.R;
import com.solroria.util.AppConfig;
import com.solroria.util.ScreenUtils;

/**
 * Base class for all TaskTodo activities.
 */
public abstract class TTDBaseFragmentActivity extends SherlockFragmentActivity
        implements ListCallbacks {

    /**
     * Used as both the item id and the order value of the Go Pro menu item.
     */
    private static final int MENU_GO_PRO = 504;

    protected View adView = null;
    private boolean adShown = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            //  Remember the long press so that onKeyUp does not open the menu for it
            menuKeyDownTime = event.getDownTime();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Down time of the last long press of the menu key.
     */
    private long menuKeyDownTime = -1L;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean processed = false;
        // On Honeycomb and later every key-up goes straight to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // A release whose down time equals the recorded long press belongs to that long press,
            // so it goes to the superclass instead of opening the menu.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_MENU
                    && event.getDownTime()!= menuKeyDownTime) {
                //  Before Honeycomb, a short menu key press opens the options menu
                openOptionsMenu();
                processed = true;
            }
        }
        if (!processed)
            processed = super.onKeyUp(keyCode, event);
        return processed;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The ad is skipped only in landscape on small layouts; any other combination may show
            // one.
            if (!ScreenUtils.isLandscape(this) || !ScreenUtils.isSmallLayout(this)) {
                // adShown stays true for the life of this instance, so later calls to onResume
                // never add a second ad view.
                if (!adShown) {
                    if (AppConfig.isAdEnabled()) {
                        adShown = true;
                        LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdLayoutTop);
                        // A layout without the ad slot gets no ad, although adShown has already
                        // been set.
                        if (adLayout != null) {
                            adView = AppConfig.getAdManager().createAdView();
                            adLayout.addView(adView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            adLayout.setVisibility(View.VISIBLE);
                            AppConfig.getAdManager();
                        }
                    }
                }
            }
            View adDecoration = findViewById(R.id.AdLayoutDecoration1);
            // The decoration view, where the layout has one, follows the ad-enabled setting on
            // every resume, independently of whether an ad view was added.
            if (adDecoration != null)  adDecoration.setVisibility(AppConfig.isAdEnabled() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // Ad failures are saved as crash reports so they do not stop the activity from
            // resuming.
            CrashReporter.saveReport(this, e);
        }
        if (AppConfig.isAdEnabled() && adView != null) {
            AppConfig.getAdManager();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (AppConfig.isAdEnabled() && adView != null)
                AppConfig.getAdManager();
        } catch (Exception e) {
            CrashReporter.saveReport(this, e);
        } finally {
            // finally makes sure super.onDestroy runs even if the ad-manager call throws.
            super.onDestroy();
        }
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        // The Go Pro item needs the menu not to be suppressed, ads to be enabled and pro links to
        // be allowed; in that branch the method returns true whatever the superclass returns.
        if (!isMenuSuppressed() && AppConfig.isAdEnabled() && AppConfig.shouldShowProLinks()) {
            super.onCreateOptionsMenu(menu);
            menu.add(Menu.NONE, MENU_GO_PRO, MENU_GO_PRO, R.string.GoPro);
        } else
            result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean isMenuSuppressed() {
        // Subclasses override this to hide editor menu items; TTDEditorFragment checks it before
        // adding them.
        return false;
    }


    @Override
    @SuppressWarnings("NullableProblems")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case MENU_GO_PRO:
                GoProDialog.show(this, this.getSupportFragmentManager());
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onAdSlotChanged() {
    }
}
