/*
 * Tests the main screen as started from a launcher intent. It covers the title and buttons, the
 * device warning that depends on Build.MODEL, and the storage check that sets
 * MainActivity.sdWritable. It also covers the quit button, the menu entries and the about dialog.
 * One test follows a setting changed on the settings screen into a newly opened scan list, which
 * shows that both read the same default preferences.
 */
package de.velnevex.android.kt40plusscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openShowsButtonsAndWarnsOnOtherDevicesOnly() {
        // A model other than KT40plus must show the warning view; the second start with KT40plus
        // must hide it as GONE.
        ShadowBuild.setModel("Pixel 8");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppRun.start();
        assertEquals("KT40 Scanner", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        for (int id : new int[] {R.id.quit_app, R.id.start_scan, R.id.history_scan}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.velnevex_warndevice).getVisibility());
        // The flag is static and outlives the activity, so the tests read it right after a start,
        // when it reflects that start's storage state.
        assertTrue(MainActivity.sdWritable);

        ShadowBuild.setModel("KT40plus");
        assertEquals(View.GONE, AppRun.start().findViewById(R.id.velnevex_warndevice).getVisibility());
    }

    @Test
    public void storageNotMountedToastsNowrite() {
        // Storage mounted read-only must count as not writable and bring the nowrite toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        MainActivity main = AppRun.start();
        assertFalse(MainActivity.sdWritable);
        assertEquals(main.getString(R.string.nowrite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitTapOnlyHintsAndLongPressCloses() {
        MainActivity main = AppRun.start();
        View quit = main.findViewById(R.id.quit_app);
        // A tap leaves the screen running and only shows the quit_text hint; only the long press
        // finishes it.
        quit.performClick();
        assertEquals(main.getString(R.string.quit_text), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        quit.performLongClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void buttonsAndMenuOpenScanListAndHistory() {
        MainActivity main = AppRun.start();
        main.findViewById(R.id.start_scan).performClick();
        AppRun.started(main, ScanListActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_start_scan);
        AppRun.started(main, ScanListActivity.class);
        main.findViewById(R.id.history_scan).performClick();
        AppRun.started(main, HistoryListActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_load_list);
        AppRun.started(main, HistoryListActivity.class);
    }

    @Test
    public void settingStoredInSettingsScreenReachesScanList() {
        MainActivity main = AppRun.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ScannerSettingsActivity settings = AppRun.follow(main, ScannerSettingsActivity.class);
        ((EditTextPreference) settings.findPreference("shk_ben")).setText("meier");

        main.findViewById(R.id.start_scan).performClick();
        ScanListActivity scan = AppRun.follow(main, ScanListActivity.class);
        assertTrue(((Toolbar) scan.findViewById(R.id.toolbar)).getMenu().findItem(R.id.scanlist_send_shk).isEnabled());
    }

    @Test
    public void aboutShowsVersionNameAndDeviceId() {
        MainActivity main = AppRun.start();
        // The ID is written after the start, so the about text reads ANDROID_ID when the menu item
        // is chosen and joins it with the app name and version name.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KT40 Scanner, Version 1.2\n ID: a1b2c3", shadowOf(about).getMessage().toString());
    }
}
