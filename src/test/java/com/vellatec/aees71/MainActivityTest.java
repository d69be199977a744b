/*
 * Drives the real screen under Robolectric. Each test taps buttons or types into fields by their
 * visible label or hint through Launcher's tap and type, then checks the status text against the
 * camera's replies. The camera starts once for the whole class and is shared, so each test ends by
 * disconnecting before the activity is destroyed. Tests that need a session connect first.
 */
package com.vellatec.aees71;

import static com.vellatec.aees71.Launcher.tap;
import static com.vellatec.aees71.Launcher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each job as a user runs it from the screen, against the camera and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The message the subscription load leaves in status once the product is ready to buy.
     */
    private static final String READY = "Roční předplatné je připraveno k nákupu.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * start returns at once after its first call, so the camera and its media map outlive every
     * test in the JVM.
     */
    @BeforeClass public static void camera() throws Exception { S71Camera.start(); }

    @Before public void open() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); }

    /** Leaves no session open on the camera for the next test. */
    @After public void close() throws Exception { tap(activity, "Odpojit"); controller.destroy(); }

    /** The column of views inside the screen's scroll view. */
    private ViewGroup screen() {
        // Walks from the content frame to its ScrollView, then to the LinearLayout that onCreate
        // fills.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test public void openShowsWordmarkAndLoadsSubscription() {
        // The wordmark is the column's first child, added before any button.
        assertEquals(R.drawable.vellatec_wordmark, shadowOf(((ImageView) screen().getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Ovladač S71", activity.getTitle().toString());
        // Reached without any tap: setup runs onCreate, whose load uses the stub client that
        // answers within the call.
        assertEquals(READY, activity.status.getText().toString());
    }

    @Test public void publicationInfoShowsOnlyConfiguredAddresses() {
        ViewGroup screen = screen();
        TextView info = (TextView) screen.getChildAt(screen.getChildCount() - 1);
        // Holds only while PublicationConfig has a support email and no privacy policy URL, so no
        // policy line is expected.
        assertEquals(PublicationConfig.DEVELOPER_NAME + "\n" + PublicationConfig.SUPPORT_EMAIL, info.getText().toString());
    }

    @Test public void connectShowsTokenAndInitTrace() throws Exception {
        // Tokens start at 1 and rise with each connect, so the regex rejects 0. The trace text,
        // trailing space included, must match exactly.
        assertTrue(tap(activity, "Připojit").matches("Připojeno · token [1-9]\\d* · stop=0 rtsp=0 dual=0 stream=0 start=0 "));
    }

    @Test public void recordStartsAndStops() throws Exception {
        // Order matters: the camera refuses a stop with rval -1 when it is not recording.
        assertEquals("Přijato: {\"rval\":0,\"msg_id\":3}", tap(activity, "Spustit nahrávání"));
        assertEquals("Přijato: {\"rval\":0,\"msg_id\":4}", tap(activity, "Zastavit nahrávání"));
    }

    @Test public void photoIsTaken() throws Exception {
        assertEquals("Přijato: {\"rval\":0,\"msg_id\":5}", tap(activity, "Vyfotit"));
    }

    @Test public void mediaListNamesNewPhoto() throws Exception {
        tap(activity, "Vyfotit");
        // Put straight into the camera's shared map to check that a non-ASCII name passes through
        // the listing unchanged.
        S71Camera.media.put("Výlet_čtvrtek.MP4", new byte[1]);
        String listing = tap(activity, "Seznam médií");
        assertTrue(listing, listing.matches("\\{\"rval\":0,\"msg_id\":1282,\"listing\":\\[.*\\.JPG.*\"Výlet_čtvrtek\\.MP4\".*\\]}"));
    }

    @Test public void httpMediaFolderLinksNewPhoto() throws Exception {
        tap(activity, "Vyfotit");
        // (?s) lets .* run across the page's line breaks. Photos are named S71_ plus a four-digit
        // count, such as S71_0001.JPG.
        assertTrue(tap(activity, "Složka médií (HTTP)").matches("(?s)<html>.*<a href=\"S71_\\d{4}\\.JPG\">.*"));
    }

    @Test public void httpCheckOfTypedPathShowsStatusTypeAndLength() throws Exception {
        type(activity, "Cesta", "/pref/config");
        // /pref/config is served as plain text with its byte count as the length, and an unknown
        // path such as /none gets 404.
        assertTrue(tap(activity, "Zkontrolovat cestu (HTTP)").matches("HTTP 200 · text/plain; charset=utf-8 · \\d+ B"));
        type(activity, "Cesta", "/none");
        assertTrue(tap(activity, "Zkontrolovat cestu (HTTP)").startsWith("HTTP 404"));
    }

    @Test public void tcpCheckOfTypedPortShowsOpenOrTheError() throws Exception {
        type(activity, "Port", "7878");
        // 7878 must be a port the camera listens on.
        assertEquals("Port 7878: otevřen", tap(activity, "Zkontrolovat port (TCP)"));
        type(activity, "Port", "1");
        // Port 1 has no listener, so the probe's exception reaches run and only its message,
        // Connection refused, is shown, without the Port prefix.
        assertEquals("Connection refused", tap(activity, "Zkontrolovat port (TCP)"));
    }

    @Test public void diagnosticsShowHttpConfigAndRtsp() throws Exception {
        // Without a session, streaming is off, so the RTSP probe gets 503.
        assertTrue(tap(activity, "Diagnostika").startsWith("HTTP /pref/config: 200 · RTSP: RTSP/1.0 503"));
    }

    @Test public void liveViewAfterConnectGetsRtspDescription() throws Exception {
        tap(activity, "Připojit");
        String live = tap(activity, "Živý náhled");
        // Expects 200 with an SDP body. The camera gives 503 unless streaming is on and its stream
        // type setting is rtsp.
        assertTrue(live, live.startsWith("RTSP/1.0 200 OK CSeq: 2 Content-Type: application/sdp") && live.contains("m=video"));
    }

    @Test public void liveViewBeforeAnySessionFailsAndSetsNothingUp() throws Exception {
        assertTrue(tap(activity, "Živý náhled").startsWith("RTSP/1.0 503"));
        // The later check shows that the failed live view left streaming off; CSeq 1 is echoed
        // from the probe's own request.
        assertTrue(tap(activity, "Diagnostika").endsWith("RTSP: RTSP/1.0 503 Service Unavailable CSeq: 1"));
    }

    @Test public void disconnectEndsTheSession() throws Exception {
        tap(activity, "Připojit");
        assertEquals("Odpojeno", tap(activity, "Odpojit"));
        // Disconnect clears streaming on the camera, so RTSP falls back to 503.
        assertTrue(tap(activity, "Diagnostika").endsWith("RTSP: RTSP/1.0 503 Service Unavailable CSeq: 1"));
    }

    @Test public void purchaseAnswersUnpaid() throws Exception {
        // The stub client never takes payment and reports the flow as failed.
        assertEquals("Nákup se nepodařilo dokončit.", tap(activity, "Koupit roční předplatné"));
    }

    @Test public void subscriptionLoadsAgain() throws Exception {
        tap(activity, "Koupit roční předplatné");
        // A purchase attempt leaves the product usable, so loading again reports READY.
        assertEquals(READY, tap(activity, "Načíst předplatné"));
    }
}
