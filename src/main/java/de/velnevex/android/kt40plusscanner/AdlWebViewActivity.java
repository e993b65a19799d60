/*
 * Opens a shop page in a WebView for either one article number or a whole shared shopping list.
 * onCreate picks the mode from the intent extras. It stores the article number, or builds an order
 * XML from the shared file, and then starts GetShkUrl. The task's background step asks a proxy
 * service for the target address. Its UI step then creates the WebView and POSTs the login values
 * plus the mode-specific parameters there. The intent must stay the same meanwhile, because
 * onPostExecute reads the same extras again to choose those parameters.
 */
package de.velnevex.android.kt40plusscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Activity for ADL or Shk Shopping
 */
public class AdlWebViewActivity extends Activity {

    /**
     * Intent extra keys. The presence of T_ARTICLE or T_SHOPPING selects the mode, both in
     * onCreate and again in onPostExecute.
     */
    protected static final String T_ARTICLE = "ARTICLE";
    protected static final String T_SHOPPING = "SHOPPING";
    protected static final String T_SUBJECT="EXTRA_SUBJECT";
    /**
     * Set in onCreate before the task starts and read only in onPostExecute. Each is filled only
     * in its own mode and stays null in the other.
     */
    protected String article;
    protected String xml;

    /**
     * Created only in onPostExecute once a valid address came back, so it is null while the lookup
     * runs or after it fails.
     */
    protected WebView webview;
    protected Context mapp;
    /**
     * Fallback endpoint, used when the shk_proxy preference is unset.
     */
    private static String proxyUrl = "https://www.vendor.example/shk/indiv";
    String indivJsonResponse;

