/*
 * A one-screen activity: onCreate places the details fragment in its container, and the options
 * menu offers a language action that ends the activity with a result.
 */
package myassets.abb.com.matrixcodescanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts ProductDetailsFragment. Its language action finishes with result code 9, which
 * MainActivity turns into the language screen.
 */
public class ProductDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_container_layout, new ProductDetailsFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.languageIcon) {
            // The result is set before finish so that it reaches the caller; any other item goes
            // to the default handling.
            setResult(9);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
