/*
 * Collects scanned barcodes into an insertion-ordered map from code to quantity and mirrors each
 * entry as a row in a table inside a nested scroll view. Codes arrive through a broadcast receiver
 * registered in onCreate and through key presses, and every path ends in the four-argument
 * addArticle, which adds, increments, sets or removes both the map entry and its row. The list is
 * saved to a private file named after the session timestamp on pause and on state save, and
 * readFileFromTimestamp rebuilds map and table from that file when the activity resumes with a
 * timestamp extra or is restored. Menu items export the map to the public Downloads folder in a
 * semicolon-separated or a fixed-width format and hand the file on through a chooser. The table
 * reference scanlist is only assigned in onResume or onRestoreInstanceState, so addArticle relies
 * on one of them having run first.
 */
package de.velnevex.android.kt40plusscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Main bll activity for scanning, displaying, selecting and interacting barcodes
 */
public class ScanListActivity extends AppCompatActivity {

    /**
     * Format selectors that also serve as the export file extension, so the semicolon-separated
     * export gets a .txt suffix.
     */
    protected static final String file_csv = "txt";
    protected static final String file_ugs = "ugs";
    /**
     * Static, so shared by all instances; set true for every menu action and false by the send
     * methods, so writeToDownloads shows its file-created toast only for plain exports.
     */
    protected static boolean showtoast = true;
    /**
     * Offset of the code and quantity text views inside a row: 1 when a cart icon sits at child
     * index 0, otherwise 0.
     */
    protected int cartIndexAdd = 0;
    protected int brandColor;
    boolean showCart;
    /**
     * True when the "shk_ben" preference holds a non-empty string; read once in onCreate.
     */
    boolean enableShk; // setting

    /**
     * Also updated by row clicks, and re-set after a delete so the undo action can re-add that
     * code.
     */
    protected StringBuilder lastArticle = new StringBuilder(); //needed for deleting items with the DEL key
    protected StringBuilder lastDeleted = new StringBuilder();

    /**
     * Code of the row currently highlighted with the delete color; the next selection first resets
     * that row to brandColor.
     */
    protected StringBuilder lastSelected = new StringBuilder();
    /**
     * Insertion order decides both the row order of the table and the line order of every export.
     */
    protected LinkedHashMap<String, Integer> articles;
    /**
     * Codes toggled through the cart icon, each with the quantity shown at the moment of toggling;
     * later quantity changes are not copied here.
     */
    protected LinkedHashMap<String, Integer> shoppingItems;
    /**
     * Session identifier in epoch milliseconds; null until the first article is added or a file is
     * loaded, and used to name the private file and the export file.
     */
    protected Long timestamp;

    /**
     * TableLayout with one row per article; each row is tagged with its code, which is how
     * findViewWithTag locates it later.
     */
    protected View scanlist;
    protected float displayWidth;
    /**
     * Pixels per dp, computed in onCreate; for a 1080 px wide screen of 360 dp this is 3.
     */
    protected float displayPfactor;
    private int lighterColor;
    private SharedPreferences prefs;
    private String RECE_DATA_ACTION;
    private String START_SCAN_ACTION;
    private String STOP_SCAN;

    private Handler mHandler;

    private List<Barcode> listBarcode = new ArrayList<Barcode>();

    private SimpleAdapter adapter = null;
    private Timer scanTimer = null;
    private List<Map<String, String>> listMap;
    private String typeOfDevice;
    /**
     * Temporary name in the Downloads folder; the export is written here and then renamed.
     */
    private final String filename = "pumscan.txt";