    ProgressDialog pDialog;
    /**
     * Read once in onCreate from the shk_ask preference, default true. A later change to the
     * preference affects only a new instance of this activity.
     */
    boolean ask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ask = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("shk_ask", true);
        mapp = this;
        // T_ARTICLE wins when both extras are present. With neither extra, the activity closes at
        // once and sends no request.
        if(getIntent().hasExtra(T_ARTICLE)) {
            article = getIntent().getExtras().getString(T_ARTICLE);
            new GetShkUrl().execute();

        } else if(getIntent().hasExtra(T_SHOPPING)) {

                // The shared list arrives as a stream Uri. writeXml reads it through its path as a
                // plain file, so the XML is built on the UI thread before the request starts.
                Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
                xml = writeXml(uri);
            new GetShkUrl().execute();
        } else {
            finish();
            }
    }

    @Override
    public void onBackPressed() {
        try {
            // With confirmation on, Yes leaves through onSuperBackPressed. No only steps the page
            // history back one entry and keeps the activity open.
            if (ask) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.back_to_app))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int id) {
                                onSuperBackPressed();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int id) {
                                if (webview.canGoBack()) {
                                    webview.goBack();
                                }
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();


        } else {
                super.onBackPressed();
            } }
        catch (NullPointerException e) {
            Log.e("KT40plus", "NP - Exception webview:" + e.getMessage());
        } catch (Exception e) {
            Log.e("KT40plus", "Exception webview:" + e.getMessage());
        }
    }
    /**
     * Gives the dialog's anonymous listener a way to reach Activity.onBackPressed, which the
     * override above would otherwise shadow.
     */
    public void onSuperBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds the order document with one OrderItem per line of the shared file. Each line is read
     * as an article number and a quantity, separated by a semicolon. Example: the text
     * "100;3\n200;1\n" yields two items, ArtNo 100 with Qty 3 and ArtNo 200 with Qty 1, each with
     * unit PCE. Any read or format error, such as a line without a semicolon, leaves onCreate as a
     * RuntimeException.
     */
    private String writeXml(Uri uri) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            byte[] articlelist = FileUtils.readFileToByteArray(new File(uri.getPath()));
            // The bytes are decoded with the platform charset. split drops trailing empty strings,
            // so a final newline adds no item. A blank line in the middle does reach the loop,
            // where index 1 throws.
            String[] splitlist = new String(articlelist).split("\n");

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.setPrefix(null, "http://www.itek.de/Shop-Anbindung/Warenkorb/");
            serializer.startTag("http://www.itek.de/Shop-Anbindung/Warenkorb/", "Warenkorb");
            serializer.startTag(null, "WarenkorbInfo");
            // One Date instance feeds both the Date and the Time fields, so they describe the same
            // moment in the device's default time zone.
            Date created = new Date();
            serializer.startTag(null, "Date").text(new SimpleDateFormat("yyyy-MM-dd").format(created)).endTag(null, "Date");
            serializer.startTag(null, "Time").text(new SimpleDateFormat("HH:mm:ss").format(created)).endTag(null, "Time");
            serializer.startTag(null, "Version").text("1.3").endTag(null, "Version");
            serializer.endTag(null, "WarenkorbInfo");
            serializer.startTag(null, "Order");
            serializer.startTag(null, "OrderInfo");
            serializer.startTag(null, "ModeOfShipment").text("Lieferung").endTag(null, "ModeOfShipment");
            serializer.startTag(null, "Cur").text("EUR").endTag(null, "Cur");
            serializer.startTag(null, "Kommission").text("Angebot").endTag(null, "Kommission");
            serializer.endTag(null, "OrderInfo");

            // Each line is split twice. Any fields after the quantity are ignored.
            for (String line : splitlist) {
                serializer.startTag(null, "OrderItem");
                    serializer.startTag(null, "ArtNo").text(line.split(";")[0]).endTag(null, "ArtNo");
                    serializer.startTag(null, "Qty").text(line.split(";")[1]).endTag(null, "Qty");
                    serializer.startTag(null, "QU").text("PCE").endTag(null, "QU");
                serializer.endTag(null, "OrderItem");
            }
            serializer.endTag(null, "Order");

            serializer.endTag("http://www.itek.de/Shop-Anbindung/Warenkorb/", "Warenkorb");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // returns data.error if present, otherwise data.list.URL
    private static String extractUrl(String jsonStr) {
        String url = null;

        // Malformed JSON or a missing data or list key falls into the empty catch and leaves url
        // null. An error text, when present, is returned in place of an address, so callers must
        // check that the result really is a URL.
        try {
            JSONObject jsonData = new JSONObject(jsonStr);
            JSONObject jsonRoot = jsonData.getJSONObject("data");
            if(jsonRoot.has("error")) {
                url = jsonRoot.getString("error");
            } else {
                JSONObject jsonList = jsonRoot.getJSONObject("list");
                url = jsonList.getString("URL");
            }

            } catch (JSONException ignore) { }

            return url;
        }


    /**
     * Runs the address lookup off the UI thread, then builds the WebView on it. Its only result is
     * returnurl, written by doInBackground and read by onPostExecute. The progress dialog cannot
     * be cancelled, so the user waits until the lookup returns.
     */
    private class GetShkUrl extends AsyncTask<Void, Void, Void> {
        String returnurl;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(AdlWebViewActivity.this);
            pDialog.setMessage(getResources().getString(R.string.progress_pls_wait));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            ShkHissProxy shp = new ShkHissProxy();

            // Making a request to url and getting response
            shp.Id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_list", "-0");
            // All four values come from shk_* preferences, with "-0" as the default for any unset
            // entry.
            shp.Bn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_kd", "-0");
            shp.Kn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_ben", "-0");
            shp.Pw = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_pw", "-0");
            // The endpoint is the shk_proxy preference, or proxyUrl when that is unset.
            String jsonStr = shp.makeServiceCall(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_proxy", proxyUrl));

            // If the call gives back null, returnurl stays null. A toast is posted to the UI
            // thread and finish is requested, but onPostExecute still runs afterwards.
            if (jsonStr != null) {
                returnurl = extractUrl(jsonStr);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Netzwerkfehler, SHK Einstellungen nicht konfiguriert oder Server nicht erreichbar!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
                finish();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // An error text from extractUrl that is not a URL fails this check just like a missing
            // result. Both lead to the toast in the else branch.
            if( URLUtil.isValidUrl(returnurl)) {
                // The view is built with the application context. Page dialogs are therefore
                // created with mapp, the activity, rather than the view's context.
                webview = new WebView(getApplicationContext());
                WebSettings webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setBuiltInZoomControls(true);
                webview.requestFocusFromTouch();
                webview.setWebViewClient(new WebViewClient());
                // Shows JavaScript alerts in a non-cancelable activity dialog and confirms them
                // only when OK is tapped. Returning true tells the WebView the alert is handled
                // here.
                webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        new AlertDialog.Builder(mapp)
                                .setTitle("Meldung")
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setCancelable(false)
                                .create()
                                .show();

                        return true;
                    }
                });
                // The WebView becomes the content only now. Until then the activity shows nothing
                // but the progress dialog.
                setContentView(webview);

                // The login values are read again from preferences, with the same defaults as in
                // doInBackground, and sent as form fields.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("name_kunde", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_kd", "-0"))
                        .appendQueryParameter("kndnr", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_ben", "-0"))
                        .appendQueryParameter("pw_kunde", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("shk_pw", "-0"));

                // The same extras that onCreate checked decide the action. Article mode sends the
                // number stored in article.
                if (getIntent().hasExtra(T_ARTICLE)) {
                    builder.appendQueryParameter("action", "ADL")
                            .appendQueryParameter("version", "2.0")
                            .appendQueryParameter("ghnummer", article);
                } else if (getIntent().hasExtra(T_SHOPPING)) {
                    // Shopping mode sends the XML built in onCreate, plus a hook address that ends
                    // in this device's ANDROID_ID.
                    builder.appendQueryParameter("action", "WKS")
                            .appendQueryParameter("Version", "2.0")
                            .appendQueryParameter("hookurl", "https://www.vendor.example/IDS-WKE/KT40ScannerV12/" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                            .appendQueryParameter("warenkorb", xml);

                }

                // getEncodedQuery produces a form-urlencoded string such as
                // name_kunde=a&kndnr=b&pw_kunde=c&action=ADL&..., which postUrl sends as the
                // request body.
                String query = builder.build().getEncodedQuery();
                webview.postUrl(returnurl, query.getBytes());

                               }
            else {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
                // immediately. The toast appears and the activity closes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Fehler bei Kommunikation mit Server",
                                Toast.LENGTH_LONG)
                                .show();
                    finish();
                    }
                });
            }
        }
    }
}
