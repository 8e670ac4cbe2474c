/*
 * Opens documents from the category and product lists against the local service and checks the
 * outcome. That is either a URL loaded in the WebView, or an alert for a document that exists only
 * in another language or not at all. The last test checks that the lists still work after a
 * refused request and after an abandoned one.
 */
package myassets.abb.com.matrixcodescanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A product's document opens from the product list. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    @Test
    public void opensTheChosenDocument() throws Exception {
        MainActivity activity = Harness.startApp();

        Harness.openDocument(activity, "Low Voltage Drives", "ACS380 Machinery Drive", "Manual");

        assertEquals("https://docs.example.com/acs380/manual.pdf", Harness.documentUrl(activity));
    }

    @Test
    public void alertsWhenTheDocumentIsInAnotherLanguageOrMissing() throws Exception {
        MainActivity activity = Harness.startApp();

        Harness.openDocument(activity, "Low Voltage Drives", "ACS580 General Purpose Drive", "Manual");
        // This product's Manual exists only in deu, so an alert names that language instead of a
        // document opening.
        assertEquals("Found only deu language Manual, Please change language to deu", Harness.alertMessage());

        // Back returns to the category list, so the next openDocument starts from the first
        // screen.
        activity.onBackPressed();
        Harness.openDocument(activity, "Motors", "M2AA Aluminium Motor", "Manual");
        assertEquals("No Manual Found", Harness.alertMessage());

        activity.onBackPressed();
        Harness.openDocument(activity, "Softstarters", "PSR Compact Softstarter", "FAQs");
        assertEquals("No FAQs Found", Harness.alertMessage());
    }

    @Test
    public void aRefusedOrAbandonedRequestLeavesTheListWorking() throws Exception {
        MainActivity activity = Harness.startApp();
        Harness.wrongKey(true);
        Harness.openDocument(activity, "Low Voltage Drives", "ACS380 Machinery Drive", "Manual");
        // Waits until the service has logged a 401 for the latest request, so the refused answer
        // is known to have come back before the key is restored.
        Harness.waitFor(() -> Harness.requests.get(Harness.requests.size() - 1).contains("\" 401 "));
        Harness.wrongKey(false);

        Harness.tapRow(activity.findViewById(R.id.productList), "ACS380 Machinery Drive");
        // Holding the dialog tap leaves the lookup pending and back abandons it; the full open
        // that follows must still load the manual.
        Harness.chooseAndHold("Manual");
        activity.onBackPressed();
        Harness.openDocument(activity, "Low Voltage Drives", "ACS380 Machinery Drive", "Manual");

        assertEquals("https://docs.example.com/acs380/manual.pdf", Harness.documentUrl(activity));
    }
}
