/*
 * Tests the saved-lists screen, which shows one button per file named as a millisecond timestamp
 * plus .csv in the app's files folder. Each test writes such files directly and opens the screen
 * through the main screen's history button. It then checks the buttons, touch handling, the undo
 * snackbar, the menu actions and the first-start copy of sample lists. Storage is mounted before
 * each test because the screen's behaviour depends on it.
 */
package de.velnevex.android.kt40plusscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
    /**
     * One saved row in the app's list layout: article, count and the app tag, separated by
     * semicolons and ended with CRLF.
     */
    private static final String LIST = "4006381333931;2;KT40ScannerV12\r\n";
    private File files;

    @Before
    public void mount() {
        AppRun.mountStorage();
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** A list that the scan list saved earlier. */
    private void saved(long timestamp) throws IOException {
        // The file name is the timestamp, which is also the button's tag and the value the scan
        // list is opened with.
        Files.write(new File(files, timestamp + ".csv").toPath(), LIST.getBytes());
    }

    private static HistoryListActivity history() {
        MainActivity main = AppRun.start();
        main.findViewById(R.id.history_scan).performClick();
        return AppRun.follow(main, HistoryListActivity.class);
    }

    private static List<String> buttons(HistoryListActivity history) {
        LinearLayout pane = history.findViewById(R.id.history_pane);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < pane.getChildCount(); i++) {
            labels.add(((Button) pane.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /** A finger put down on the view, moved by dx and lifted. */
    private static void touch(View view, float dx) {
        // Events start at x 20 and move horizontally by dx within 20 ms; the screen tells a tap
        // from a move or a swipe by that distance.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20 + dx, 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20 + dx, 20, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Button button(HistoryListActivity history, long timestamp) {
        return history.findViewById(R.id.history_pane).findViewWithTag("" + timestamp);
    }

    @Test
    public void savedListsShowNewestFirstAndPastFiftyTheOldestGo() throws IOException {
        // Saved out of order, so sorting must follow the timestamp in the name: 1700000300000 is
        // listed before 1700000200000, then 1700000000000.
        saved(1700000000000L);
        saved(1700000300000L);
        saved(1700000200000L);
        assertEquals(List.of(HistoryListActivity.getDate(1700000300000L, false), HistoryListActivity.getDate(1700000200000L, false),
                HistoryListActivity.getDate(1700000000000L, false)), buttons(history()));

        // 48 more lists bring the total to 51; the screen keeps 50 and deletes the oldest file,
        // 1700000000000, while 1700000200000 stays as the next oldest.
        for (int i = 0; i < 48; i++) {
            saved(1710000000000L + i * 60000L);
        }
        assertEquals(50, buttons(history()).size());
        assertFalse(new File(files, "1700000000000.csv").exists());
        assertTrue(new File(files, "1700000200000.csv").exists());
    }

    @Test
    public void aTapOpensTheListAndAShortMoveDoesNot() throws IOException {
        saved(1700000000000L);
        HistoryListActivity history = history();
        // A 100 px move must open nothing, while the 300 px move in the swipe test deletes, so the
        // delete threshold lies between the two.
        touch(button(history, 1700000000000L), 100);
        assertNull(shadowOf(history).getNextStartedActivity());
        touch(button(history, 1700000000000L), 0);
        // The list is handed to the scan list as its timestamp string in the timestamp extra.
        assertEquals("1700000000000", AppRun.started(history, ScanListActivity.class).getStringExtra("timestamp"));
    }

    @Test
    public void swipeRightDeletesTheListAndUndoBringsItBack() throws IOException {
        saved(1700000000000L);
        HistoryListActivity history = history();
        // Swiping right moves the content into DEL.csv, so the single deleted list can be undone
        // from that file.
        touch(button(history, 1700000000000L), 300);
        assertFalse(new File(files, "1700000000000.csv").exists());
        assertEquals(LIST, new String(Files.readAllBytes(new File(files, "DEL.csv").toPath())));
        assertEquals(history.getString(R.string.deleted), AppRun.snackbar(history));

        history.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        // Undo may recreate the list under any timestamp name; the pattern matches all-digit names
        // starting with 1, which leaves out DEL.csv, and exactly one must hold the original
        // content.
        String[] lists = files.list((dir, name) -> name.matches("1[0-9]+\\.csv"));
        assertEquals(1, lists.length);
        assertEquals(LIST, new String(Files.readAllBytes(new File(files, lists[0]).toPath())));
        assertEquals(history.getString(R.string.recreated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllAsksFirst() throws IOException {
        saved(1700000000000L);
        saved(1700000100000L);
        HistoryListActivity history = history();
        // The same menu is tried twice: the negative answer must keep both files and both buttons,
        // the positive one must remove every .csv file and every button.
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(history).clickMenuItem(R.id.action_deleteall);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
            ShadowLooper.idleMainLooper();
            int left = answer == DialogInterface.BUTTON_NEGATIVE ? 2 : 0;
            assertEquals(left, files.list((dir, name) -> name.endsWith(".csv")).length);
            assertEquals(left, buttons(history).size());
        }
        assertEquals(history.getString(R.string.deletedall), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpToastsAndNewListOpensAnEmptyScanList() {
        HistoryListActivity history = history();
        shadowOf(history).clickMenuItem(R.id.action_help_history);
        assertEquals(history.getString(R.string.history_text), ShadowToast.getTextOfLatestToast());
        history.findViewById(R.id.newlist).performClick();
        // A new list is started without the timestamp extra, unlike an opened saved list.
        assertFalse(AppRun.started(history, ScanListActivity.class).hasExtra("timestamp"));
    }

    @Test
    public void firstStartCopiesSampleListsOnlyWithWritableStorage() throws IOException {
        // With storage removed no lists appear; once storage is mounted, the two sample lists are
        // copied from the mock.txt asset under two fixed timestamp names.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, buttons(history()).size());

        AppRun.mountStorage();
        assertEquals(2, buttons(history()).size());
        byte[] mock = Files.readAllBytes(new File("src/main/assets/mock.txt").toPath());
        assertArrayEquals(mock, Files.readAllBytes(new File(files, "1487740138000.csv").toPath()));
        assertArrayEquals(mock, Files.readAllBytes(new File(files, "1487930138001.csv").toPath()));
    }
}
