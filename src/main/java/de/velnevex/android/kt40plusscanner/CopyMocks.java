/*
 * Seeds the app's files directory with sample lists by copying the bundled mock.txt asset into two
 * CSV files with fixed names. HistoryListActivity then shows them like saved scans.
 */
package de.velnevex.android.kt40plusscanner;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CopyMocks {
    /**
     * Both target names start with 1 and end in csv, so HistoryListActivity's filter picks them
     * up. Their digits parse as millisecond timestamps for the button labels.
     */
    private static String csvfile = "mock.txt";
    private static String fileName = "1487740138000.csv";
    private static String fileName2 = "1487930138001.csv";

    protected static void copyAsset(Context context){
        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(csvfile);

            File newFile = new File(context.getApplicationContext().getFilesDir(), fileName);
            OutputStream outputWriter = new FileOutputStream(newFile);

            File newFile2 = new File(context.getApplicationContext().getFilesDir(), fileName2);
            OutputStream outputWriter2 = new FileOutputStream(newFile2);

            int read;
            byte[] buffer = new byte[1024];
            // One read loop writes every chunk to both outputs, so the two files always get the
            // same content. An IOException is only logged under the PUMS tag.
            while ((read = is.read(buffer)) != -1) {
                outputWriter.write(buffer, 0, read);
                outputWriter2.write(buffer, 0, read);
            }
            is.close();
            outputWriter.close();
            outputWriter2.close();

        } catch (IOException e){
            Log.d("PUMS", e.getMessage());
        }




    }




}
