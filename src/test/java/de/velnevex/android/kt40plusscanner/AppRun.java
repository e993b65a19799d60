/*
 * Drives the app the way a user and the scanner device would. start builds MainActivity from a
 * launcher intent, and each further screen is built from the intent the previous one recorded, so
 * extras arrive exactly as the app set them. Scans arrive as the device's decode broadcast. After
 * each step the main looper is idled, so posted work has run before the tests look at views.
 */
package de.velnevex.android.kt40plusscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does and follows the screens it opens. */
final class AppRun {
    private AppRun() {
    }

    /** Storage as a device has it: mounted, with a Downloads folder. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Setting the state creates no folders; exports are written into Downloads, so the folder
        // is made here.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.velnevex.android.kt40plusscanner", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The intent that the activity started last, checked to open the given screen. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity takes the recorded intent off the queue, so each start can be
        // checked only once; when nothing was started, the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Builds the screen that the activity started last, from the intent it started. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** Opens a new scan list from the main screen's start_scan button. */
    static ScanListActivity newScanList() {
        MainActivity main = start();
        main.findViewById(R.id.start_scan).performClick();
        return follow(main, ScanListActivity.class);
    }

    /** The scan list's row of the article. */
    static TableRow row(ScanListActivity scan, String article) {
        // Rows are found by their tag, which holds the article number.
        return (TableRow) scan.findViewById(R.id.new_scan_list).findViewWithTag(article);
    }

    /** What the scanner device sends for each code it reads. */
    static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.se4500.onDecodeComplete").putExtra("se4500", code));
        ShadowLooper.idleMainLooper();
    }

    /** Text of the snackbar that the activity shows, or null. */
    static String snackbar(Activity activity) {
        ShadowLooper.idleMainLooper();
        // This text view belongs to the design library's snackbar; null means no snackbar is
        // showing in this activity's views.
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper until the condition holds, while background tasks go on (20 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; on timeout the loop ends quietly and leaves the
        // failure to the caller's assertions.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
