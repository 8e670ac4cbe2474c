/*
 * Drives the list screens through Harness: typing into the search field filters the visible rows,
 * a tap opens the next screen, and back steps return through them. Each test starts from the
 * category list that Harness.startApp waits for.
 */
package myassets.abb.com.matrixcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Search and browse the category and product lists. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void searchedRowsOpenTheRowTappedAndBackReturns() throws Exception {
        MainActivity activity = Harness.startApp();

        ((SearchView) activity.findViewById(R.id.search)).setQuery("DRIVE", false);
        ListView categories = activity.findViewById(R.id.categoryList);
        // "DRIVE" matches exactly one category because the filter ignores case.
        assertEquals(Collections.singletonList("Low Voltage Drives"), Harness.rows(categories));
        Harness.tapRow(categories, "Low Voltage Drives");

        ListView products = activity.findViewById(R.id.productList);
        assertEquals(Arrays.asList("ACS380 Machinery Drive", "ACS580 General Purpose Drive"), Harness.rows(products));
        ((SearchView) activity.findViewById(R.id.search)).setQuery("580", false);
        // The "580" search leaves the ACS580 row visible, and tapRow looks up its position among
        // the filtered rows, which is the position the click is given.
        Harness.tapRow(products, "ACS580 General Purpose Drive");
        Harness.choose("FAQs");
        assertEquals("https://docs.example.com/acs580/faqs.pdf", Harness.documentUrl(activity));

        // Two back presses leave the document and then the product list; the wait runs the main
        // looper until the category fragment is back.
        activity.onBackPressed();
        activity.onBackPressed();
        Harness.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_layout) instanceof CategoryListFragment);
    }

    @Test
    public void backOnTheLastScreenPutsTheCategoryListBack() throws Exception {
        MainActivity activity = Harness.startApp();

        activity.onBackPressed();

        // Back on the first screen starts the home intent instead of closing the screen, and the
        // category list is then shown again with all three rows.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        Harness.waitFor(() -> activity.findViewById(R.id.categoryList) != null);
        assertEquals(3, Harness.rows(activity.findViewById(R.id.categoryList)).size());
    }
}
