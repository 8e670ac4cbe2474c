/*
 * Test support shared by all test classes. startStandIn launches a Python service process once per
 * JVM, waits for its ready line, collects its stderr lines into requests, and sets docdb.url and
 * docdb.masterKey, which RetrofitClient and AuthUtils read; wrongKey swaps the key between tests.
 * Because app responses are posted to the main looper, waitFor, tapRow and choose run that looper,
 * while clickRow and chooseAndHold leave posted work queued so that a test can act while a request
 * is still pending. The other helpers read list rows, dialog messages and the loaded document URL.
 */
package myassets.abb.com.matrixcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in service once, points the app's settings at it, and does the host's part:
 * runs the main looper while the app waits for the network, and taps rows and dialog items.
 */
final class Harness {

    /** The request lines that the stand-in logged. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null until the service process has started; it is also the flag that makes later
     * startStandIn calls skip the launch.
     */
    private static String masterKey;

    /** Starts the stand-in once, and points the app's settings at it with the right key. */
    static synchronized void startStandIn() throws IOException {
        // Later calls only restore the right key, because an earlier test may have left the wrong
        // one set, and the service must stay the one the cached Retrofit points at.
        if (masterKey != null) {
            wrongKey(false);
            return;
        }
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again before the
        // process binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A fresh 32-byte key for each run, given to the process on its command line and kept here
        // for wrongKey.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String newKey = Base64.getEncoder().encodeToString(key);
        final Process process = new ProcessBuilder("python3", "stubs/docdb_server.py",
                String.valueOf(port), newKey).start();
        // Ends the process when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // The process must print "ready" as its first stdout line; anything else, or the end of
        // the stream, stops the start.
        if (!"ready".equals(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine())) {
            throw new IOException("the stand-in did not start");
        }
        // Each stderr line is one logged request; the daemon thread keeps reading so tests can
        // search requests, as DocumentTest does for a 401.
        Thread log = new Thread(() -> {
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                for (String line; (line = err.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        log.setDaemon(true);
        log.start();
        System.setProperty("docdb.url", "http://localhost:" + port + "/");
        // Set last, so a failed start leaves masterKey null and the next call tries the launch
        // again.
        masterKey = newKey;
        wrongKey(false);
    }

    /** Makes the app sign its next requests with a key the stand-in refuses (401), or the right one again. */
    static void wrongKey(boolean wrong) {
        // AuthUtils reads the property on every signing, so the switch affects the next request
        // the app signs.
        System.setProperty("docdb.masterKey", wrong ? "d3Jvbmc=" : masterKey);
    }

    /** Starts MainActivity against the stand-in and waits for its category list. */
    static MainActivity startApp() throws IOException {
        startStandIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.findViewById(R.id.categoryList) != null);
        return activity;
    }

    /**
     * Runs the main looper and then checks the condition, every 20 ms until 10 seconds have
     * passed; the looper has to run because request responses are delivered there.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reads the adapter, so the result is the rows it currently shows, after any filter,
            // as text.
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    static void tapRow(ListView list, String row) {
        clickRow(list, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and returns before the main looper runs what the tap posted. */
    private static void clickRow(ListView list, String row) {
        int position = rows(list).indexOf(row);
        // The row must be among the current rows; its view is built fresh by the adapter, and its
        // position is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps an item of the latest choice dialog. */
    static void choose(String item) {
        chooseAndHold(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the latest choice dialog; the answer to the request it sends waits for the looper. */
    static void chooseAndHold(String item) {
        // The latest dialog must be an AlertDialog with a list, like the document type chooser.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
    }

    /** From the category list, taps a category, one of its products and a document type. */
    static void openDocument(MainActivity activity, String category, String product, String type) {
        tapRow(activity.findViewById(R.id.categoryList), category);
        tapRow(activity.findViewById(R.id.productList), product);
        choose(type);
    }

    /** Taps the scan action; returns the scanner's intent, once the app has started it. */
    static Intent scanIntent(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.scanIcon);
        // Null if the app has not started an activity yet, for example while it waits for a
        // permission answer.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands the scanned code to the app as the scanner does, and opens the details screen it asks for. */
    static ActivityController<ProductDetailsActivity> scan(MainActivity activity, Intent scanIntent, String code) {
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "DATA_MATRIX"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        // Returns null when the app started no details screen, as for a refused code; otherwise
        // the details activity is created, started and resumed.
        return details == null ? null : Robolectric.buildActivity(ProductDetailsActivity.class, details).setup();
    }

    /** Waits for an alert to show, closes it and returns its message. */
    static String alertMessage() {
        // The message must also be non-empty, so an alert that is still being filled in does not
        // end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && message() != null);
        String message = message();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private static String message() {
        TextView view = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null for a missing or empty message view, which the wait treats as not ready.
        return view == null || view.getText().length() == 0 ? null : view.getText().toString();
    }

    /** Waits for the document view in the container and returns the URL it loaded. */
    static String documentUrl(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.pdfView) != null);
        // The shadow records the last URL passed to loadUrl, which ShowPDFFragment calls.
        return shadowOf((WebView) activity.findViewById(R.id.pdfView)).getLastLoadedUrl();
    }
}