    @Override
    protected void onDestroy() {
        // Broadcasts the power-off action to the scanner and unregisters the receiver that
        // onCreate registered when it assigned this device type.
        if (typeOfDevice.equalsIgnoreCase("Speedata")){
            Intent intent = new Intent();
            intent.setAction(STOP_SCAN);
            sendBroadcast(intent);
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Disables and relabels the third item of the first submenu when no account value is
        // configured; the indexes depend on the layout of menu_scan_list.
        if (!enableShk)
            menu.getItem(0).getSubMenu().getItem(2).setEnabled(false).setTitle("(SHK Connect nicht konfiguriert)");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Resetting here means a plain export shows its toast even after a send method turned it
        // off.
        showtoast = true;

        if (id == R.id.scanlist_export) {
            writeToDownloads(file_csv);
        } else if (id == R.id.scanlist_export_ugs) {
            writeToDownloads(file_ugs);
        } else if (id == R.id.scanlist_send) {
            sendViaEmail(file_csv);
        }
        else if (id == R.id.scanlist_send_ugs) {
             sendViaEmail(file_ugs);
        }
        else if (id == R.id.scanlist_send_shk) {
            sendViaShkconnect(file_csv);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articles = new LinkedHashMap<String, Integer>();
        shoppingItems = new LinkedHashMap<String, Integer>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read once per activity instance; changing the preference takes effect only when the
        // activity is recreated.
        showCart = prefs.getBoolean("shk_show_shoppingcart", false);
        enableShk = !prefs.getString("shk_ben", "").equals("") ;
        if (showCart) {
            cartIndexAdd = 1;
        }
        Configuration config = getResources().getConfiguration();
        displayWidth = config.screenWidthDp;
        DisplayMetrics displayMetrics = Util.context.getResources().getDisplayMetrics();
        // Converts dp to pixels for all row widths and paddings built in addArticle.
        displayPfactor = displayMetrics.widthPixels / displayWidth;

        Log.d("KT40 screen", displayPfactor + " "  + displayWidth);
        setContentView(R.layout.activity_scan_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hint text differs depending on whether anything has been scanned yet.
                Snackbar.make(view, lastArticle.length() == 0 ? R.string.scanstart_text : R.string.scanstart_text2, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        brandColor = ContextCompat.getColor(Util.context, R.color.pumBrand);
        lighterColor = ContextCompat.getColor(Util.context, R.color.colorPrimary2);

        if (true) {
            typeOfDevice = "Speedata";
            // Action names exchanged with the scanner service as plain broadcast strings.
            RECE_DATA_ACTION = "com.se4500.onDecodeComplete";
            START_SCAN_ACTION="com.geomobile.se4500barcode";
            STOP_SCAN="com.geomobile.se4500barcode.poweroff";
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            // Each decode broadcast carries the text in the "se4500" extra and counts as a single
            // scan through addArticle(String).
            receiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    String action  = intent.getAction();
                    if (action.equals(RECE_DATA_ACTION)){
                        String barcode = intent.getStringExtra("se4500");
                        addArticle(barcode);
                    }
                }
            };
        }
        // Only the data action is registered; the receiver must be unregistered in onDestroy.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(RECE_DATA_ACTION);
        registerReceiver(receiver, iFilter);

        Toast.makeText(getApplicationContext(), R.string.scanstart_text, Toast.LENGTH_LONG).show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Writes a header line with the session date as yyMMdd, then one "A" line per article; expects
     * timestamp to be non-null, which writeToDownloads checks before calling.
     */
    private void iterateAndWriteUgs(OutputStreamWriter osw) throws IOException
    {
        Set<Map.Entry<String, Integer>> set = articles.entrySet();
        Iterator<Map.Entry<String, Integer>> articleIterator = set.iterator();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        sdf.setTimeZone(tz);
        String localTime = sdf.format(new Date(timestamp));


        osw.write("V " + localTime + "KT40ScannerV12 App Export                                                       000000000000000\r\n");
        while (articleIterator.hasNext()) {
            Map.Entry me = articleIterator.next();
            // Code left-aligned in 17 characters, quantity zero-padded to 5 digits, then "000":
            // code "4001234" with quantity 12 gives "A 0000", the code, ten spaces, "00012000".
            // Longer codes or quantities above 99999 widen the line instead of being cut.
            osw.write(String.format("A 0000%-17s%05d000\r\n", me.getKey(), me.getValue()));
        }

    }


    /**
     * Writes one "code;quantity;tag" line per article, CRLF-terminated; readFileFromTimestamp
     * reads the same format back using only the first two fields.
     */
    private void iterateAndWrite(OutputStreamWriter osw) throws IOException {
        Set<Map.Entry<String, Integer>> set = articles.entrySet();
        Iterator<Map.Entry<String, Integer>> articleIterator = set.iterator();
        while (articleIterator.hasNext()) {
            Map.Entry me = articleIterator.next();
            osw.write(me.getKey() + ";" + me.getValue() + ";KT40ScannerV12\r\n");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the private file in step with what onResume reloads.
        saveFile();
    }

    /**
     * Writes nothing until a timestamp exists; otherwise replaces "<timestamp>.csv" in the app's
     * private files folder, and write failures are only logged.
     */
    private void saveFile() {
        if (timestamp != null) {
            try {
                File file = new File(getApplicationContext().getFilesDir(), timestamp + ".csv");
                FileOutputStream fileout = getApplicationContext().openFileOutput(file.getName(), MODE_PRIVATE);

                OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
                try {
                    iterateAndWrite(outputWriter);
                } finally {
                    outputWriter.close();
                }
            } catch (FileNotFoundException e) {
                Log.d("PUMS", e.getMessage());
            }
            catch (IOException e){
                Log.d("PUMS", e.getMessage());

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {
            Log.v("PUMS", "onkeydown: code " + keyCode);
            // DEL subtracts one from the last article, and a quantity of 1 becomes 0, which
            // removes the row; with no last article the empty-code check in addArticle returns at
            // once.
            if (keyCode == KeyEvent.KEYCODE_DEL) //delete last item by pressing once
                addArticle(lastArticle.toString(), -1);
            else if (keyCode != KeyEvent.KEYCODE_F4
                    && keyCode != KeyEvent.KEYCODE_BACK
                    && keyCode != KeyEvent.KEYCODE_MENU) {
                // getNumber yields the digit a key produces, so digit keys add that many of the
                // last article: quantity 1 plus key 5 gives 6. Key 0 passes num 0, which takes the
                // delete path in addArticle. F4, BACK and MENU go to the superclass, every other
                // key is consumed by returning false.
                switch (event.getNumber()) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // shortcut for multiple adding
                        if (lastArticle.length() > 0) {
                            addArticle(lastArticle.toString(), Character.getNumericValue(event.getNumber()));
                            unFocusMenu();
                            return false;
                        } else {
                            unFocusMenu();
                            return false;
                        }
                    default:
                        unFocusMenu();
                        return false;
                }
            }
        } catch (Exception e) {
            // Any exception from the key handling is only logged, and the key then falls through
            // to the superclass.
            Log.v("PUMS", "EXCEPTION" + e.getMessage());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears clickable and focusable on the two send and export views; called whenever a
     * non-reserved key is consumed.
     */
    private void unFocusMenu() {
        findViewById(R.id.scanlist_send_main).setClickable(false);
        findViewById(R.id.scanlist_send_main).setFocusable(false);
        findViewById(R.id.scanlist_export_main).setClickable(false);
        findViewById(R.id.scanlist_export_main).setFocusable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving first makes the stored timestamp point to a file holding the current list.
        saveFile();
        if (timestamp != null)
            outState.putString("timestamp", "" + timestamp);
        Log.v("PUMS", "onSave: " + articles.size());

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String ts = savedInstanceState.getString("timestamp");
        // Reloads only when the launching intent has no timestamp extra, since onResume reloads
        // from that extra anyway; scanlist is looked up here because this runs before onResume.
        if (ts != null && !getIntent().hasExtra("timestamp")) {
            scanlist = findViewById(R.id.new_scan_list);
            readFileFromTimestamp(ts);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Any extras are taken to carry a decimal timestamp string; the list is cleared and
        // rebuilt from its file on every resume, which picks up what onPause saved.
        Bundle b = intent.getExtras();
        scanlist = findViewById(R.id.new_scan_list);
        if (b != null) {
            String ts = (String) b.get("timestamp");
            setTitle(HistoryListActivity.getDate(timestamp = Long.parseLong(ts, 10), false));
            articles.clear();

            readFileFromTimestamp(ts);
        }
    }

    /**
     * A single scan: adds one unit, then drives the nested scroll view so the newest row, at the
     * bottom, comes into view.
     */
    protected void addArticle(String characters) {
        addArticle(characters, 1);
        findViewById(R.id.new_scan_list_scroll).scrollTo(0,  800);
        final NestedScrollView nestedScrollView = findViewById(R.id.new_scan_list_scroll);
        int toolbarHeight = findViewById(R.id.toolbar).getHeight();

        nestedScrollView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        // Passes the toolbar height through the nested-scroll dispatch so a coordinating parent
        // can react to it before the final scroll to the bottom.
        nestedScrollView.dispatchNestedPreScroll(0, toolbarHeight, null, null);

        nestedScrollView.dispatchNestedScroll(0,0,0,0, new int[]{0, -toolbarHeight});

        nestedScrollView.scrollTo(0, nestedScrollView.getBottom());

    }

    protected void addArticle(String characters, Integer num) {
        addArticle(characters, num, false, false);
    }

    protected void addArticle(String characters, Integer num, boolean silent) {
        addArticle(characters, num, silent, false);
    }
    /**
     * Central update: num is a delta, or the new quantity when absolute is true; a result of zero
     * or below removes the entry and row, a positive one updates or creates them. Silent
     * suppresses the tones.
     */
    protected void addArticle(String characters, Integer num, boolean silent, boolean absolute) {
        int leftRowWidth, rightRowWidth;
        if (showCart) {
            // Splits the screen 75/25 between code and quantity columns: 360 dp at factor 3 gives
            // 745 and 250 px with the cart icon, 805 and 275 px without.
            leftRowWidth = (int) (displayWidth * displayPfactor * 0.75 - 65);
            rightRowWidth = (int) (displayWidth * displayPfactor * 0.25 - 20);
        } else {
            leftRowWidth = (int) (displayWidth * displayPfactor * 0.75 - 5);
            rightRowWidth = (int) (displayWidth * displayPfactor * 0.25 + 5);
        }
        int padL1 = (int) (2 * displayPfactor);
        int padL2 = (int) (4 * displayPfactor);
        // Strips CR and LF so a scanner's line ending does not create a second key for the same
        // code.
        String cleanChars = characters.replaceAll("\n", "").replaceAll("\r", "");

        // A non-zero num forces silent, so the tones below play only for calls with num 0 and
        // silent false.
        if (num != 0) {
            silent = true;
        }
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        params.setMargins(0, 0, padL2, padL2);

        // Set before the empty check, so an empty code clears lastArticle and then returns.
        lastArticle.setLength(0);
        lastArticle.append(cleanChars);
        if (cleanChars.length()==0)
            return;

        // Existing code: reset the highlights of the previous rows, then compute the new quantity.
        if (articles.containsKey(cleanChars)) {
            View v = scanlist.findViewWithTag(lastArticle.toString());
            if (v != null) {
                v.setBackgroundColor(brandColor);
            }
            v = scanlist.findViewWithTag(lastSelected.toString());
            if (v != null) {
                v.setBackgroundColor(brandColor);
            }

            Integer oldval = articles.get(cleanChars);
            // Absolute mode ignores the old quantity: editing 7 to 3 computes 0 + 3.
            if (absolute)
                oldval = 0;
            // A result below zero is turned into num 0, which deletes: quantity 2 with num -5
            // removes the row.
            if (oldval + num < 0 || lastArticle.toString().length() == 0) {
                if (lastArticle.toString().length() > 0)
                    num = 0;
            }
            v = scanlist.findViewWithTag(cleanChars);
            if (v != null) {
                v.setBackgroundColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete));
                lastSelected.setLength(0);
                lastSelected.append(cleanChars);
            }
            // Delete patter
            if (oldval + num == 0 || num == 0) {
                lastArticle.setLength(0);
                v = scanlist.findViewWithTag(cleanChars);
                ((TableLayout) scanlist).removeView(v);
                articles.remove(cleanChars);
                // lastArticle ends up holding the removed code, so the undo action and a further
                // DEL refer to it.
                lastArticle.setLength(0);
                lastArticle.append(cleanChars);
                if (articles.size() == 0)
                    lastSelected.setLength(0);
                if (!silent)
                    Util.play(1, 0, 1);
                // Undo re-adds a single unit of whatever lastArticle holds when tapped, not the
                // quantity that was removed.
                View.OnClickListener undoOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("PUMS", "snack cklick handeln:" + lastArticle + " " + lastDeleted);
                        addArticle(lastArticle.toString());
                    }
                };
                Snackbar.make(scanlist, R.string.scan_snack_msg, Snackbar.LENGTH_LONG).setAction(R.string.scan_snack_msg_undo, undoOnClickListener).setActionTextColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete)).show();
                return;
            } else {

                // Update existing
                if (!silent)
                    Util.play(1, 0, 2);

                // The map holds the new total; num then becomes that total for display.
                articles.put(cleanChars, oldval + num);
                v = scanlist.findViewWithTag(cleanChars);
                num += oldval;
                // The quantity view is the second text view, after the code, shifted by one when a
                // cart icon is present.
                TextView t = (TextView) ((ViewGroup) v).getChildAt(cartIndexAdd + 1);
                t.setText("" + num);
                int index = 0;
                // Finds the entry's insertion-order position, which matches its row index in the
                // table, and asks the parent to bring the quantity view into focus.
                for (Map.Entry<String, Integer> entry : articles.entrySet()) {
                    if (entry.getKey().equals(cleanChars)) {
                        v = scanlist.findViewWithTag(cleanChars);
                        t.getParent().requestChildFocus(t,t);
                        break;
                    }
                    index++;
                }
                // scroll to the updated entry
                try {
                    // Scrolling is posted so it runs after layout; the first entry scrolls to the
                    // top, others focus a table row chosen by that index. Failures, such as the
                    // parent not being a NestedScrollView, are ignored.
                    NestedScrollView nestedScrollView = (NestedScrollView) scanlist.getParent();
                    if (index == 0) {
                        nestedScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nestedScrollView.fullScroll(NestedScrollView.FOCUS_UP);
                            }
                        }, 100L);
                    } else if (index == articles.entrySet().size()) {
                        nestedScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                            }
                        }, 100L);
                    } else {
                        TableLayout tblLayout = findViewById(R.id.new_scan_list);

                        final TableRow trow = (TableRow) tblLayout.getChildAt(index-1);
                        nestedScrollView.post(new Runnable() {
                            public void run() {
                                View a = trow.getChildAt(0);
                                trow.requestChildFocus(a,a);
                            }
                        });
                    }
                } catch (Exception e) {
                }


                // Smaller text for longer numbers: 12000 is above 9999 and gets 18 sp, 150000 gets
                // 15 sp.
                if (num > 99999)
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                else if (num > 9999)
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                else
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
        } else {
            // A code not yet listed needs a positive amount, so DEL or key 0 on it does nothing.
            if (num <= 0)
                return;
            if (!silent)
                Util.play(1, 0, 1);
            View v = scanlist.findViewWithTag(lastSelected.toString());
            if (v != null)
                v.setBackgroundColor(brandColor);

            lastSelected.setLength(0);
            lastSelected.append(cleanChars);
            // The new code becomes the selection and is appended, so its row goes last in both map
            // and table.
            articles.put(cleanChars, num);
            TableRow tr = new TableRow(getApplicationContext());
            // The tag is the only link between the row and its map key for all later lookups.
            tr.setTag(cleanChars);
            int trPadding = (int) (8 * displayPfactor);
            tr.setPadding(trPadding, trPadding, trPadding, trPadding);
            tr.setLayoutParams(params);


            TextView t1 = new TextView(getApplicationContext());
            TextView t2 = new TextView(getApplicationContext());

            // The row color chosen here is replaced by the setBackground call further down.
            if (cleanChars.equals(lastSelected.toString()) && !silent) {
                tr.setBackgroundColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete));
            } else
                tr.setBackgroundColor(brandColor);
            t2.setBackgroundColor(brandColor);
            t1.setPadding(padL1, padL2, padL1, padL2);
            t2.setPadding(padL1, padL1, padL1, padL1);

            t1.setText(cleanChars);
            t1.setWidth(leftRowWidth);
            t2.setWidth(rightRowWidth);
            // This second call decides the quantity cell color.
            t2.setBackgroundColor(lighterColor);

            t2.setText("" + num);

            // Same thresholds as for updates; the code column shrinks to 20 sp once the quantity
            // exceeds 9999.
            if (num > 99999) {
                t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else if (num > 9999) {
                t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } else {
                t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
            tr.addView(t1);
            tr.addView(t2);
            if (showCart) {
                ImageView ivShopping = new ImageView(getApplicationContext());
                ivShopping.setImageResource(R.drawable.shop_white);
                ivShopping.setPadding(padL2, padL2, padL2, padL2);
                ivShopping.setAlpha(0.75f);
                // Inserting at index 0 moves code and quantity to children 1 and 2, matching
                // cartIndexAdd = 1.
                tr.addView(ivShopping, 0);

                ivShopping.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // entry already exists as key ? remove : add
                        TableRow t = (TableRow) view.getParent();
                        TextView t1 = (TextView) t.getChildAt(0 + cartIndexAdd);
                        TextView t2 = (TextView) t.getChildAt(1 + cartIndexAdd);

                        // Toggles the code in shoppingItems, marking it in magenta when added and
                        // clearing the mark when removed; the quantity is parsed from the cell
                        // text at that moment.
                        if (shoppingItems.get(t1.getText().toString()) != null) {
                            shoppingItems.remove(t1.getText().toString());
                            view.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            shoppingItems.put(t1.getText().toString(), Integer.parseInt(t2.getText().toString()));
                            view.setBackgroundColor(Color.MAGENTA);
                        }
                    }
                });


            }
            // Every new row therefore starts with the same highlight as the selected row.
            tr.setBackground(this.getDrawable(R.color.pumBrandDelete));

            try {
                //Scroll to entry
                final NestedScrollView nview = (NestedScrollView) scanlist.getParent();
                // Delayed by 100 ms so the row just added is laid out before scrolling to the
                // bottom.
                nview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nview.fullScroll(NestedScrollView.FOCUS_DOWN);
                    }
                }, 100L);

            } catch (Exception e) {
            }
            //Add onclick handlers
            t1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TableRow t = (TableRow) view.getParent();
                    TextView t1 = (TextView) t.getChildAt(0 + cartIndexAdd);
                    TextView t2 = (TextView) t.getChildAt(1 + cartIndexAdd);
                    final String capt1 = t1.getText().toString(), capt2 = t2.getText().toString();

                    showCart = prefs.getBoolean("shk_show_shoppingcart", false);

                    Intent i = new Intent(getApplicationContext(), AdlWebViewActivity.class);
                    i.putExtra("ARTICLE", capt1);
                    startActivity(i);
                    return true;
                }
            });
            // Long press on the quantity opens a numeric dialog pre-filled with the current value;
            // OK applies it as an absolute quantity, so 0 removes the row and text that does not
            // parse is ignored.
            t2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TableRow t = (TableRow) view.getParent();
                    TextView t1 = (TextView) t.getChildAt(0 + cartIndexAdd);
                    TextView t2 = (TextView) t.getChildAt(1 + cartIndexAdd);
                    final String capt1 = t1.getText().toString(), capt2 = t2.getText().toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanListActivity.this);
                    builder.setTitle(Html.fromHtml("<font color='" + ContextCompat.getColor(Util.context, R.color.pumBrand) + "'>" + getResources().getString(R.string.dialog_title) + "</font><br>"
                            + capt1));
                    final EditText input = new EditText(view.getContext());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setView(input);
                    input.setTextColor(ContextCompat.getColor(Util.context, R.color.pumBrand));
                    input.setPadding(35,12,12,25);
                    input.setText(capt2);
                    input.setTextSize(24);

                    input.selectAll();
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("PUMS", "onLongClick ok pressed: " + input.getText().toString());
                            try {
                                addArticle(capt1, Integer.parseInt(input.getText().toString()), true, true);
                            } catch (NumberFormatException e) {
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
            });
            // Tapping the quantity selects the row: the previous row is reset to brandColor, and
            // both lastSelected and lastArticle take this row's code, so DEL and digit keys then
            // act on it.
            t2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View tblRow = (View) view.getParent();
                    if (lastSelected.length() > 0) {
                        View oldview = scanlist.findViewWithTag(lastSelected.toString());
                        if (oldview != null) {
                            oldview.setBackgroundColor(brandColor);
                        }
                    }
                    lastSelected.setLength(0);

                    lastSelected.append(tblRow.getTag());
                    lastArticle.setLength(0);
                    lastArticle.append(tblRow.getTag());
                    tblRow.setBackgroundColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete));
                }
            });

            // Tapping the code selects the row in the same way as tapping the quantity.
            t1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View tblRow = (View) view.getParent();
                    if (lastSelected.length() > 0) {
                        View oldview = scanlist.findViewWithTag(lastSelected.toString());
                        if (oldview != null) {
                            oldview.setBackgroundColor(brandColor);
                        }
                    }

                    lastSelected.setLength(0);
                    lastSelected.append(tblRow.getTag());
                    lastArticle.setLength(0);
                    lastArticle.append(tblRow.getTag());

                    tblRow.setBackgroundColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete));
                }
            });
            ((TableLayout) scanlist).addView(tr);

        }

        // The first added article starts the session; from then on saveFile and the exports have a
        // name to use.
        if (timestamp == null) {
            timestamp = Calendar.getInstance().getTime().getTime();
        }
    }

    /**
     * Replays a saved file through addArticle with silent set, so duplicate codes in the file add
     * up and lines with a quantity of zero or below are skipped; a missing file leaves an empty
     * list.
     */
    protected void readFileFromTimestamp(String t) {
        timestamp = Long.parseLong(t, 10);
        articles.clear();
        try {
            ((TableLayout) scanlist).removeAllViews();
            String fpath = t + ".csv";
            File file = new File(getApplicationContext().getFilesDir(), fpath);
            Scanner scanner = new Scanner(new FileInputStream(file));

            while (scanner.hasNextLine()) {
                String[] list = scanner.nextLine().split(";");
                // Only the code and quantity fields are used; lines without a semicolon are
                // ignored.
                if (list.length > 1)
                    addArticle(list[0], Integer.valueOf(list[1]), true);
            }
            // Cleared so that DEL or a digit key does not act on the last loaded line.
            lastArticle.setLength(0);
            scanner.close();
        } catch (FileNotFoundException e) { }
    }


    /**
     * Writes the chosen format to a temporary file in Downloads, then renames it to a date-based
     * name with the format as extension, and returns that file, or null after a toast on failure.
     */
    private File writeToDownloads(String fileformat) {
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(root, filename);
            if (timestamp == null) {
                // Without a session there is nothing to name the file after, so this jumps to the
                // failure toast.
                throw new IOException();
            }
            // The target name is built from the timestamp through HistoryListActivity.getDate.
            File file2 = new File(root, HistoryListActivity.getDate(timestamp, true) + "." + fileformat);
            if (file.exists()) {
                file.delete();
            }
            int permission = ActivityCompat.checkSelfPermission(ScanListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permission request is asynchronous, so the write below runs at once; when access
            // is denied, opening the stream fails and the failure toast is shown.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        ScanListActivity.this,
                        MainActivity.PERMISSIONS_STORAGE,
                        MainActivity.REQUEST_EXTERNAL_STORAGE
                );
            }


            FileOutputStream fileout = new FileOutputStream(file);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            try {
                if (fileformat.equals(file_csv))
                    iterateAndWrite(outputWriter);
                else if (fileformat.equals(file_ugs))
                    iterateAndWriteUgs(outputWriter);
                outputWriter.flush();
            } finally {
                outputWriter.close();
            }
            // The media scan targets the temporary path and the broadcast below targets the
            // renamed file.
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"text/plain"}, null);
            file.renameTo(file2);

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file2)));

            if (showtoast)
                Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.fileCreated), file2.getName()), Toast.LENGTH_SHORT).show();
            return file2;
        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Writes the export without its toast and offers it through an ACTION_SEND chooser, with the
     * date in the subject and the article count in the text; an empty list or a missing file gives
     * the error toast.
     */
    protected void sendViaEmail(String filetype) {
        try {
            showtoast = false;
            File file = writeToDownloads(filetype);
            // The export is still written when the list is empty, but it is not shared.
            if (file != null && file.exists() && articles.size() > 0) {
                file.setReadable(true, false);
                Uri uri = Uri.fromFile(file);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_STREAM, uri);

                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_file) + " (" + HistoryListActivity.getDate(timestamp, true) + ")");
                i.putExtra(Intent.EXTRA_TEXT, articles.size() + " " + getResources().getString(R.string.share_len));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_file)));
            } else {
                Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.fileCreateError), file != null ? file.getName() : filename), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as sendViaEmail, but the chooser wraps an explicit intent to AdlWebViewActivity
     * carrying the file Uri, "SHOPPING" set to "YES" and the date as "EXTRA_SUBJECT".
     */
    protected void sendViaShkconnect(String filetype) {
        try {
            showtoast = false;
            File file = writeToDownloads(filetype);
            if (file != null && file.exists() && articles.size() > 0) {
                file.setReadable(true, false);
                Uri uri = Uri.fromFile(file);
                Intent i = new Intent(getApplicationContext(), AdlWebViewActivity.class);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.putExtra("SHOPPING","YES");
                i.putExtra("EXTRA_SUBJECT", HistoryListActivity.getDate(timestamp, true));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_file)));
            } else {
                Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.fileCreateError), file != null ? file.getName() : filename), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
        }
    }
}
