/*
 * Runs Harness.startApp and then prints each row of the category list, one per line under a
 * heading.
 */
package myassets.abb.com.matrixcodescanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host would (README: start command): the stand-in service, then
 * MainActivity in Robolectric, and prints the rows of its first screen. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Harness.startApp();
        System.out.println("Categories:");
        // The rows are the adapter's current items, read through Harness.rows.
        for (String row : Harness.rows(activity.findViewById(R.id.categoryList))) {
            System.out.println("  " + row);
        }
    }
}
