/*
 * Builds the start screen of the scanner app. On creation it prepares the shared sound pools and
 * wires the floating buttons and the action bar menu to the scan list, history list and settings
 * screens. It also starts a background request that reports the device and app version, and checks
 * whether external storage can be written. The result of that check goes to the static sdWritable
 * flag. The about dialog reads the version name and the Android ID each time it is opened.
 */
package de.velnevex.android.kt40plusscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity {

    private String device_id;

    public final static String appTag = "PUMS";

    public static final boolean dbg = false;

    // permissions code
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Pairs with REQUEST_EXTERNAL_STORAGE as the permission set and request code for a storage
     * permission request.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so it holds the result of the latest checkExternalMedia call for the whole process;
     * it is false until onCreate runs the check.
     */
    public static boolean sdWritable = false;
    /**
     * Maps the storage state to two flags: mounted gives read and write, mounted read-only gives
     * read only, and any other state gives neither. Only the read-and-write case sets sdWritable
     * to true; otherwise a short toast tells the user that nothing can be written.
     */
    private void checkExternalMedia(){
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Can't read or write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            sdWritable = false;
            Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
        } else sdWritable = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Util.play reads the context and pools set here; without this call its lookups fail
        // inside its catch and no sound plays.
        Util.initSoundPool(this);

        FloatingActionButton fab = findViewById(R.id.quit_app);
        FloatingActionButton startscan = findViewById(R.id.start_scan);
        FloatingActionButton historylist = findViewById(R.id.history_scan);

        // A short tap only shows the quit_text toast; only a long press calls finish.
        if (fab != null) {
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    finish();
                    return false;
                }
            });
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getApplicationContext(), R.string.quit_text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs the version report off the main thread, since Android rejects network calls on it;
        // it runs on every onCreate, so also each time the activity is recreated, as after a
        // rotation.
        new MyAsyncTask().execute();

        if (startscan != null) {
            startscan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), ScanListActivity.class);
                    startActivity(i);
                }
            });
        }
        if (historylist != null) {
            historylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), HistoryListActivity.class);
                    startActivity(i);
                }
            });
        }

        checkExternalMedia();

        // The warning view is made visible when the model name doesn't start with "KT"; otherwise
        // it keeps the visibility set in the layout.
        if (!Build.MODEL.startsWith("KT"))
            findViewById(R.id.velnevex_warndevice).setVisibility(View.VISIBLE);
    }

    /**
     * The result and progress types carry nothing; the task only sends one GET request and ignores
     * the reply.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Double> {
        int rcode;

        @Override
        protected Double doInBackground(String... params) {
            postData(params        );
            return null;
        }

        protected void onPostExecute(Double result){

        }
        protected void onProgressUpdate(Integer... progress){

        }
        /**
         * Builds a query of the URL-encoded manufacturer and model plus the version code prefixed
         * with KT40PLUS, e.g. MANUFACTURER=Foo&MODEL=KT+40&APPVER=KT40PLUS12, appends it to a path
         * ending in the Android ID, and sends it with five-second timeouts. Errors reaching the
         * server or reading the package info are swallowed, so startup goes on the same whether or
         * not the request succeeds.
         */
        public void postData(String... param) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int verCode = pInfo.versionCode;

                StringBuilder postit = new StringBuilder();

                postit.append("MANUFACTURER=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
                postit.append("&MODEL=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
                postit.append("&APPVER=KT40PLUS" + verCode);

                String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                URL url = new URL("https://www.scanner-vendor.example/scanner/cs/" + device_id + "?" + postit);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // This call sends the request and waits for the status line; the returned code is
                // discarded.
                conn.getResponseCode();
                conn.connect();
                conn.disconnect();
            } catch (IOException | PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // note: activiti classes must be registred in the Manifest!

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // go to settings activity
        if (id == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), ScannerSettingsActivity.class);
            startActivity(i);

        // go to load list activity
        }
        else if (id == R.id.action_load_list) {
            Intent i = new Intent(this.getApplicationContext(), HistoryListActivity.class);
            startActivity(i);
        }
        // go to start scan activity
        else if (id == R.id.action_start_scan) {
            Intent i = new Intent(this.getApplicationContext(), ScanListActivity.class);
            startActivity(i);
        }
        // show about info
        else if (id == R.id.action_about) {
            AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
            aboutDialogBuilder.setTitle(R.string.action_about);
            // Falls back to "?" when the package info can't be read.
            String verCode="?";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                verCode = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {}

            String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // The velnevex string needs exactly one format placeholder, which takes the version
            // name. The ID follows on its own line.
            aboutDialogBuilder.setMessage(String.format(getResources().getString(R.string.velnevex),verCode) + "\n ID: "+device_id);
            AlertDialog alertDialog = aboutDialogBuilder.create();
            alertDialog.show();
        }
        // Every item is passed on to the superclass after handling, so the default Home/Up
        // handling still runs; the return value comes from there, not from whether an item
        // matched.
        return super.onOptionsItemSelected(item);
    }

}
