/*
 * Builds one scrolling column of buttons and two input fields in code, then sends every camera
 * result and every billing message to a single status text. Camera calls go through run. It shows
 * the waiting text, runs the call on one background thread so calls never overlap, and posts the
 * returned text, or the exception's message, back to the UI thread. Billing work goes to
 * BillingManager, and its messages arrive through onMessage. Subscription details start loading
 * when the screen is created, and onDestroy closes billing and queues the camera's close behind
 * any pending call.
 */
package com.vellatec.aees71;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The remote's one screen: a button for each camera and subscription job, every result in the status text. */
public final class MainActivity extends Activity implements BillingManager.Listener {
    /** Shown while a camera call is under way. */
    static final String WORKING = "Čekám na kameru…";

    /**
     * Lets a camera call throw checked exceptions, which run turns into status text.
     */
    private interface CameraJob { String run() throws Exception; }

    private final CameraProtocol camera = new CameraProtocol();
    /** Camera calls run one after another, off the UI thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The buttons read this field only when tapped, so it can be created after them, at the end of
     * onCreate.
     */
    private BillingManager billing;
    private LinearLayout screen;
    /**
     * Package-private so the tests in this package can read the result of each tap.
     */
    TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(24, 24, 24, 24);
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.vellatec_wordmark);
        wordmark.setAdjustViewBounds(true);
        screen.addView(wordmark);

        cameraButton("Připojit", () -> {
            camera.connectAndStartSession();
            return "Připojeno · token " + camera.getToken() + " · " + camera.getInitTrace();
        });
        cameraButton("Spustit nahrávání", () -> shown(camera.record(true)));
        cameraButton("Zastavit nahrávání", () -> shown(camera.record(false)));
        cameraButton("Vyfotit", () -> shown(camera.photo()));
        cameraButton("Seznam médií", camera::listFiles);
        cameraButton("Složka médií (HTTP)", camera::readMediaDirectory);
        EditText path = field("Cesta", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        button("Zkontrolovat cestu (HTTP)", v -> {
            // The typed text is read here on the UI thread at tap time, not inside the job, so the
            // worker never touches the view.
            String typed = path.getText().toString().trim();
            run(() -> camera.probeHttpResource(typed));
        });
        EditText port = field("Port", InputType.TYPE_CLASS_NUMBER);
        button("Zkontrolovat port (TCP)", v -> {
            String typed = port.getText().toString().trim();
            // An empty or non-numeric port makes parseInt throw on the worker, and run then shows
            // only that exception's message, without the Port prefix.
            run(() -> "Port " + typed + ": " + camera.probeTcpPort(Integer.parseInt(typed)));
        });
        cameraButton("Diagnostika", () -> "HTTP /pref/config: " + camera.probeHttpConfig() + " · RTSP: " + camera.probeRtsp());
        cameraButton("Živý náhled", camera::ensureLiveRtsp);
        cameraButton("Odpojit", () -> { camera.close(); return "Odpojeno"; });
        button("Načíst předplatné", v -> billing.connectAndLoad());
        button("Koupit roční předplatné", v -> billing.startAnnualPurchase(this));

        // Created before billing starts loading below, because onMessage writes into it.
        status = new TextView(this);
        screen.addView(status);
        TextView publication = new TextView(this);
        String info = PublicationConfig.DEVELOPER_NAME;
        // The email and the policy URL are added only when configured, each on its own line under
        // the developer name.
        if (PublicationConfig.hasSupportEmail()) info += "\n" + PublicationConfig.SUPPORT_EMAIL;
        if (PublicationConfig.hasPrivacyPolicyUrl()) info += "\n" + PublicationConfig.PRIVACY_POLICY_URL;
        publication.setText(info);
        screen.addView(publication);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);

        billing = new BillingManager(this, this);
        billing.connectAndLoad();
    }

    /**
     * Posts to the UI thread, so it may be called from any thread.
     */
    @Override public void onMessage(String message) {
        runOnUiThread(() -> status.setText(message));
    }

    @Override protected void onDestroy() {
        billing.close();
        // Queued on the worker, so the camera closes only after any call already waiting. shutdown
        // then lets queued tasks finish but accepts no new ones.
        worker.execute(camera::close);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * For example, an accepted reply {"rval":0,"msg_id":5} gives Přijato: {"rval":0,"msg_id":5},
     * and a refused one starts with Odmítnuto instead.
     */
    private static String shown(CameraProtocol.ActionResult result) {
        return (result.accepted ? "Přijato: " : "Odmítnuto: ") + result.reply;
    }

    private void cameraButton(String label, CameraJob job) {
        button(label, v -> run(job));
    }

    /**
     * Each view is appended in the order onCreate calls these helpers, which fixes the layout: the
     * wordmark comes first and the publication text last.
     */
    private void button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        screen.addView(button);
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        screen.addView(field);
        return field;
    }

    /** Runs a camera call on the worker; its result, or the error's own text, goes to the status text. */
    private void run(CameraJob job) {
        // Set on the UI thread before the job is queued; the Launcher's tap keeps waiting while
        // this text is showing.
        status.setText(WORKING);
        worker.execute(() -> {
            String result;
            try { result = job.run(); }
            catch (Exception e) { result = Objects.toString(e.getMessage(), e.toString()); }
            // A final copy for the lambda, because result is assigned in two places and so is not
            // effectively final.
            String shown = result;
            runOnUiThread(() -> status.setText(shown));
        });
    }
}
