/*
 * Shows the details of the product held in the ProductCode singleton and, when the user taps
 * proceed, lets them pick a document type and fetches that product's documents over two chained
 * network calls. getUpdateSpId looks up a stored procedure record by name and saves its _rid in
 * shared preferences. executeStoredProcedure then reads that saved id back, posts the product
 * fields, and turns the returned file list into two index-aligned lists of names and links. The
 * chosen link is opened in a ShowPDFFragment. One progress dialog, shown in the first call, stays
 * up through the second and is dismissed on each way the chain ends.
 */
package myassets.abb.com.matrixcodescanner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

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

public class ProductDetailsFragment extends Fragment {
    /**
     * Holds the most recent ShowPDFFragment created by setPdfFragment.
     */
    Fragment fragment;
    /**
     * filesList and blobList are parallel: index i of each comes from the same entry of the
     * response's files array, so they always have equal size.
     */
    ArrayList<String> filesList = new ArrayList<String>();
    ArrayList<String> blobList = new ArrayList<String>();
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private final String TAG = "ProductDetailsFragment";
    /**
     * Reassigned on every getUpdateSpId call; hideProgressBar dismisses whichever dialog was
     * created last.
     */
    ProgressDialog progressDialog;

    public ProductDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product_details, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because getView() is already non-null once onCreateView has returned, and
        // showProductDetails looks up every view through it.
        showProductDetails();
    }

    private void showProductDetails() {
        TextView ppmvSeries = getView().findViewById(R.id.ppmvSeries);
        TextView location = getView().findViewById(R.id.location);

        TextView yearOfMfg = getView().findViewById(R.id.yearOfMfg);
        TextView serialNumber = getView().findViewById(R.id.serialNumber);
        TextView orderNumber = getView().findViewById(R.id.orderNumber);
        TextView latAndLng = getView().findViewById(R.id.latAndLng);
        TextView gpsLocation = getView().findViewById(R.id.gpsLocation);
        View lastBorder = getView().findViewById(R.id.lastBorder);
        Button proceedButton = getView().findViewById(R.id.btn_proceed);


        // All text comes from the ProductCode singleton, so it must be filled in before this
        // fragment is shown.
        ppmvSeries.setText(ProductCode.getInstance().getProductPPMV());
        location.setText(ProductCode.getInstance().getProductLocation());
        yearOfMfg.setText(ProductCode.getInstance().getProductYearOfMfg());
        serialNumber.setText(ProductCode.getInstance().getProductSerialNumber());
        orderNumber.setText(ProductCode.getInstance().getProductSaleOrderNumber());

        // The coordinate row is shown only when neither value prints as 0.0; for example, lat 12.5
        // with lng 0.0 hides it.
        if ((!String.valueOf(ProductCode.getInstance().getProductLatitude()).equals("0.0")) && (!String.valueOf(ProductCode.getInstance().getProductLongitude()).equals("0.0"))) {
            latAndLng.setText("lat:" + String.valueOf(ProductCode.getInstance().getProductLatitude()) + " lng:" + String.valueOf(ProductCode.getInstance().getProductLongitude()));
        } else {
            // INVISIBLE hides the label, value and border but keeps their space in the layout.
            latAndLng.setVisibility(View.INVISIBLE);
            gpsLocation.setVisibility(View.INVISIBLE);
            lastBorder.setVisibility(View.INVISIBLE);
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentChoiceDialog();
            }
        });
    }

    /**
     * The chosen item text is passed on as documentType. It is matched against returned filenames
     * and branch names, so the labels must match those exactly.
     */
    void documentChoiceDialog() {
        final android.support.v7.app.AlertDialog.Builder builderSingle = new   android.support.v7.app.AlertDialog.Builder(getActivity());

        builderSingle.setTitle(R.string.document_select_title);
        // The order of the items added here sets the index that arrives as which in the click
        // handler below.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Manual");
        arrayAdapter.add("Brochure");
        arrayAdapter.add("RTC");
        arrayAdapter.add("FAQs");

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String documentType = arrayAdapter.getItem(which);

                // The network check runs before any request, so offline users get an alert and no
                // progress dialog is created.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // The same resource string is passed as the preference key and is later reused
                    // by executeStoredProcedure, which reads the saved id from that key.
                    getUpdateSpId(getString(R.string.getScannedProductDetails), getString(R.string.scannedProductDetails_rid), documentType);
                } else {
                    NetworkUtils.displayAlertDialog(getActivity(), getString(R.string.title_information), getString(R.string.no_internet_message));
                }
            }
        });

        final android.support.v7.app.AlertDialog dialog =
         builderSingle.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

        // AlertDialog buttons exist only once the dialog is shown, so the cancel button's colour
        // is set in onShow rather than before show().
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE).
                setTextColor(getActivity().getResources().getColor(R.color.black));
                    }
                });

                dialog.show();
    }

    /**
     * spName is the stored procedure's name to look up, spKey is the preference key its _rid is
     * saved under, and documentType is carried through to executeStoredProcedure.
     */
    private void getUpdateSpId(String spName, String spKey, final String documentType) {
        MyPojoService apiService = RetrofitClient.getClient().create(MyPojoService.class);
        // The auth key is generated from the collection id in preferences, so cols_rid and
        // docs_rid must already be stored before this runs.
        final AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Server");
        progressDialog.setMessage("Connecting...");
        progressDialog.show();

        // Builds a parameterised query that selects the record whose id equals spName; the name is
        // concatenated straight into the JSON text.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"" +spName + "\"}]}");

        Call<JsonObject> myPojoCall = apiService.getSPId(SharedPrefsUtils.getStringPreference(getActivity(), "docs_rid"), SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"), authKey.getKey(), authKey.getDate(), "2016-07-11","application/query+json", requestBody);


        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only a response with a body and an empty HTTP status message, to a fragment still
                // on screen, counts as success here. Anything else just dismisses the progress
                // dialog, and the user sees no alert.
                if (isAdded() && response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();

                    try {
                        JSONArray spArray = new JSONObject(responseString).getJSONArray("StoredProcedures");
                        // Only the first match is used; an empty array makes getJSONObject(0)
                        // throw JSONException, which is caught below and just hides the progress
                        // dialog.
                        SharedPrefsUtils.setStringPreference(getActivity(), spKey, spArray.getJSONObject(0).getString("_rid"));
                        // The progress dialog is left open here on purpose; the second request
                        // dismisses it when it finishes.
                        executeStoredProcedure(getString(R.string.scannedProductDetails_rid), documentType);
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

    /**
     * Collects the scanned product's fields into the params object sent to the stored procedure.
     * If a put throws, the exception is printed and the partly filled object is still returned.
     */
    private JSONObject getParams() {
        JSONObject myJson  = new JSONObject();
        try {
            myJson.put("plant_code", ProductCode.getInstance().getProductPlantCode());
            myJson.put("product_code", ProductCode.getInstance().getProductCode());
            myJson.put("serial_no", ProductCode.getInstance().getProductSerialNumber());
            myJson.put("lat", ProductCode.getInstance().getProductLatitude());
            myJson.put("lon", ProductCode.getInstance().getProductLongitude());
            myJson.put("place", ProductCode.getInstance().getProductLocation());
            // The user is always sent as the fixed value Guest.
            myJson.put("user", "Guest");
            myJson.put("sales_order_no", ProductCode.getInstance().getProductSaleOrderNumber());
            myJson.put("business_unit", ProductCode.getInstance().getProductPPMV());
            myJson.put("year_of_manufacture", ProductCode.getInstance().getProductYearOfMfg());
            Log.d(TAG, "Location sent latitude=" + ProductCode.getInstance().getProductLatitude() + " longitude=" + ProductCode.getInstance().getProductLongitude());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myJson;
    }

    /**
     * Wraps the product params together with the three fixed status strings sent alongside them.
     */
    private JSONObject getBodyData() {
        JSONObject myJson  = new JSONObject();
        try {
            myJson.put("success", "OK");
            myJson.put("norecords", "NONE");
            myJson.put("failed", "FAIL");
            myJson.put("params", getParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return myJson;
    }

    /**
     * spKey is the preference key under which getUpdateSpId saved the stored procedure's _rid, so
     * this must run only after that value is stored.
     */
    void executeStoredProcedure(String spKey, final String documentType) {
        MyPojoService apiService = RetrofitClient.getClient().create(MyPojoService.class);
        // Unlike the lookup call, the auth key here is generated against the stored procedure's
        // own id.
        final AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(getActivity(), spKey));


        String bodyData = getBodyData().toString();
        // The body is a one-element JSON array holding the object built by getBodyData.
        RequestBody requestBody = RequestBody.create(MediaType.parse("plain/text"), "[" + bodyData + "]");

        Call<JsonObject> myPojoCall = apiService.getStoredProcedure(SharedPrefsUtils.getStringPreference(getActivity(), "docs_rid"), SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"), SharedPrefsUtils.getStringPreference(getActivity(), spKey), authKey.getKey(),  "application/json", authKey.getDate(), "2016-07-11", false, requestBody);

        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The same rule as in getUpdateSpId applies here.
                if (isAdded() && response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();

                    try {
                        // Expects data.files to be an array of objects with filename and bloblink;
                        // a missing key throws JSONException and shows No Document Found.
                        JSONArray arrayFiles = new JSONObject(responseString).getJSONObject("data").getJSONArray("files");
                        // Fresh lists are made on each response so entries from an earlier
                        // selection never carry over.
                        filesList = new ArrayList<String>();
                        blobList = new ArrayList<String>();
                        for (int i = 0; i < arrayFiles.length(); i++) {
                            filesList.add(arrayFiles.getJSONObject(i).getString("filename"));
                            blobList.add(arrayFiles.getJSONObject(i).getString("bloblink"));
                        }

                        // An empty file list means nothing was returned for this product, whatever
                        // type was chosen.
                        if (filesList.size() == 0) {
                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No " + documentType + " Found");
                        } else {
                            if (filesList.size() == 1) {
                                // With a single entry, its filename must equal the chosen label
                                // exactly; for example, one entry named Brochure opens only when
                                // Brochure was picked.
                                if (filesList.get(0).compareTo(documentType) == 0) {
                                    openDocument(blobList.get(0));
                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No " + documentType + " Found");
                                }
                            } else {
                                    // With more than one entry, documents are picked by position:
                                    // 0 Manual, 1 Brochure, 2 RTC, 3 Video link, 4 FAQs. A list too
                                    // short for that position counts as not found.
                                    if (!filesList.isEmpty() && documentType.compareTo("Manual") == 0) {
                                        // An empty bloblink at the expected position counts as the
                                        // document being absent.
                                        if (blobList.get(0).isEmpty()) {
                                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Manual Found");
                                        } else {
                                            openDocument(blobList.get(0));
                                        }
                                     } else if (!filesList.isEmpty() && documentType.compareTo("Brochure") == 0)  {
                                        if (blobList.get(1).isEmpty()) {
                                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Brochure Found");
                                        } else {
                                            openDocument(blobList.get(1));
                                        }
                                      } else if (!filesList.isEmpty() && documentType.compareTo("RTC") == 0) {
                                        if (blobList.size() <= 2 || blobList.get(2).isEmpty()) {
                                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No RTC Found");
                                        } else {
                                           // The RTC link is treated as a prefix; the product
                                           // serial number and .pdf are appended, so prefix abc/
                                           // with serial 123 opens abc/123.pdf.
                                           openDocument(blobList.get(2) + ProductCode.getInstance().getProductSerialNumber() + ".pdf");
                                        }
                                      } else if (!filesList.isEmpty() && documentType.compareTo("Video link") == 0) {
                                        if (blobList.get(3).isEmpty()) {
                                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Video Link Found");
                                        } else {
                                            String url = blobList.get(3);
                                            // A video link opens through an ACTION_VIEW intent in
                                            // whatever app handles the URL, not in the PDF
                                            // fragment.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(browserIntent);
                                        }
                                     } else if (!filesList.isEmpty() && documentType.compareTo("FAQs") == 0) {
                                        if (blobList.size() <= 4 || blobList.get(4).isEmpty()) {
                                            NetworkUtils.displayAlertDialog(getActivity(), "Information", "No FAQs Found");
                                        } else {
                                            openDocument(blobList.get(4));
                                        }
                                      } else {
                                        NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Document Found");
                                    }
                            }
                        }

                        // Dismissed only after the alert or navigation, so the dialog covers the
                        // whole handling of a successful response.
                        hideProgressBar();
                    } catch (JSONException e) {
                        NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Document Found");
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
     * Needs getUpdateSpId to have created progressDialog first; every exit path of both callbacks
     * comes through here.
     */
    private void hideProgressBar() {
        progressDialog.dismiss();
    }

    public void openDocument(String uriLink) {
        setPdfFragment(uriLink);
    }

    /**
     * Passes the link to ShowPDFFragment under file_url and swaps it into detail_container_layout.
     * Adding the transaction to the back stack lets Back return to these product details.
     */
    void setPdfFragment(String uriLink) {
        Bundle bundle = new Bundle();
        bundle.putString("file_url", uriLink);
        fragment = new ShowPDFFragment();
        fragment.setArguments(bundle);

        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.detail_container_layout, fragment, "").addToBackStack(fragmentManager.getClass()
                .getName()).commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
