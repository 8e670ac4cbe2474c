/*
 * Checks that the language chosen on the language screen is stored and used for document lookups.
 * It also checks that a refused request on that screen closes the progress dialog without building
 * a list. The first test scans a code only to get a details screen, whose language action starts
 * the chain back through MainActivity.
 */
package myassets.abb.com.matrixcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import myassets.abb.com.matrixcodescanner.commonUtils.SharedPrefsUtils;

/** The language chosen from the details screen decides which documents open. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageOpensItsDocuments() throws Exception {
        MainActivity activity = Harness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The details screen stays open while the lists are used, so its menu can be clicked
        // later.
        ProductDetailsActivity details = Harness.scan(activity, Harness.scanIntent(activity), ScanTest.CODE).get();
        Harness.openDocument(activity, "Low Voltage Drives", "ACS580 General Purpose Drive", "Manual");
        assertEquals("Found only deu language Manual, Please change language to deu", Harness.alertMessage());
        activity.onBackPressed();

        shadowOf(details).clickMenuItem(R.id.languageIcon);
        assertTrue(details.isFinishing());
        // The finished screen's result code is handed to MainActivity by hand, after which the
        // next started activity is the language screen.
        shadowOf(activity).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        DisplayLanguageActivity language = Robolectric.buildActivity(DisplayLanguageActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView languages = language.findViewById(R.id.displayLanguage);
        // The list becomes visible only once the languages have arrived from the service.
        Harness.waitFor(() -> languages.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("English", "Deutsch"), Harness.rows(languages));
        Harness.tapRow(languages, "Deutsch");

        assertTrue(language.isFinishing());
        // Tapping a language stores its code under this key and closes the screen; the next lookup
        // then finds the deu Manual.
        assertEquals("deu", SharedPrefsUtils.getStringPreference(activity, "user_selected_language_ref"));
        Harness.openDocument(activity, "Low Voltage Drives", "ACS580 General Purpose Drive", "Manual");
        assertEquals("https://docs.example.com/acs580/handbuch.pdf", Harness.documentUrl(activity));
    }

    @Test
    public void anErrorStatusClosesTheProgressAndShowsNoList() throws Exception {
        Harness.startApp();
        // Switching to the refused key here makes the language screen's request fail.
        Harness.wrongKey(true);

        DisplayLanguageActivity language = Robolectric.setupActivity(DisplayLanguageActivity.class);

        Harness.waitFor(() -> !language.progressDialog.isShowing());
        // No adapter means no list was built from the error answer.
        assertNull(((ListView) language.findViewById(R.id.displayLanguage)).getAdapter());
    }
}
