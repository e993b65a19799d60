/*
 * Tests the scan list screen, reached from the main screen's start button and fed with scans
 * through the device broadcast. rows reads the table back as an ordered map from each row's tag to
 * the text of its last cell. expect builds the same shape from pairs of article and count, so one
 * assertEquals checks both order and counts. The tests cover scanning, corrections by keys and
 * dialogs, saving and reopening, export to Downloads, sharing, the SHK shop hand-off, the cart
 * icon and the article lookup.
 */
package de.velnevex.android.kt40plusscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanListActivityTest {
    private static final String A = "4006381333931";
    private static final String B = "9002490100070";

    @Before
    public void mount() {
        AppRun.mountStorage();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** The rows the screen shows: article and count, in order. */
    private static Map<String, String> rows(ScanListActivity scan) {
        TableLayout table = scan.findViewById(R.id.new_scan_list);
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // The count is always read from the row's last child, whatever cells come before it,
            // such as the cart icon.
            rows.put((String) row.getTag(), ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return rows;
    }

    private static Map<String, String> expect(String... articleCount) {
        Map<String, String> rows = new LinkedHashMap<>();
        // Arguments come in pairs, so expect(A, "2", B, "1") yields A to 2 and then B to 1, in
        // that order; an odd number of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < articleCount.length; i += 2) {
            rows.put(articleCount[i], articleCount[i + 1]);
        }
        return rows;
    }

    private static void key(ScanListActivity scan, int keyCode) {
        // Only ACTION_DOWN is sent, so the screen must act on the key going down.
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowLooper.idleMainLooper();
    }

    private static File download(ScanListActivity scan, String extension) {
        // Export files are named from the list's timestamp formatted by getDate with true, plus
        // the extension.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                HistoryListActivity.getDate(scan.timestamp, true) + "." + extension);
    }

    @Test
    public void scansAddRowsAndCount() {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        AppRun.scan(B);
        assertEquals(expect(A, "1", B, "1"), rows(scan));
        // The trailing CRLF is stripped, so A counts up to 2; an empty scan adds no row.
        AppRun.scan(A + "\r\n");
        AppRun.scan("");
        assertEquals(expect(A, "2", B, "1"), rows(scan));
    }

    @Test
    public void delAndDigitKeysCorrectTheLastOrSelectedArticle() {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        AppRun.scan(B);
        // With nothing selected, DEL removes the last scanned article, B, and offers undo in a
        // snackbar that brings it back with count 1.
        key(scan, KeyEvent.KEYCODE_DEL);
        assertEquals(expect(A, "1"), rows(scan));
        assertEquals(scan.getString(R.string.scan_snack_msg), AppRun.snackbar(scan));
        scan.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(expect(A, "1", B, "1"), rows(scan));

        // A digit key adds to the last article's count: 3 on top of 1 gives 4.
        key(scan, KeyEvent.KEYCODE_3);
        assertEquals(expect(A, "1", B, "4"), rows(scan));

        // Tapping A's first cell selects it, so the next DEL removes A rather than the last
        // article, B.
        AppRun.row(scan, A).getChildAt(0).performClick();
        key(scan, KeyEvent.KEYCODE_DEL);
        assertEquals(expect(B, "4"), rows(scan));
    }

    @Test
    public void longPressOnCountSetsQuantity() {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        // Each pair is an input and the expected count: 7 sets it, x is not a number and keeps 7,
        // cancel keeps 7, and 0 removes the row, so get returns null.
        for (String[] answer : new String[][] {{"7", "7"}, {"x", "7"}, {"cancel", "7"}, {"0", null}}) {
            AppRun.row(scan, A).getChildAt(1).performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText input = (EditText) shadowOf(dialog).getView();
            // The dialog opens filled with the current count.
            assertEquals(rows(scan).get(A), input.getText().toString());
            if (answer[0].equals("cancel")) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                input.setText(answer[0]);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ShadowLooper.idleMainLooper();
            assertEquals(answer[1], rows(scan).get(A));
        }
    }

    @Test
    public void leavingSavesTheListAndOpeningItReadsItBack() throws Exception {
        MainActivity main = AppRun.start();
        main.findViewById(R.id.start_scan).performClick();
        // The controller is kept so that the same screen can be recreated and paused; the file is
        // checked right after the pause.
        ActivityController<ScanListActivity> screen =
                Robolectric.buildActivity(ScanListActivity.class, AppRun.started(main, ScanListActivity.class)).setup();
        AppRun.scan(A);
        AppRun.scan(A);
        AppRun.scan(B);
        // Recreating the activity, as on a configuration change, must keep the rows.
        assertEquals(expect(A, "2", B, "1"), rows(screen.recreate().get()));
        screen.pause();
        long timestamp = screen.get().timestamp;
        File saved = new File(main.getFilesDir(), timestamp + ".csv");
        // Rows are saved in screen order, one CRLF-ended line each, in the same layout the history
        // test writes.
        assertEquals(A + ";2;KT40ScannerV12\r\n" + B + ";1;KT40ScannerV12\r\n", new String(Files.readAllBytes(saved.toPath())));

        Intent open = new Intent(main, ScanListActivity.class).putExtra("timestamp", "" + timestamp);
        // Opening with the timestamp extra reads that file back, and the toolbar title becomes
        // getDate(timestamp, false).
        ScanListActivity reopened = Robolectric.buildActivity(ScanListActivity.class, open).setup().get();
        assertEquals(expect(A, "2", B, "1"), rows(reopened));
        assertEquals(HistoryListActivity.getDate(timestamp, false), ((Toolbar) reopened.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void exportWritesCsvAndUgsToDownloadsOnlyOnceScanned() throws Exception {
        ScanListActivity scan = AppRun.newScanList();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // With nothing scanned, export writes no file and shows the nowrite toast.
        shadowOf(scan).clickMenuItem(R.id.scanlist_export);
        assertEquals(scan.getString(R.string.nowrite), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.list().length);

        AppRun.scan(A);
        AppRun.scan(A);
        AppRun.scan(B);
        shadowOf(scan).clickMenuItem(R.id.scanlist_export);
        File csv = download(scan, "txt");
        assertEquals(scan.getString(R.string.fileCreated, csv.getName()), ShadowToast.getTextOfLatestToast());
        assertEquals(A + ";2;KT40ScannerV12\r\n" + B + ";1;KT40ScannerV12\r\n", new String(Files.readAllBytes(csv.toPath())));

        shadowOf(scan).clickMenuItem(R.id.scanlist_export_ugs);
        // The UGS file starts with a V line carrying the yyMMdd date of the list's timestamp and
        // has one A line per article after it.
        String[] ugs = new String(Files.readAllBytes(download(scan, "ugs").toPath())).split("\r\n");
        assertEquals(3, ugs.length);
        assertTrue(ugs[0].startsWith("V " + new SimpleDateFormat("yyMMdd").format(new Date(scan.timestamp)) + "KT40ScannerV12 App Export"));
        // In each A line the article is zero-padded to 17 digits and the count is written with
        // eight digits: 00002000 for 2 and 00001000 for 1.
        assertArrayEquals(new String[] {"A 00004006381333931    00002000", "A 00009002490100070    00001000"},
                new String[] {ugs[1], ugs[2]});
    }

    @Test
    public void sendByMailSharesTheWrittenFileOnlyOnceScanned() {
        ScanListActivity scan = AppRun.newScanList();
        // With an empty list no chooser starts, and the toast names pumscan.txt as the file that
        // could not be created.
        shadowOf(scan).clickMenuItem(R.id.scanlist_send);
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertEquals(scan.getString(R.string.fileCreateError, "pumscan.txt"), ShadowToast.getTextOfLatestToast());

        AppRun.scan(A);
        AppRun.scan(B);
        shadowOf(scan).clickMenuItem(R.id.scanlist_send_ugs);
        // Sharing goes through a chooser around an ACTION_SEND whose stream is the ugs file in
        // Downloads and whose text counts the articles, 2 here.
        Intent chooser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File ugs = download(scan, "ugs");
        assertTrue(ugs.exists());
        assertEquals(Uri.fromFile(ugs), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Scanliste (" + HistoryListActivity.getDate(scan.timestamp, true) + ")", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("2 Artikel", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shkSendIsOffWithoutUserAndOpensTheShopWithTheCsv() throws Exception {
        MenuItem off = ((Toolbar) AppRun.newScanList().findViewById(R.id.toolbar)).getMenu().findItem(R.id.scanlist_send_shk);
        // Without a user setting, the item stays in the menu but is disabled, and its title is
        // replaced by the not-configured text.
        assertFalse(off.isEnabled());
        assertEquals("(SHK Connect nicht konfiguriert)", off.getTitle());

        AppRun.settings().edit().putString("shk_ben", "meier").commit();
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        shadowOf(scan).clickMenuItem(R.id.scanlist_send_shk);
        // The shop intent travels inside a chooser; it carries the exported txt file as
        // EXTRA_STREAM and a SHOPPING extra, the path the shop test sees as a cart upload.
        Intent shop = shadowOf(scan).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AdlWebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.hasExtra("SHOPPING"));
        File csv = new File(((Uri) shop.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(download(scan, "txt"), csv);
        assertEquals(A + ";1;KT40ScannerV12\r\n", new String(Files.readAllBytes(csv.toPath())));
    }

    @Test
    public void cartIconPutsArticleIntoCartAndTakesItOut() {
        // With the cart setting on, the first cell of each row is an ImageView.
        AppRun.settings().edit().putBoolean("shk_show_shoppingcart", true).commit();
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        View cart = AppRun.row(scan, A).getChildAt(0);
        assertTrue(cart instanceof ImageView);
        cart.performClick();
        // The first click puts the article into shoppingItems with quantity 1 and paints the icon
        // magenta; the second removes it and makes the background transparent again.
        assertEquals(Integer.valueOf(1), scan.shoppingItems.get(A));
        assertEquals(Color.MAGENTA, ((ColorDrawable) cart.getBackground()).getColor());
        cart.performClick();
        assertTrue(scan.shoppingItems.isEmpty());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cart.getBackground()).getColor());
    }

    @Test
    public void longPressOnArticleLooksItUp() {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        AppRun.row(scan, A).getChildAt(0).performLongClick();
        // The lookup intent carries the article number under ARTICLE.
        assertEquals(A, AppRun.started(scan, AdlWebViewActivity.class).getStringExtra("ARTICLE"));
    }

    @Test
    public void fabHintFollowsScanningAndUpCloses() {
        ScanListActivity scan = AppRun.newScanList();
        // The hint depends on the list: scanstart_text while it is empty, scanstart_text2 once
        // something has been scanned.
        scan.findViewById(R.id.fab).performClick();
        assertEquals(scan.getString(R.string.scanstart_text), AppRun.snackbar(scan));
        AppRun.scan(A);
        scan.findViewById(R.id.fab).performClick();
        assertEquals(scan.getString(R.string.scanstart_text2), AppRun.snackbar(scan));
        // The home (up) item finishes the screen.
        shadowOf(scan).clickMenuItem(android.R.id.home);
        assertTrue(scan.isFinishing());
    }
}
