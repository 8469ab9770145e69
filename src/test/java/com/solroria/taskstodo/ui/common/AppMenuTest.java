/*
 * Robolectric tests of the task list screen's menu and start-up. Each test builds TaskActivity
 * through start(), which idles the main looper so posted work finishes. clickMenu presses a menu
 * item and fetches the resulting dialog fragment by its tag. The tests check that the about page's
 * template is filled and how its WebView client handles links, that a crash report saved before
 * launch is offered by mail and its file removed, and what a free-build app name changes. That
 * name is a static field set by one test and reset after every test.
 */
package com.solroria.taskstodo.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.ALSDialogFragmentHTML;
import com.solroria.dialog.GoProDialog;
import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.preferences.PreferencesMainSinceHoneycombActivity;
import com.solroria.taskstodo.ui.task.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    /**
     * Application context of the Robolectric runtime, used to save the crash report, resolve
     * strings and locate the files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setClock() {
        // Aligns Robolectric's framework clock with the wall clock, so app code that compares
        // times sees the current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void proBuild() {
        // Clears the static app name after each test, so the free-build name set in
        // freeBuildOffersGoProShowsNoAdAndNoSync does not carry over into later tests.
        ReflectionHelpers.setStaticField(com.solroria.util.app.App.class, "appName", null);
    }

    private static TaskActivity start() {
        // setup() drives the activity through create, start, resume and visible; idling the main
        // looper afterwards runs the work the activity posted during those steps.
        final TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment clickMenu(TaskActivity activity, int itemId, String tag) {
        // The assertion fails when the activity does not handle the item. The looper idle lets the
        // dialog's fragment transaction commit before the lookup by tag.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        ShadowLooper.idleMainLooper();
        // Returns null when no fragment carries that tag, so callers that cast or assert on the
        // result fail there.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void infoShowsTheAboutPageWithItsPlaceholdersFilled() {
        // The about dialog is found under the tag for request code 0.
        final ALSDialogFragmentHTML info = (ALSDialogFragmentHTML) clickMenu(start(), R.id.menuid_about,
                ALSDialogFragment.tagFor(0));
        final WebView web = (WebView) info.getDialog().findViewById(R.id.webView);
        final String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The page is the assertion message, so a failure prints the rendered HTML. No '{' may
        // remain in it, which means every placeholder was replaced.
        assertTrue(page, page.contains("Tasks To Do 1.0 (license not verified)"));
        assertTrue(page.contains("Thank you for using the pro version"));
        assertFalse(page.contains("{"));
        // the page's own requests load as they are; only the page itself is the filled template
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "file:///android_res/raw/logo.png"));

        // a link to another raw page renders it in place
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_res/raw/tips.html"));
        // After the link is overridden, the tips page is loaded as data with its own URL as base,
        // so relative references inside it resolve next to it.
        final ShadowWebView.LoadDataWithBaseURL tips = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/raw/tips.html", tips.baseUrl);
        assertTrue(tips.data.contains("About Tasks To Do"));
    }

    @Test
    public void aRecordedCrashIsOfferedOnTheNextListScreenAndCleared() {
        // The report is saved before the activity starts, so the first start must find it, offer
        // it by mail and delete ErrorReport.txt.
        CrashReporter.saveReport(context, new IllegalStateException("recorded failure"));

        final TaskActivity activity = start();

        // The first started activity is a chooser; its EXTRA_INTENT is the mail, which carries the
        // report address and the exception's class and message.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.error_report_email_adress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: recorded failure"));
        assertFalse(new File(context.getFilesDir(), "ErrorReport.txt").exists());
    }

    @Test
    public void freeBuildOffersGoProShowsNoAdAndNoSync() {
        // Sets the free build's name before the activity starts, so start-up and the menu take the
        // free path; proBuild resets it after the test.
        ReflectionHelpers.setStaticField(com.solroria.util.app.App.class, "appName", "Tasks To Do Free");

        final TaskActivity activity = start();
        // LicMgrNOP answers OK: no licence dialog; the missing ad leaves no crash report
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ALSDialogFragment.tagFor(0x7d01)));
        assertFalse(new File(context.getFilesDir(), "ErrorReport.txt").exists());

        // Menu item 504 must open a GoProDialog under the tag for request code 0; the cast fails
        // the test if another dialog type is shown there.
        assertNotNull((GoProDialog) clickMenu(activity, 504, ALSDialogFragment.tagFor(0)));

        // the sync settings are pro only
        final ListView headers = Robolectric.buildActivity(PreferencesMainSinceHoneycombActivity.class).setup().get().getListView();
        // Each header must be enabled exactly when it opens a fragment and is neither the
        // ToodledoPreferences nor the GTaskPreferences header. For example, a header with a
        // fragment and id ToodledoPreferences must be disabled.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            final PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            assertEquals(header.fragment != null && header.id != R.id.ToodledoPreferences && header.id != R.id.GTaskPreferences,
                    headers.getAdapter().isEnabled(i));
        }
    }
}
