package myassets.abb.com.matrixcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import myassets.abb.com.matrixcodescanner.commonUtils.SharedPrefsUtils;

/** The start loads the catalogue from the service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void listsTheServiceCategories() throws Exception {
        MainActivity activity = Harness.startApp();

        assertEquals(Arrays.asList("Motors", "Low Voltage Drives", "Softstarters"),
                Harness.rows(activity.findViewById(R.id.categoryList)));
        assertEquals("eng", SharedPrefsUtils.getStringPreference(activity, "user_selected_language_ref"));
    }

    @Test
    public void anErrorStatusEndsTheStartAndClosesTheProgress() throws Exception {
        Harness.startStandIn();
        // Only create() runs here, so the key switch below applies to the later lifecycle steps.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
        // The database lookup is signed already; the collection lookup that follows gets a 401.
        Harness.wrongKey(true);
        MainActivity activity = start.start().resume().visible().get();

        // The progress dialog closing marks the end of the failed start, and only then is the
        // missing list checked.
        Harness.waitFor(() -> !activity.progressDialog.isShowing());
        assertNull(activity.findViewById(R.id.categoryList));
    }

    @Test
    public void withoutNetworkAlertsAndRequestsNothing() throws Exception {
        Harness.startStandIn();
        // Counting before the activity starts leaves only the activity's own requests to compare.
        int requestsBefore = Harness.requests.size();
        // A null active network makes the device report no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.no_internet_message), Harness.alertMessage());
        // The pause lets a late background request show up before the count is compared.
        Thread.sleep(300);
        assertEquals(requestsBefore, Harness.requests.size());
    }
}
