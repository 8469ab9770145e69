/*
 * Catches uncaught exceptions, appends a formatted crash report to a file in the app's private
 * files directory, and can later send that file's text by e-mail. getInstance creates one
 * reporter, which installs itself as the process-wide default handler and keeps the previous
 * handler to forward each exception to after saving. init loads the app label, version and
 * localized report templates into static fields once, and each public entry point calls it first.
 * Reports pile up in the file until sendReport reads it, deletes it and opens an e-mail chooser
 * with its contents.
 */
package com.solroria.errorreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.StackTraces;
import com.solroria.util.StringUtils;
import com.solroria.utils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to a report file and offers to send that file by e-mail.
 **/
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * The application context is kept rather than the one passed in, because the handler stays
     * installed for the life of the process.
     */
    private final Context appContext;
    /**
     * This is the handler that was the default before this one was installed, and it receives
     * every exception after the report is saved; it may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * A null value marks that init has not run yet. It is set to "unknown" before the lookup, so a
     * failed lookup still counts as done and is not retried.
     */
    private static CharSequence appLabel = null;
    private static String appVersionName;
    private static int appVersionCode;
    private static final String deviceModel = Build.MODEL;
    /**
     * For example, release "4.4" with incremental "123" gives "4.4 CL123".
     */
    public static final String osVersion = Build.VERSION.RELEASE + " CL"
            + Build.VERSION.INCREMENTAL;
    private static final String buildFingerprint = Build.FINGERPRINT;
    /**
     * This is the display name of the default locale at the time the class loads, not at the time
     * of the crash.
     */
    private static final String locale = Locale.getDefault().getDisplayName();
    private static String packageName;
    private static String reportText;
    private static CharSequence reportSubject;
    private static CharSequence reportDetailsPrompt;

    private static CrashReporter instance = null;

    private CrashReporter(Context context) {
        init(context);
        this.appContext = context.getApplicationContext();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The reporter is not installed on top of another reporter; otherwise that earlier
        // reporter, called through defaultHandler, would save each crash a second time.
        if (!(this.defaultHandler instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private static void init(Context context) {

        if (appLabel == null) {
            appLabel = "unknown";
            appVersionName = "unknown";
            CrashReporter.packageName = context.getPackageName();
            try {
                // When the lookup fails, the label and version name stay "unknown" and the version
                // code stays at the int default of 0.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(CrashReporter.packageName, 0);
                appLabel = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug(e);
            }

            // The report templates are loaded even when the package lookup failed, so saveReport
            // always has a template to format.
            reportText = context.getText(R.string.error_report_text).toString();
            // The subject template's first placeholder is filled with the app label.
            reportSubject = MessageFormat.format(context.getString(R.string.error_report_subject), appLabel);
            reportDetailsPrompt = context.getText(R.string.error_report_text_insert_details);
        }
    }

    public static int getVersionCode(Context context){
        init(context);
        return appVersionCode;
    }

    public static String getVersionName(Context context){
        init(context);
        return appVersionName;
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }

        return instance;
    }

    @Override
    public final void uncaughtException(final Thread t, final Throwable e) {
        // The report is saved before delegating, because the delegate may end the process.
        saveReport(appContext, e);

        if (defaultHandler != null)
            defaultHandler.uncaughtException(t, e);
    }

    /**
     * Appends a report for the given throwable to the report file, unless the
     * throwable is one that is ignored.
     */
    public static void saveReport(Context mainCtx, Throwable e) {
        // The outer catch swallows every Throwable, so writing a report can never throw out of the
        // uncaught-exception path.
        try {
            init(mainCtx);

            if (!isIgnorable(e)) {

                CharSequence subject = reportSubject;
                CharSequence details = reportDetailsPrompt;

                CharSequence stacktrace = StackTraces.asText(e);

                Runtime runtime = Runtime.getRuntime();
                final long max = runtime.maxMemory();
                final long nativeAllocated = Debug.getNativeHeapAllocatedSize();
                final long total = runtime.totalMemory();
                final long free = runtime.freeMemory();

                final long[] memory = new long[]{max, nativeAllocated, total, free};
                // The first three values are added as longs before any text is joined. For
                // example, native 10, total 20, free 5 and max 64 give "35/64, 10, 20, 5".
                String memSummary = memory[1] + memory[2] + memory[3]
                        + "/" + memory[0] + ", " + memory[1] + ", "
                        + memory[2] + ", " + memory[3];

                // The values fill positional arguments 0 to 8 of the report template in this
                // order: subject and prompt, date, label and version, model and fingerprint, OS,
                // memory, locale, an empty string, and the stack trace.
                final String reportDetails = MessageFormat.format(reportText, subject + "\n\n" + details,
                        new Date().toString(), appLabel + " V" + appVersionName,
                        deviceModel + ", " + buildFingerprint, osVersion,
                        memSummary, locale, "", stacktrace == null ? "" : stacktrace);

                File errorReportFile = getReportFile(mainCtx);

                FileOutputStream outputStream = null;
                try {

                    // The file is opened in append mode, so crashes that happen before the next
                    // sendReport pile up in one file.
                    outputStream = new FileOutputStream(errorReportFile, true);
                    // The report is encoded as ISO8859-1 to match readReport; characters outside
                    // that charset are not kept as they were.
                    outputStream.write(reportDetails.getBytes("ISO8859-1"));

                } catch (final IOException ioe) {
                    Logger.debug(ioe);
                } finally {
                    IoUtils.closeQuietly(outputStream);
                }

                // The exception is logged only for reports that were not ignored, and only after
                // the write was attempted.
                Logger.warn("Uncaught Exception", e);
            }

        } catch (Throwable t) {
            // Errors while saving the report are ignored
        }
    }

    private static boolean isIgnorable(Throwable e) {

        if (e instanceof OutOfMemoryError) {
            try {
                StackTraceElement[] stacktrace = e.getStackTrace();
                for (StackTraceElement el : stacktrace) {
                    String className = el.getClassName();
                    // An OutOfMemoryError is ignored when any frame of its stack trace belongs to
                    // a class under this package prefix. A failure while reading the frames falls
                    // through to the other checks.
                    if (className.startsWith("com.admob")) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                // Something is wrong with this error report, ignore it
            }
        }

        if (e instanceof SecurityException) {
            String msg = e.getMessage();
            // A SecurityException is ignored only when its message starts with this exact text; a
            // null message is never ignored.
            if (msg != null && msg.startsWith("Unknown package com.solroria.usagetimelines")) {
                return true;
            }
        }

        return false;
    }

    private static File getReportFile(Context context) {
        // saveReport and readReport share this fixed file name, which is how a saved report
        // reaches sendReport.
        return new File(context.getFilesDir(), "ErrorReport.txt");
    }

    public static void sendReport(Context context) {
        String report = readReport(context);
        if (!StringUtils.isEmpty(report)) {
            String errChooserText = context.getText(R.string.error_report_chooser_text).toString();
            // This subject uses the app_name resource, while the saved report's subject uses the
            // label from the package manager.
            String subject = MessageFormat.format(
                    context.getText(R.string.error_report_subject).toString(),
                    context.getString(R.string.app_name));
            String recipient = context.getText(R.string.error_report_email_adress).toString();

            Intent reportSendIntent = new Intent(Intent.ACTION_SEND);
            // This MIME type makes the chooser offer apps that handle e-mail messages.
            reportSendIntent.setType("message/rfc822");
            reportSendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{recipient});
            reportSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            reportSendIntent.putExtra(Intent.EXTRA_TEXT, report);

            context.startActivity(Intent.createChooser(reportSendIntent,
                    errChooserText));
        }
    }

    /**
     * Returns null when no report file exists or it cannot be read. Once the file exists it is
     * deleted; when reading fails, the read error is saved as the next report in its place.
     */
    private static String readReport(Context context) {
        String report = null;

        File errorReportFile = getReportFile(context);
        // A directory with the report file's name is treated the same as a missing file, and null
        // is returned.
        if (errorReportFile.exists() && errorReportFile.isFile()) {
            try {
                report = IoUtils.readFileString(errorReportFile, "ISO8859-1");
                // The file is deleted after it is read, so each report is sent at most once.
                errorReportFile.delete();
            } catch (IOException e) {
                errorReportFile.delete();
                saveReport(context, e);
            }
        }
        return report;
    }
}
