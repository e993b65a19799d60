/*
 * Performs one blocking form POST to the given URL and returns the response text. The caller sets
 * the four public fields first. makeServiceCall URL-encodes each field as UTF-8, joins them as Id,
 * Bn, Kn and Pw, writes them as the request body and reads the whole answer with IOUtils. Any
 * status other than 200 yields null, and so does any IOException, so callers see every failure as
 * a missing body.
 */
package de.velnevex.android.kt40plusscanner;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * Asks the SHK proxy for the customer's shop address: posts the list id, user, customer and
 * password as form fields and hands back the JSON answer. Blocking; runs on a worker thread.
 */
public class ShkHissProxy {
    public String Id;
    public String Bn;
    public String Kn;
    public String Pw;

    /** Returns the response body, or null when the proxy gives no answer. */
    public String makeServiceCall(String url) {
        try {
            String form = "Id=" + URLEncoder.encode(Id, "UTF-8") + "&Bn=" + URLEncoder.encode(Bn, "UTF-8")
                    + "&Kn=" + URLEncoder.encode(Kn, "UTF-8") + "&Pw=" + URLEncoder.encode(Pw, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 10 000 ms with an IOException, which ends in
            // the null return.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(form.getBytes("UTF-8"));
            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the status.
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream is = conn.getInputStream();
            String body = IOUtils.toString(is, "UTF-8");
            is.close();
            return body;
        } catch (IOException e) {
            Log.d("PUMS", "SHK proxy: " + e.getMessage());
            return null;
        }
    }
}
