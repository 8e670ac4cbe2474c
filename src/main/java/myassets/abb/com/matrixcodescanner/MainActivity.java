/*
 * Loads a product category tree from a document database service at startup and lets the user scan
 * Data Matrix codes to see product details. Startup is a chain of asynchronous calls: find the
 * database, then its collection, then a stored procedure's id, then run that procedure. Found ids
 * are saved in shared preferences, and the success path and most failure paths dismiss the
 * progress dialog. A successful run fills three parallel lists and shows them in a category
 * fragment. A scan passes permission checks, then its text is split into the shared ProductCode
 * before the details screen opens.
 */
package myassets.abb.com.matrixcodescanner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import myassets.abb.com.matrixcodescanner.commonUtils.NetworkUtils;
import myassets.abb.com.matrixcodescanner.commonUtils.SharedPrefsUtils;
import myassets.abb.com.matrixcodescanner.generateAuthLib.ResourceType;
import myassets.abb.com.matrixcodescanner.retrofitClient.AuthKey;
import myassets.abb.com.matrixcodescanner.retrofitClient.AuthUtils;
import myassets.abb.com.matrixcodescanner.retrofitClient.MyPojoService;
import myassets.abb.com.matrixcodescanner.retrofitClient.RetrofitClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, GPSTracker.Callbacks {
    /**
     * Request code for the details screen; onActivityResult treats any other request code as a
     * scanner result.
     */
    static final int DISPLAY_SCANNED_PDF = 1;
    /**
     * Filtered with the search text on every query change, so it must be set before the search
     * view is used.
     */
    ListViewAdapter
            adapter;
    /**
     * Holds the latest category fragment built by setHomeFragment.
     */
    Fragment fragment;
    /**
     * Rebuilt on each parse and on each granted location permission.
     */
    GPSTracker gps;
    /**
     * Created only when initDocumentDB finds a network, which is also the only place the request
     * chain that calls hideProgressBar is started.
     */
    ProgressDialog progressDialog;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    //Qr code scan Object
    private IntentIntegrator integrator =null;
    private final String TAG = "MainActivity";
    /**
     * Set by parseCode to two serial fields joined with '-', e.g. "CC-01" for serial XYZ0CC0123,
     * and passed to the language screen.
     */
    String searchItem = null;
    //Array List for saving all categories with its products
    ArrayList<ArrayList<String>> categoryWithProductList = new ArrayList<>();
    //Array List for saving all categoriesId with its products
    ArrayList<ArrayList<String>> categoryWithIdList = new ArrayList<>();
    /**
     * Category names in server order; entry i here matches entry i of categoryWithProductList and
     * categoryWithIdList, since executeStoredProcedure appends to all three in one loop pass.
     */
    ArrayList<String> categoryList = new ArrayList<>();
    /**
     * Created in onCreate and used by the first two requests; later requests get their own client
     * from RetrofitClient.
     */
    private Retrofit restAdapter;
    /**
     * Kept from onCreateOptionsMenu; stays null until the menu is first created.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //initialize Rest client
        restAdapter = RetrofitClient.getClient();
        //Set english selected as default while first time launch
        if (SharedPrefsUtils.getStringPreference(this, "user_selected_language_ref") == null) {
            // Only a missing preference gets the default, so a language stored later is not
            // overwritten here.
            SharedPrefsUtils.setStringPreference(this, "user_selected_language_ref", "eng");
        }
        // Starts the request chain; results arrive later on Retrofit callbacks, which Retrofit
        // delivers on the main thread on Android, so they can touch the dialog and fragments.
        initDocumentDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume can run before the menu exists, so the null check avoids touching it.
        if (menu != null) {
            updateMenuTitles();
        }
    }

    //Called to set saved category list details to home fragment
    void setHomeFragment() {
        // A new fragment is built on every call from what the three lists hold at that moment.
        fragment = new CategoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("categoryList", categoryList);
        bundle.putSerializable("productList", categoryWithProductList);
        bundle.putSerializable("productListId", categoryWithIdList);
        fragment.setArguments(bundle);
        // Tagged "CATEGORY" and pushed on the back stack, so each call adds one more back entry.
        addFragment(fragment, "CATEGORY");
    }

    /**
     * Without a network only an alert is shown; no dialog is created, no request is sent and the
     * category lists stay empty.
     */
    private void initDocumentDB() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Server");
            progressDialog.setMessage("Initializing");
            progressDialog.show();
            callDocumentDBDatabase();
        } else {
            NetworkUtils.displayAlertDialog(this, getString(R.string.title_information), getString(R.string.no_internet_message));
        }
    }

    //Called for getting all database details from server and to get the docs database details
    private void callDocumentDBDatabase() {
        AuthKey authKey;
        // Signed for a POST on the database resource type with an empty resource id; the query
        // below searches the database list for the one whose id is "lvdrivers".
        authKey = AuthUtils.generateAuthCode("POST", ResourceType.Database, "");

        //Initialize the retrofit service for calling the WS
        MyPojoService service = restAdapter.create(MyPojoService.class);
        //For adding body, we are using RequestBody instead of POJO classes
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("text/plain"),
                "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"lvdrivers\"}]}");
        // Enqueued asynchronously; onResponse continues the chain with the "Databases" array of
        // the reply.
        Call<JsonObject> myPojoCall = service.getFilteredDatabase(authKey.getKey(), authKey.getDate(), "2016-07-11", true, "application/query+json", requestBody);
        myPojoCall.enqueue(new Callback<JsonObject>() {
                               @Override
                               public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                   // Retrofit gives a null body for a non-success status, which
                                   // ends the chain here.
                                   if (response.body() != null) {
                                       String responseString = response.body().toString();
                                       try {
                                           JSONObject json = new JSONObject(responseString);
                                           callToGetColPermission((JSONArray) json.get("Databases"));
                                       } catch (JSONException e) {
                                           e.printStackTrace();
                                       }
                                   } else {
                                       hideProgressBar();
                                   }
                               }

                               @Override
                               public void onFailure(Call<JsonObject> call, Throwable t) {
                                   Log.d("DDB", "DB Failed");
                                   // A network or conversion failure ends the chain.
                                   hideProgressBar();
                               }
                           }
        );
    }

    /**
     * Dismisses the dialog from initDocumentDB; it is only reached after that dialog exists,
     * because the chain starts only there.
     */
    private void hideProgressBar() {
        progressDialog.dismiss();

    }

    /**
     * Only the first database in the response is checked. If its id is not "lvdrivers", no further
     * request is made and the progress dialog is dismissed.
     */
    private void callToGetColPermission(JSONArray databases) {
        if (databases != null && databases.length() > 0) {
            try {
                JSONObject abbDocsDb = (JSONObject) databases.get(0);
                if (abbDocsDb.get("id").equals("lvdrivers")) {
                    // _self is only logged; the chain goes on with _rid.
                    String self = abbDocsDb.get("_self").toString();
                    String rid = abbDocsDb.get("_rid").toString();
                    // Saved as "docs_rid" because getUpdateSpId and executeStoredProcedure read
                    // the database id back from preferences rather than taking it as an argument.
                    SharedPrefsUtils.setStringPreference(this, "docs_rid", rid);
                    Log.d("TAG Value of self:", self);
                    //Call collection service
                    callColsWS(self, rid);

                } else {
                    hideProgressBar();
                }
            } catch (JSONException e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
        }
    }

    //Method called for getting the collection details of the database
    private void callColsWS(String self, String rid) {
        //Necessary collection details are obtained in this service.
        //Send Rid of docdb obtained from previous call
        Call<JsonObject> myPojoCall = null;
        AuthKey authKey = null;

        // Signed with the database rid as resource id, the same rid passed as the path argument
        // below.
        authKey = AuthUtils.generateAuthCode("POST", ResourceType.DocumentCollection, rid);

        MyPojoService service = restAdapter.create(MyPojoService.class);

        try {
            // Asks for the collection whose id is "eDocCol" inside the database found before.
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"eDocCol\"}]}");
            myPojoCall = service.getFilteredDatabaseWith(
                    rid,
                    authKey.getKey(),
                    authKey.getDate(),
                    "2016-07-11",
                    true,
                    "application/query+json",
                    requestBody);
        } catch (Exception e) {
            e.printStackTrace();
        }

        myPojoCall.enqueue(new Callback<JsonObject>() {
                               @Override
                               public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                   // An error status has no body, and ends the chain.
                                   if (response.body() == null) {
                                       hideProgressBar();
                                       return;
                                   }
                                   Log.d("TAG Response: ", response.body().toString());
                                   String responseString = response.body().toString();
                                   try {
                                       JSONObject json = new JSONObject(responseString);
                                       // The "DocumentCollections" array goes to
                                       // callToGetDocPermission; a missing key throws, and the
                                       // catch dismisses the dialog.
                                       callToGetDocPermission((JSONArray) json.get("DocumentCollections"));
                                   } catch (JSONException e) {
                                       hideProgressBar();
                                       e.printStackTrace();
                                   }
                               }

                               @Override
                               public void onFailure(Call<JsonObject> call, Throwable t) {
                                   // Any transport failure ends the chain.
                                   hideProgressBar();
                               }
                           }
        );
    }

    //After cols authentication service, call the document permission service
    private void callToGetDocPermission(JSONArray collections) {
        // As in callToGetColPermission, only the first collection counts; a null or empty array,
        // another id or a JSON error each end the chain with the dialog dismissed.
        if (collections != null && collections.length() > 0) {
            try {
                JSONObject abbProductsCol = (JSONObject) collections.get(0);
                if (abbProductsCol.get("id").equals("eDocCol")) {
                    String self = abbProductsCol.get("_self").toString();
                    String rid = abbProductsCol.get("_rid").toString();
                    // Saved as "cols_rid" for the stored procedure lookup and call, which need
                    // both the database and collection rids.
                    SharedPrefsUtils.setStringPreference(this, "cols_rid", rid);
                    Log.d("TAG Value of self:", self);
                    //GET_PRODUCT_TREE
                    getUpdateSpId(getString(R.string.getProductTree), getString(R.string.productTree_rid));
                } else {
                    hideProgressBar();
                }

            } catch (JSONException e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
        }
    }

    /**
     * Needs "docs_rid" and "cols_rid" already saved, so it can only run after
     * callToGetDocPermission. It finds the stored procedure whose id is spName in that collection,
     * saves its _rid under the preference key spKey, then runs the product-tree procedure.
     */
    private void getUpdateSpId(final String spName, final String spKey) {
        MyPojoService service = RetrofitClient.getClient()
                .create(MyPojoService.class);
        // Signed on the collection rid because the stored procedures being listed belong to that
        // collection.
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure,
                SharedPrefsUtils.getStringPreference(this, "cols_rid"));
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("text/plain"), "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"" + spName + "\"}]}");
        // The database and collection rids go into the request path, read back from preferences.
        Call<JsonObject> myPojoCall = service.getSPId(SharedPrefsUtils.getStringPreference(this, "docs_rid"),
                SharedPrefsUtils.getStringPreference(this, "cols_rid"),
                authKey.getKey(), authKey.getDate(), "2016-07-11",
                "application/query+json", requestBody);
        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only a response with a body and an empty raw status message is parsed; an error
                // status or any other message ends the chain.
                if (response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();
                    try {
                        // Only the first entry of "StoredProcedures" is used; an empty array
                        // throws JSONException and ends the chain.
                        JSONArray spArray = new JSONObject(responseString).getJSONArray("StoredProcedures");
                        // Stored under spKey; the next call reads the rid back from preferences
                        // under the product-tree key, which is the key callToGetDocPermission
                        // passes in.
                        SharedPrefsUtils.setStringPreference(MainActivity.this, spKey,
                                spArray.getJSONObject(0).getString("_rid"));
                        //Call main service to save category details
                        executeStoredProcedure(getString(R.string.productTree_rid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressBar();
                    }
                } else {
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgressBar();
            }
        });
    }

    //Stored procedure generic request
    private JSONObject getBodyData() {
        // Builds the single argument object for the stored procedure; executeStoredProcedure wraps
        // it in brackets to form the argument array.
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("status", "OK");
            myJson.put("norecords", "NONE");
            myJson.put("failed", "FAIL");
            myJson.put("params", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myJson;
    }

    /**
     * Replaces the fragment in container_layout, tagging it with the parameter TAG (which hides
     * the field of that name), and records it on the back stack under the fragment manager's class
     * name, so Back undoes it.
     */
    public void addFragment(Fragment fragment, String TAG) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_layout, fragment, TAG)
                .addToBackStack(fragmentManager.getClass().getName()).commit();
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // False lets the search view run its default submit action; filtering already happened on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs on every keystroke, so the list follows the text as it is typed.
        adapter.filter(newText);
        return false;
    }

    /**
     * Handles two result sources: the details screen, started with DISPLAY_SCANNED_PDF, and the
     * scanner started by IntentIntegrator. A scan longer than 45 characters is parsed, a shorter
     * one gets an alert, and empty contents get a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DISPLAY_SCANNED_PDF) {
            // Only result code 9 from the details screen opens the language screen, keyed by
            // searchItem from the last parse.
            if (resultCode == 9) {
                Intent mIntent = new Intent(this, DisplayLanguageActivity.class);
                mIntent.putExtra("search_key", searchItem);
                startActivity(mIntent);
            }
        } else {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanningResult.getContents() != null) {
                int length = scanningResult.getContents().length();
                Log.d(TAG, "" + scanningResult.getContents());
                // The more-than-45 rule also keeps parseCode's fixed substrings, which read up to
                // index 23, inside the text; a 46-character code is already long enough.
                if (length > 45) {
                    //When valid bar code is scanned parse the code
                    parseCode(scanningResult.getContents());
                } else {
                    NetworkUtils.displayAlertDialog(this, "Information", "Scans only Acme Matrix Code");
                }
            } else {
                // A cancelled scan comes back with no contents and lands here.
                Toast toast = Toast.makeText(getApplicationContext(),
                        "No scan data received!", Toast.LENGTH_SHORT);
                toast.show();
			}
            //Nullify integrator object after scan complete
            integrator =null;
		}

	}

    /**
     * Splits a scanned code of more than 45 characters into fixed-position fields, then opens the
     * details screen. The sale order is characters 0-9 and the location is characters 18-22 of the
     * full text. The serial is the text after the last '-'; with fewer than 10 characters the
     * code is refused like a short one. For example, serial "XYZ0CC0123" gives plant "XYZ", company
     * "CC", product "01" and year "2023". Character 3 is skipped.
     */
    private void parseCode(String productCodeWithAllData) {
        String serialNumberSplitArray[];
        String serialNumber;
		String saleOrderNumber;
		String location;

        // End indexes are exclusive, so the sale order is 10 characters (0-9) and the location 5
        // (18-22).
        int saleDigitStartInt = 0;
        int saleDigitEnd = 10;

        int locationStartDigit = 18;
        int locationEndDigit = 23;

        // Splits on '-' and keeps the last part; a code with no '-' yields the whole text as the
        // serial, which then passes the length check.
        serialNumberSplitArray = productCodeWithAllData.split("-");
        serialNumber = serialNumberSplitArray[serialNumberSplitArray.length - 1];
        // The serial fields below read up to index 10, so shorter serials are refused before any
        // substring call could throw.
        if (serialNumber.length() < 10) {
            NetworkUtils.displayAlertDialog(this, "Information", "Scans only Acme Matrix Code");
            return;
        }
        //Get sale oder number (SO)
        saleOrderNumber = productCodeWithAllData.substring(saleDigitStartInt, saleDigitEnd);
        //get product location
        location = productCodeWithAllData.substring(locationStartDigit, locationEndDigit);
        //Get PPMV Plant number
        String ppmvPlantCode = serialNumber.substring(0, 3);
        //Get company code
        String companyCode = serialNumber.substring(4, 6);
        //Get product code
        String productCodeNew = serialNumber.substring(6, 8);
        //Get the year of manufacture
        String yearManufacture = serialNumber.substring(8, 10);
        // Only this one location code is replaced by a country name; any other five characters are
        // stored as scanned.
        if (location.compareTo("INABB") == 0) {
            location = "India";
        }
        //Store product details in object
        ProductCode.getInstance().setProductPPMV("EPMV");
        // Every scan overwrites the same shared ProductCode fields, so it holds only the latest
        // scan.
        ProductCode.getInstance().setProductLocation(location);
        // The company code (serial characters 4-5) is what goes into the plant-code field, and
        // that field later forms searchItem.
        ProductCode.getInstance().setProductPlantCode(companyCode);
        ProductCode.getInstance().setProductCode(productCodeNew);
        ProductCode.getInstance().setProductYearOfMfg("20" + yearManufacture);
        ProductCode.getInstance().setProductSerialNumber(serialNumber);
        ProductCode.getInstance().setProductSaleOrderNumber(saleOrderNumber);

        // Location is optional: without the permission or an enabled provider the scan still goes
        // on.
        int permissionOptionalLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        gps = new GPSTracker(this);
        // check if GPS enabled
        if (permissionOptionalLocation == PackageManager.PERMISSION_GRANTED && gps.canGetLocation()) {
            ProductCode.getInstance().setProductLatitude(gps.getLatitude());
            ProductCode.getInstance().setProductLongitude(gps.getLongitude());
            Log.d(TAG, "Product scanned location Latitude=" + gps.getLatitude() + " Longitude=" + gps.getLongitude());
        } else {
            //Please enable location service manually
            Log.d(TAG, "Check location permission and gps enabled");
        }
        //qr Code read completed add the details to the object -> Jump to details page
        searchItem = ProductCode.getInstance().getProductPlantCode() + "-" + ProductCode.getInstance().getProductCode();
        //All the data are formatted and available to add to the model
        //Launch the product details view
        Intent intentProductDetails = new Intent(this, ProductDetailsActivity.class);
        // The result comes back to onActivityResult under DISPLAY_SCANNED_PDF.
        startActivityForResult(intentProductDetails, DISPLAY_SCANNED_PDF);
    }

	/**
	 * Starts the scan only if camera permission is already granted and scanProduct has built the
	 * integrator. Otherwise it shows an alert when a rationale is due after an earlier denial, or
	 * asks for camera and location together with request code 100, camera first;
	 * onRequestPermissionsResult relies on that order.
	 */
	private void checkPermissionAndScan (){
        // Check Camera permission is enabled or not
        int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheckCamera == PackageManager.PERMISSION_GRANTED) {
            //Camera permission is enabled. Start scanning
            //Initiate start scan only after permission for camera is granted
            if (integrator != null) {
                // Lets the scanner follow device rotation.
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        } else {
            //First check if user has earlier deny this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                //User has denied this permission earlier. So inform the user to explicitly enable permission
                NetworkUtils.displayAlertDialog(this, "Information", "Please grant Camera access permission to scan the QR code");
            } else {
                //No explanation needed
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        }
    }

    /**
     * A new integrator is built for each scan, limited to Data Matrix codes with the beep off;
     * onActivityResult sets it back to null after a result.
     */
    public void scanProduct() {
        integrator=new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.DATA_MATRIX_TYPES);
        integrator.setBeepEnabled(false);
        integrator.setPrompt(getString(R.string.scan_prompt_message));
        checkPermissionAndScan();
    }

    /**
     * Handles the answer to request 100. A granted camera starts the scan, except that a granted
     * location with providers off shows the settings alert instead; a denied location shows a
     * toast and still scans. A denied camera shows an alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                // Check camera permission from first of this array
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //Check if location permission has allowed or denied. If it has allowed, then ask user to trun on gps
                        if (integrator != null) {
                            // Index 1 exists because the request asked for two permissions in this
                            // order.
                            if (permissions[1].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                    //Permission granted for location
                                    //show alert if location is not enabled
                                    gps = new GPSTracker(this);
                                    if (gps.canGetLocation()) {
                                        integrator.initiateScan();
                                    } else {
                                        // can't get location
                                        // GPS or Network is not enabled
                                        // Ask user to enable GPS/network in settings
                                        gps.showSettingsAlert();
                                    }
                                } else {
                                    //permission denied for location
                                    Toast.makeText(getApplicationContext(), "You have denied Location access permission", Toast.LENGTH_SHORT).show();
                                    // Scanning goes on without location; parseCode then leaves the
                                    // coordinates unchanged.
                                    integrator.initiateScan();
                                }
                            } else {
                                //Camera permission is enabled. Start scanning
                                integrator.initiateScan();
                            }
                        }
                    } else {
                        NetworkUtils.displayAlertDialog(this, "Information", "You have denied Camera access permission earlier. Enable access to use QR code scanning feature");
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // Kept so onResume can tell whether the menu exists yet.
        this.menu = menu;
        return true;
	}

    private void updateMenuTitles() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // scan action was selected
            case R.id.scanIcon:
                // Scanning is offered only with a network connection; otherwise the same alert as
                // at startup is shown.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    scanProduct();
                } else  {
                    NetworkUtils.displayAlertDialog(this, getString(R.string.title_information), getString(R.string.no_internet_message));
                }
                break;
            default:
                break;
        }
        // Every item, handled above or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onBackPressed() {
        // The superclass pops the top back-stack entry, or finishes the activity when there is
        // none.
        super.onBackPressed();
        // When that pop emptied the stack, the category fragment is pushed again and the home
        // screen is opened, so the app goes to the background with its categories still in place.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            setHomeFragment();
            startActivity(intent);
        }
    }

    //Stored procedure method implementation retrofit V2
    void executeStoredProcedure(final String spKey) {
        // Runs the stored procedure whose rid is saved under spKey, using a fresh client and the
        // saved database and collection rids.
        MyPojoService service = RetrofitClient.getClient()
                .create(MyPojoService.class);
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure,
                SharedPrefsUtils.getStringPreference(this, spKey));
        String bodyData = getBodyData().toString();
        // The body is a JSON array holding one argument object, e.g. [{"status":"OK",...}].
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("plain/text"), "[" + bodyData + "]");
        Call<JsonObject> myPojoCall =
                service.getStoredProcedure(SharedPrefsUtils.getStringPreference(this, "docs_rid"),
                        SharedPrefsUtils.getStringPreference(this, "cols_rid"),
                        SharedPrefsUtils.getStringPreference(this, spKey),
                        authKey.getKey(),
                        "application/json",
                        authKey.getDate(),
                        "2016-07-11",
                        false, requestBody);
        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Same gate as the lookup: a body and an empty raw status message are both needed.
                if (response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();
                    try {
                        // Expects "data" as an array of categories, each with "name" and a
                        // "children" array of products with "name" and "id". For data
                        // [{name:"A",children:[{name:"p",id:"7"}]}] the lists become ["A"],
                        // [["p"]] and [["7"]].
                        JSONArray arrayList = new JSONObject(responseString).getJSONArray("data");
                        for (int i = 0; i < arrayList.length(); i++) {
                            categoryList.add(arrayList.getJSONObject(i).getString("name"));
                            JSONArray arrayProducts = arrayList.getJSONObject(i).getJSONArray("children");
                            ArrayList<String> productList = new ArrayList<>();
                            ArrayList<String> tempIdList = new ArrayList<>();
                            for (int j = 0; j < arrayProducts.length(); j++) {
                                productList.add(arrayProducts.getJSONObject(j).getString("name"));
                                tempIdList.add(arrayProducts.getJSONObject(j).getString("id"));
                            }
                            categoryWithProductList.add(productList);
                            categoryWithIdList.add(tempIdList);
                            Log.d(TAG, "Product list=" + categoryWithProductList.get(i).toString());
                            Log.d(TAG, "Id list=" + categoryWithIdList.get(i).toString());
                        }
                        // Only this success path shows the category fragment after startup.
                        hideProgressBar();
                        setHomeFragment();
                        Log.d(TAG, "category list=" + categoryList.toString());
                    } catch (JSONException e) {
                        // Entries appended before the error stay in the lists, and the fragment is
                        // not shown.
                        hideProgressBar();
                    }
                } else {
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgressBar();
            }
        });
    }

    /**
     * Called back by GPSTracker; restarts the scanner with the integrator that scanProduct built.
     */
    @Override
    public void updateClient(String data) {
        //Restart camera scan
        integrator.initiateScan();
    }

}
