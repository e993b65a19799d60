/*
 * Shows the saved scan lists as one button per file in the app's files directory, newest first.
 * The user can open a list, swipe-delete it, undo that delete, or delete all lists. onCreate
 * collects files named like 1…csv and copies in sample files when there are none. It keeps the
 * newest maxlen lists and removes older ones from disk. All buttons share fileTouchListener and
 * the fields dX, iX and rX that ACTION_DOWN resets. A swiped list waits as DEL.csv until the
 * Snackbar undo renames it back under a fresh timestamp.
 */
package de.velnevex.android.kt40plusscanner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

public class HistoryListActivity extends AppCompatActivity {

    /**
     * Drag state: rX is the raw x at touch down, and iX the x of the last move that was applied.
     * dX is the offset between the view and the finger, so the button follows the finger.
     */
    private int listLength;
    private float dX, iX, rX;
    /**
     * Lists beyond this count, counted from the newest, are deleted from disk each time the
     * activity is created.
     */
    private final int maxlen = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        File f = new File(getApplicationContext().getFilesDir(), ".");
        FilenameFilter lists = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only the first and last characters are checked, so DEL.csv is left out because
                // it does not start with 1.
                return name.startsWith("1") && name.endsWith("csv");
            }
        };
        File[] matchingFiles = f.listFiles(lists);


        // Samples are copied only into an empty folder, and only when MainActivity.sdWritable is
        // set. The listing is then repeated so the new files are included.
        if (matchingFiles.length == 0 && MainActivity.sdWritable) {
            CopyMocks.copyAsset(this);
            matchingFiles = f.listFiles(lists);
        }

        ArrayList<String> arr = new ArrayList<String>(64);

        for (File file : matchingFiles) {
            // Strips every non-digit, so "1487930138001.csv" becomes "1487930138001". That string
            // becomes both the button tag and the source of its label.
            String fn = file.getName().replaceAll("([^0-9]+)", "");
            arr.add(fn);

        }
        // The order is textual, which matches numeric order only for timestamps with the same
        // number of digits. Reversing it puts the newest list first.
        Collections.sort(arr, String.CASE_INSENSITIVE_ORDER);
        Collections.reverse(arr);

        // newest lists get a button, older ones beyond maxlen are deleted
        int cutoff = 0;
        for (String bi : arr) {
            // The post-increment lets positions 0 to 49 through. For each later entry, the file
            // name is rebuilt from the parsed number and the file is deleted, ignoring the result
            // of delete.
            if (cutoff++ < maxlen) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 10, 0, 10);
                Button button = new Button(this.getApplicationContext());

                // The label shows the list's creation time in the short form without a year. The
                // tag keeps the digits needed to open or delete the file.
                button.setText(getDate(Long.parseLong(bi, 10), false));
                button.setTag(bi);
                button.setPadding(8,10,8,10);
                button.setBottom(23);
                button.setLayoutParams(params);
                button.setTextSize(22);
                button.setBackgroundResource(R.color.pumBrand);
                // Taps are detected by this touch listener, not by an OnClickListener.
                button.setOnTouchListener(fileTouchListener);
                ((LinearLayout) findViewById(R.id.history_pane)).addView(button);

            } else {
                File newFile = new File(getApplicationContext().getFilesDir(), "" + Long.parseLong(bi, 10) + ".csv");
                if (newFile.exists()) {newFile.delete();}
            }
        }


        FloatingActionButton fab_new = findViewById(R.id.newlist);
        fab_new.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           Intent i = new Intent(getApplicationContext(), ScanListActivity.class);
                                           startActivity(i);
                                       }
                                   }

        );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_deleteall) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.deleteall)
                    .setMessage(R.string.confirm_delete_all)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // continue with delete
                            File folder = getApplicationContext().getFilesDir();
                            File[] files = folder.listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    // Stricter than the listing filter: only all-digit names
                                    // ending in .csv match, so a waiting DEL.csv is kept. Each
                                    // failed delete shows its own toast.
                                    return name.matches("[0-9]+\\.csv");
                                }
                            });

                            for (File file : files) {
                                if (!file.delete()) {
                                    Toast.makeText(getApplicationContext(), R.string.nowrite, Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d("PUMS", "File " + file + " Deleted");
                                }
                            }
                            // The buttons are removed, and the success toast shown, whenever the
                            // pane had any, even if some deletes failed.
                            if (((LinearLayout) findViewById(R.id.history_pane)).getChildCount() > 0) {
                                ((LinearLayout) findViewById(R.id.history_pane)).removeAllViews();
                                Toast.makeText(getApplicationContext(), R.string.deletedall, Toast.LENGTH_SHORT).show();

                            }


                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(R.drawable.ic_warning_black_48dp)
                    .show();
        } else if (id == R.id.action_help_history) {
            Toast.makeText(getApplicationContext(), R.string.history_text, Toast.LENGTH_LONG).show();
        }

        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Formats a millisecond timestamp in the device's current time zone. download selects a
     * pattern with year and underscore and dash separators. Otherwise only day, month and time are
     * shown.
     */
    public static String getDate(long milliSeconds, boolean download) {
        // Create a DateFormatter object for displaying date in specified format.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        SimpleDateFormat sdf;

        if (download) {
            sdf = new SimpleDateFormat("dd.MM.y_HH-mm");
        }
        else {
            sdf = new SimpleDateFormat("dd.MM. HH:mm");
        }

        sdf.setTimeZone(tz);
        return sdf.format(new Date(milliSeconds));
    }

    /**
     * Snackbar undo: renames DEL.csv to the current time plus .csv and recreates the activity, so
     * the list comes back at the top. If DEL.csv is missing or the rename fails, nothing happens.
     */
    private View.OnClickListener undeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            File file;
            String dir;

                dir = getFilesDir().getAbsolutePath();
                file = new File(dir, "DEL.csv");

            Calendar calendar = Calendar.getInstance();
            // A new timestamp replaces the original one, so the restored list's button shows the
            // time of the undo.
            Long timestamp = calendar.getTime().getTime();
            if (file.exists()) {
                File deletefile;
                deletefile = new File(dir, "" + timestamp + ".csv");
                if (file.renameTo(deletefile)) {
                    recreate();
                    Toast.makeText(getApplicationContext(), R.string.recreated, Toast.LENGTH_LONG).show();
                }
            }

        }
    };


    /**
     * One listener handles drag, swipe-delete and tap for every history button. It relies on
     * ACTION_DOWN to set rX, iX and dX before any move or up event.
     */
    private View.OnTouchListener fileTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves under 16 pixels since the last applied move are skipped. Once a drag is
                // applied, the parent is told not to take over the gesture.
                if (Math.abs(iX - (int)event.getRawX()) > 16) {
                    view.animate()
                            .x(event.getRawX() + dX)
                            .setDuration(0)
                            .alpha(0.85f)
                            .start();
                    iX = event.getRawX();

                    view.getParent().requestDisallowInterceptTouchEvent(true);

                }

            } else if  (event.getAction() == MotionEvent.ACTION_UP) {

                // swiped far enough to the right: delete the list
                if (rX < event.getRawX()-220) {

                    AnimationUtils.loadAnimation(view.getContext(), R.anim.right_out);
                    // Blocks further clicks, then slides the button off to the right while fading
                    // and shrinking it. It is hidden once the animation ends.
                    view.setClickable(false);
                    view.animate()
                            .x(1000)
                            .alpha(0f)
                            .scaleY(0.5f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {


                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    view.setVisibility(View.GONE);
                                }
                            });

                    File file;
                    String dir;

                    dir = getFilesDir().getAbsolutePath();
                    // The tag holds the digit string, so this rebuilds the list's file name. Every
                    // swipe renames its list to the same DEL.csv, so only the latest swipe can be
                    // undone.
                    file = new File(dir, view.getTag()+".csv");
                    File deletefile = new File(dir, "DEL.csv");

                    if (file.renameTo(deletefile)) {
                        Snackbar.make(view, R.string.deleted, Snackbar.LENGTH_LONG)
                                .setAction(R.string.scan_snack_msg_undo, undeleteOnClickListener)
                                .setActionTextColor(ContextCompat.getColor(Util.context, R.color.pumBrandDelete)).show();
                    }
                    // The delete path is the only one that returns true. Every other event returns
                    // false below.
                    return true;

                } else {

                    // Short swipes snap back to x 10. If the finger lifts within 16 pixels of
                    // where it went down, the touch counts as a tap. Example: down at 300 and up
                    // at 310 opens the list, while up at 540 moves 240, more than 220, and deletes
                    // it.
                    view.setAlpha(1f);
                    view.animate()
                            .x(10)
                            .setDuration(200)
                            .start();
                    // A tap opens ScanListActivity with the list's digits passed as the timestamp
                    // extra.
                    if (Math.abs(rX - event.getRawX()) < 16) {
                        Intent i = new Intent(getApplicationContext(), ScanListActivity.class);
                        i.putExtra("timestamp",view.getTag().toString());
                        startActivity(i);
                    }
                }

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rX = event.getRawX();
                iX = event.getRawX();
                dX = view.getX() - event.getRawX();
            }
            return false;
        }
    };


}
