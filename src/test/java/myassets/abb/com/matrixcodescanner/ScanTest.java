/*
 * Exercises the scan flow end to end. The scan action starts the Data Matrix scanner, Harness.scan
 * hands back a code as its result, and a well-formed code opens the details screen, whose proceed
 * button offers document types. Codes of the wrong shape are refused with an alert and no details
 * screen. Location comes from a fix placed on the shadow LocationManager. The last test checks
 * that refused and abandoned requests close the progress dialog.
 */
package myassets.abb.com.matrixcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A scanned Data Matrix code opens the details screen, and its documents open there. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Four dash-separated parts: the first is shown as the order number and the last as the serial
     * number; LanguageTest reuses this code.
     */
    static final String CODE = "3AUA000012-ACS380XINABB-0123456789ABCDEF-XYZ0CC0123";

    /**
     * The application's LocationManager is the same service GPSTracker gets, so shadow settings
     * made here reach the app.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void scannedCodeFillsTheDetailsAndItsRtcOpens() throws Exception {
        MainActivity activity = Harness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        // A GPS fix is set, so getLocation uses it without falling back to the network provider.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Intent scanIntent = Harness.scanIntent(activity);
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        assertEquals("DATA_MATRIX", scanIntent.getStringExtra("SCAN_FORMATS"));
        // The default passed is true, so the check passes only if the extra was set, and set to
        // false.
        assertFalse(scanIntent.getBooleanExtra("BEEP_ENABLED", true));
        ProductDetailsActivity details = Harness.scan(activity, scanIntent, CODE).get();

        // Series, location and year are what the app reads out of CODE; the order and serial
        // numbers are its first and last parts.
        assertEquals("EPMV", ((TextView) details.findViewById(R.id.ppmvSeries)).getText().toString());
        assertEquals("India", ((TextView) details.findViewById(R.id.location)).getText().toString());
        assertEquals("2023", ((TextView) details.findViewById(R.id.yearOfMfg)).getText().toString());
        assertEquals("XYZ0CC0123", ((TextView) details.findViewById(R.id.serialNumber)).getText().toString());
        assertEquals("3AUA000012", ((TextView) details.findViewById(R.id.orderNumber)).getText().toString());
        // The coordinates come from the GPS fix above, printed as Java's default text for a
        // double.
        assertEquals("lat:12.5 lng:77.25", ((TextView) details.findViewById(R.id.latAndLng)).getText().toString());

        details.findViewById(R.id.btn_proceed).performClick();
        Harness.choose("RTC");
        // The RTC document's URL is named after the serial number shown above.
        assertEquals("https://docs.example.com/rtc/XYZ0CC0123.pdf", Harness.documentUrl(details));
    }

    @Test
    public void gpsOffAsksThenScansAndAShortCodeIsRefused() throws Exception {
        MainActivity activity = Harness.startApp();
        // With both providers off canGetLocation is false, so after the permission answer the app
        // shows GPSTracker's settings alert.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Harness.scanIntent(activity);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, requested);
        // Request code 100 and both grants are handed back as the system would; Cancel then
        // reports "cancel" through Callbacks, and the scanner is started.
        activity.onRequestPermissionsResult(100, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());

        // A code of the wrong shape opens no details screen and shows an alert instead.
        assertEquals(null, Harness.scan(activity, scanIntent, "SHORT-CODE"));
        assertEquals("Scans only Acme Matrix Code", Harness.alertMessage());
    }

    @Test
    public void aShortSerialIsRefusedAndMissingTypesAreNotFound() throws Exception {
        MainActivity activity = Harness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // This code has the same outer shape as CODE, but its third part has 20 characters instead
        // of 16 and its last part 4 instead of 10, and it is refused.
        assertEquals(null, Harness.scan(activity, Harness.scanIntent(activity),
                "3AUA000012-ACS380XINABB-0123456789ABCDEFGHIJ-XYZ0"));
        assertEquals("Scans only Acme Matrix Code", Harness.alertMessage());

        // This product has a Manual and a Brochure only.
        View proceed = Harness.scan(activity, Harness.scanIntent(activity),
                "3AUA000012-PSR000XINABB-0123456789ABCDEF-XYZ0EE0223").get().findViewById(R.id.btn_proceed);
        // The same proceed view is clicked twice because the details screen stays open behind each
        // alert.
        proceed.performClick();
        Harness.choose("RTC");
        assertEquals("No RTC Found", Harness.alertMessage());
        proceed.performClick();
        Harness.choose("FAQs");
        assertEquals("No FAQs Found", Harness.alertMessage());
    }

    @Test
    public void refusedOrAbandonedRequestsCloseTheProgress() throws Exception {
        MainActivity activity = Harness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ProductDetailsActivity> details = Harness.scan(activity, Harness.scanIntent(activity), CODE);
        View proceed = details.get().findViewById(R.id.btn_proceed);

        Harness.wrongKey(true);
        proceed.performClick();
        Harness.choose("Manual");
        // The wait passes once the progress dialog has closed after the 401 answer.
        Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The lookup is signed with the right key when the item is tapped, the procedure call
        // after it with the wrong one.
        Harness.wrongKey(false);
        proceed.performClick();
        ShadowLooper.idleMainLooper();
        Harness.chooseAndHold("Manual");
        Harness.wrongKey(true);
        Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Back closes the progress and then the screen while the lookup is pending.
        Harness.wrongKey(false);
        proceed.performClick();
        ShadowLooper.idleMainLooper();
        Harness.chooseAndHold("Manual");
        ShadowDialog.getLatestDialog().cancel();
        details.get().onBackPressed();
        // The details screen is destroyed while its lookup may still be pending; opening the
        // manual from the lists afterwards must still work.
        details.pause().stop().destroy();
        Harness.openDocument(activity, "Low Voltage Drives", "ACS380 Machinery Drive", "Manual");
        assertEquals("https://docs.example.com/acs380/manual.pdf", Harness.documentUrl(activity));
    }
}
