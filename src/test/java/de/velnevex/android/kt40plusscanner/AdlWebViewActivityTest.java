/*
 * Checks the shop web screen under Robolectric. Each test writes SHK settings that point at a
 * local HTTP server started by ShkProxyStub. It then starts the screen, either from a long press
 * in a scan list or from the scan list's send menu, and waits until the screen has posted a page
 * or finished. The shadowed WebView loads nothing, so PostRecordingWebView keeps the URL and the
 * form body given to postUrl in static fields, and the tests parse these back into parameters.
 * Further tests cover the failure toasts, the back-button dialog and page alerts.
 */
package de.velnevex.android.kt40plusscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.ShkProxyStub;

/**
 * Registering the shadow here makes every WebView in these tests record postUrl calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdlWebViewActivityTest.PostRecordingWebView.class)
public class AdlWebViewActivityTest {
    private static final String A = "4006381333931";
    private static final String B = "9002490100070";
    private static final String NETWORK_ERROR = "Netzwerkfehler, SHK Einstellungen nicht konfiguriert oder Server nicht erreichbar!";
    private static final String SERVER_ERROR = "Fehler bei Kommunikation mit Server";

    /** Robolectric's WebView loads nothing: this one keeps what the page was posted. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static because the tests reach the recorded post only through the shadow class;
         * settings() clears url before each test, so shop() cannot mistake an earlier test's post
         * for a new one.
         */
        static String url;
        static Uri query;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostRecordingWebView.url = url;
            // Prefixing "?" lets Uri read the form-encoded body as a query string, so
            // getQueryParameter decodes each field; a body of action=ADL&ghnummer=4006381333931
            // gives action ADL and ghnummer 4006381333931.
            query = Uri.parse("?" + new String(postData));
        }
    }

    private HttpServer proxy;

    @Before
    public void settings() throws Exception {
        AppRun.mountStorage();
        // proxyUrl reads the port this server actually got from its address, so the settings
        // written below always point at the running server.
        proxy = ShkProxyStub.start(0);
        PostRecordingWebView.url = null;
        // The tests expect posts to go to shop/L7 on this same server, L7 being the list id stored
        // under shk_list.
        AppRun.settings().edit().putString("shk_list", "L7").putString("shk_kd", "Kunde 1").putString("shk_ben", "meier")
                .putString("shk_pw", "geheim").putString("shk_proxy", proxyUrl("")).commit();
    }

    @After
    public void stopProxy() {
        proxy.stop(0);
    }

    /** Opens the shop from the screen's intent and waits until it posted its page or closed. */
    private static AdlWebViewActivity shop(Intent intent) throws InterruptedException {
        AdlWebViewActivity shop = Robolectric.buildActivity(AdlWebViewActivity.class, intent).setup().get();
        // waitUntil polls for up to 20 s; either outcome ends the wait, so the failure tests
        // return as soon as the screen closes.
        AppRun.waitUntil(() -> shop.isFinishing() || PostRecordingWebView.url != null);
        return shop;
    }

    /** A long press on a scanned article in the scan list. */
    private static AdlWebViewActivity lookUp(String article) throws InterruptedException {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(article);
        AppRun.row(scan, article).getChildAt(0).performLongClick();
        // The long press starts the shop screen through an intent; that recorded intent is used
        // here to build the screen.
        return shop(AppRun.started(scan, AdlWebViewActivity.class));
    }

    /** An address on the running stand-in proxy. */
    private String proxyUrl(String path) {
        return "http://127.0.0.1:" + proxy.getAddress().getPort() + "/" + path;
    }

    private String shopUrl() {
        return proxyUrl("shop/L7");
    }

    @Test
    public void articleLookupPostsToTheShopThatTheProxyNames() throws Exception {
        AdlWebViewActivity shop = lookUp(A);
        assertFalse(shop.isFinishing());
        assertEquals(shopUrl(), PostRecordingWebView.url);
        Uri query = PostRecordingWebView.query;
        // A lookup is sent as action ADL, version 2.0, with the article number in ghnummer; the
        // customer name goes to name_kunde, the shk_ben user to kndnr and the password to
        // pw_kunde.
        assertEquals("ADL", query.getQueryParameter("action"));
        assertEquals("2.0", query.getQueryParameter("version"));
        assertEquals(A, query.getQueryParameter("ghnummer"));
        assertEquals("Kunde 1", query.getQueryParameter("name_kunde"));
        assertEquals("meier", query.getQueryParameter("kndnr"));
        assertEquals("geheim", query.getQueryParameter("pw_kunde"));
    }

    @Test
    public void cartUploadPostsTheListAsWarenkorb() throws Exception {
        ScanListActivity scan = AppRun.newScanList();
        AppRun.scan(A);
        AppRun.scan(A);
        AppRun.scan(B);
        shadowOf(scan).clickMenuItem(R.id.scanlist_send_shk);
        // The send menu starts a chooser, and the shop intent sits inside it as EXTRA_INTENT, so
        // it is unwrapped before the screen is built.
        shop(shadowOf(scan).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(shopUrl(), PostRecordingWebView.url);
        Uri query = PostRecordingWebView.query;
        assertEquals("WKS", query.getQueryParameter("action"));
        // The upload uses a capitalised Version key, unlike the lookup's version, and
        // getQueryParameter matches keys exactly.
        assertEquals("2.0", query.getQueryParameter("Version"));
        assertTrue(query.getQueryParameter("hookurl").startsWith("https://"));
        String xml = query.getQueryParameter("warenkorb");
        // Three scans of two articles must give two OrderItem elements; split yields one more
        // piece than there are separators, hence the minus one. A's Qty is 2 because it was
        // scanned twice.
        assertEquals(2, xml.split("<OrderItem>").length - 1);
        assertTrue(xml, xml.contains("<OrderItem><ArtNo>" + A + "</ArtNo><Qty>2</Qty><QU>PCE</QU></OrderItem>"));
        assertTrue(xml, xml.contains("<OrderItem><ArtNo>" + B + "</ArtNo><Qty>1</Qty><QU>PCE</QU></OrderItem>"));
    }

    @Test
    public void noAnswerOrAnErrorAnswerClosesTheShop() throws Exception {
        // With the server stopped the lookup gets no answer, and the screen must close with the
        // network error toast.
        proxy.stop(0);
        assertTrue(lookUp(A).isFinishing());
        assertTrue(ShadowToast.showedToast(NETWORK_ERROR));

        ShadowToast.reset();
        proxy = ShkProxyStub.start(0);
        // The restarted server has a new port, so the proxy setting is written again; without the
        // password the screen must close with the server error toast and not the network one,
        // which keeps the two failure paths apart.
        AppRun.settings().edit().remove("shk_pw").putString("shk_proxy", proxyUrl("")).commit();
        assertTrue(lookUp(A).isFinishing());
        assertFalse(ShadowToast.showedToast(NETWORK_ERROR));
        assertTrue(ShadowToast.showedToast(SERVER_ERROR));

        // An intent with neither an article nor a cart also closes the screen at once.
        assertTrue(Robolectric.buildActivity(AdlWebViewActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingUnlessSwitchedOff() throws Exception {
        AdlWebViewActivity shop = lookUp(A);
        // With history in the WebView, the negative answer in the dialog must go back one page and
        // keep the screen, and the positive answer must close it.
        shadowOf(shop.webview).setCanGoBack(true);
        shop.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shop.getString(R.string.back_to_app), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(shop.webview).getGoBackInvocations());
        assertFalse(shop.isFinishing());
        shop.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shop.isFinishing());

        // With shk_ask off, back closes the screen without any dialog.
        AppRun.settings().edit().putBoolean("shk_ask", false).commit();
        AdlWebViewActivity direct = lookUp(A);
        direct.onBackPressed();
        assertTrue(direct.isFinishing());
    }

    @Test
    public void pageAlertShowsAsMeldungAndOkConfirmsIt() throws Exception {
        AdlWebViewActivity shop = lookUp(A);
        boolean[] confirmed = {false};
        // JsResult reports confirm or cancel to this listener, so confirmed[0] shows what the
        // dialog's OK button sent.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // The chrome client is called directly in place of a page's alert(); a true return means
        // the screen handles the alert with its own dialog.
        assertTrue(shadowOf(shop.webview).getWebChromeClient().onJsAlert(shop.webview, shopUrl(), "Artikel bestellt", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meldung", shadowOf(alert).getTitle().toString());
        assertEquals("Artikel bestellt", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);
    }
}
