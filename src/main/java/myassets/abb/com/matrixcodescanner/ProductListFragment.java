/*
 * Shows a searchable list of product names and, when one is tapped, asks which document type to
 * open, then fetches and shows that document. Names and ids arrive as two parallel lists in the
 * fragment's arguments, and a tap maps the visible name back to its id. The choice starts a chain
 * of two asynchronous calls. getUpdateSpId looks up a stored procedure's _rid and saves it in
 * shared preferences, and executeStoredProcedure reads that saved value to run the procedure for
 * the product. Its reply yields parallel lists of file names, links and languages, from which one
 * link is opened in ShowPDFFragment or a browser, or else a not-found alert is shown.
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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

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

public class ProductListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Product names shown in the list. Index i matches index i of idList, so both lists must keep
     * the same length and order.
     */
    ArrayList<String> productListData;
    /**
     * Product ids, read in step with productListData.
     */
    ArrayList<String> idList;
    ListView list;
    ListViewAdapter adapter;
    SearchView editSearch;
    /**
     * filesList, blobList and languageSupported are parallel: entry i of each describes the same
     * file from the latest stored-procedure reply. Each reply replaces all three with new lists.
     */
    ArrayList<String> filesList = new ArrayList<>();
    ArrayList<String> blobList = new ArrayList<>();
    ArrayList<String> languageSupported = new ArrayList<>();
    /**
     * Only ever dismissed, through hideProgressBar, which does nothing while this is null.
     */
    ProgressDialog progressDialog;
    /**
     * fragment, fragmentManager and fragmentTransaction hold the objects from the latest
     * setPdfFragment call.
     */
    Fragment fragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // A missing arguments bundle throws here. Both lists are only stored now and are read
        // later by setUpList and the click handler.
        productListData = getArguments().getStringArrayList("productList");
        idList = getArguments().getStringArrayList("productListId");

        return inflater.inflate(R.layout.product_search_list, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUpList looks up views through getView(), so it runs here, after onCreateView has
        // returned the inflated layout.
        setUpList();
    }

    private void setUpList() {
        list = getView().findViewById(R.id.productList);

        adapter = new ListViewAdapter(getActivity(), productListData);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row is looked up in productListData, whose index also holds its id.
                String productId = idList.get(productListData.indexOf(adapter.getItem(i)));
                System.out.println("abblogs " + productId);

                // With duplicate names, indexOf returns the first match, so every duplicate opens
                // the first one's id.
                documentChoiceDialog(productId);


            }
        });
        editSearch = getView().findViewById(R.id.search);
        editSearch.setQueryHint(getString(R.string.search_hint_product));
        // Typing calls onQueryTextChange, which filters the adapter. The click handler above copes
        // with filtered positions by looking up the tapped name.
        editSearch.setOnQueryTextListener(this);

    }

    /**
     * The labels added here are passed on as documentType. They are compared word for word with
     * "Manual", "Brochure" and "FAQs" in executeStoredProcedure, so renaming a label means
     * changing those checks too.
     */
    void documentChoiceDialog(final String id) {
        AlertDialog.Builder builderSingle;
        builderSingle = new AlertDialog.Builder(getActivity());

        builderSingle.setTitle(R.string.document_select_title);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Manual");
        arrayAdapter.add("Brochure");
        arrayAdapter.add("FAQs");


        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, so documentType is always one of the three labels
                // added above.
                final String documentType = arrayAdapter.getItem(which);


                // When offline, no request is sent and only an alert is shown.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // R.string.productDetails_rid serves as the shared-preferences key under which
                    // getUpdateSpId stores the procedure's _rid.
                    getUpdateSpId(getString(R.string.getProductDetails), getString(R.string.productDetails_rid), documentType, id);
                } else {
                    NetworkUtils.displayAlertDialog(getActivity(), getString(R.string.title_information), getString(R.string.no_internet_message));
                }
            }
        });


        final AlertDialog dialog = builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // getButton returns the button only once the dialog is shown, so the colour is set
                // in onShow rather than straight after create().
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getActivity().getResources().getColor(R.color.black));
            }
        });
        dialog.show();
    }

    /**
     * Queries the collection for the stored procedure whose id equals spName, saves its _rid under
     * spKey and then, still inside the callback, calls executeStoredProcedure. That order matters:
     * executeStoredProcedure signs and addresses its request with the value saved here, so calling
     * it earlier would use a missing or stale _rid.
     */
    private void getUpdateSpId(final String spName, final String spKey, final String documentType, final String id) {


        MyPojoService service = RetrofitClient.getClient().create(MyPojoService.class);

        // Signed with the collection rid from preferences. The same key and date go into the
        // request headers below.
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"));
        // Example: spName "abc" gives {"query":"SELECT * FROM root r WHERE
        // r.id=@id","parameters":[{"name":"@id","value":"abc"}]}.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"),
                "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"" + spName + "\"}]}");

        Call<JsonObject> myPojoCall = service.getSPId(SharedPrefsUtils.getStringPreference(getActivity(), "docs_rid"),
                SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"),
                authKey.getKey(), authKey.getDate(), "2016-07-11", "application/query+json", requestBody);

        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Only a response with a body and an empty status message, to a fragment still on
                // screen, is handled as a success. Anything else just hides the progress dialog.
                if (isAdded() && response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONArray spArray = jsonObject.getJSONArray("StoredProcedures");
                        // Only the first match is used. An empty StoredProcedures array makes
                        // getJSONObject(0) throw, and the catch handles that like a missing field.
                        SharedPrefsUtils.setStringPreference(getActivity(), spKey, spArray.getJSONObject(0).getString("_rid"));
                        executeStoredProcedure(getString(R.string.productDetails_rid), documentType, id);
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
     * Wraps the product id as {"id": id}, the params object of the procedure argument.
     */
    private JSONObject getParams(String id) {
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("id", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return myJson;
    }


    /**
     * Builds the single argument passed to the procedure: fixed status strings plus params.
     * Example: id "42" gives an object with success "OK", norecords "NONE", failed "FAIL" and
     * params {"id":"42"}, which executeStoredProcedure wraps in [ ] to form the argument array.
     */
    private JSONObject getBodyData(String id) {
        JSONObject myJson = new JSONObject();
        try {

            myJson.put("success", "OK");
            myJson.put("norecords", "NONE");
            myJson.put("failed", "FAIL");
            myJson.put("params", getParams(id));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return myJson;
    }


    /**
     * Runs the stored procedure saved under spKey for product id, then uses documentType to pick a
     * file from data.files in the reply. The result is setPdfFragment, a browser intent or an
     * alert.
     */
    void executeStoredProcedure(String spKey, final String documentType, String id) {
        MyPojoService service = RetrofitClient.getClient().create(MyPojoService.class);

        // Reads the _rid that getUpdateSpId saved, so this must run only after that save.
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(getActivity(), spKey));

        String bodyData = getBodyData(id).toString();


        RequestBody requestBody = RequestBody.create(MediaType.parse("plain/text"),
                "[" + bodyData + "]");


        Call<JsonObject> myPojoCall = service.getStoredProcedure(SharedPrefsUtils.getStringPreference(getActivity(), "docs_rid"),
                SharedPrefsUtils.getStringPreference(getActivity(), "cols_rid"),
                SharedPrefsUtils.getStringPreference(getActivity(), spKey), authKey.getKey(), "application/json",
                authKey.getDate(), "2016-07-11", false, requestBody);


        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                // The same rule as in getUpdateSpId applies here.
                if (isAdded() && response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseString);
                    } catch (JSONException e) {
                        // An unparsable body ends the handling here with no alert.
                        return;
                    }


                    JSONArray arrayFiles;
                    try {
                        // The reply must hold data.files as an array. If either is missing, the
                        // catch at the end shows "No Document Found".
                        arrayFiles = jsonObject.getJSONObject("data").getJSONArray("files");
                        // Fresh lists, so files from an earlier product never mix with this reply.
                        filesList = new ArrayList<String>();
                        blobList = new ArrayList<String>();
                        languageSupported = new ArrayList<String>();

                        for (int i = 0; i < arrayFiles.length(); i++) {
                            // If any file lacks "filename", "bloblink" or "lang_ref", a
                            // JSONException ends the loop and the catch below reports that no
                            // document was found.
                            filesList.add(arrayFiles.getJSONObject(i).getString("filename"));

                            blobList.add(arrayFiles.getJSONObject(i).getString("bloblink"));

                            languageSupported.add(arrayFiles.getJSONObject(i).getString("lang_ref"));

                        }


                        // An empty files array leaves nothing to open.
                        if (filesList.size() == 0) {
                            NetworkUtils.displayAlertDialog(getActivity(), "Information",
                                    "No " + documentType + " Found");
                            return;
                        } else if (filesList.size() == 1) {
                            // With a single file, its filename must equal the chosen type exactly,
                            // case included. For example, filename "Manual" with choice "Manual"
                            // opens the file, but "manual" does not.
                            if (filesList.get(0).compareTo(documentType) == 0) {

                                setPdfFragment(blobList.get(0), languageSupported.get(0), documentType);
                            } else {
                                NetworkUtils.displayAlertDialog(getActivity(), "Information",
                                        "No " + documentType + " Found");
                            }
                            return;
                        } else if (filesList.size() > 1) {

                            // With more than one file, the type is chosen by fixed position, not
                            // by filename. 0 is Manual, 1 Brochure, 2 RTC, 3 Video link and 4
                            // FAQs. A list too short for the chosen type's position, or an empty
                            // bloblink at that position, counts as "not found".
                            if (!filesList.isEmpty() && documentType.compareTo("Manual") == 0) {
                                if (!blobList.get(0).isEmpty()) {//displayPDF
                                    setPdfFragment(blobList.get(0), languageSupported.get(0), documentType);
                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Manual Found");
                                }
                            } else if (!filesList.isEmpty() && documentType.compareTo("Brochure") == 0) {
                                if (!blobList.get(1).isEmpty()) {
                                    setPdfFragment(blobList.get(1), languageSupported.get(1), documentType);
                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Brochure Found");
                                }
                            } else if (!filesList.isEmpty() && documentType.compareTo("RTC") == 0) {
                                if (!blobList.get(2).isEmpty()) {
                                    setPdfFragment(blobList.get(2), languageSupported.get(2), documentType);
                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No RTC Found");
                                }
                            } else if (!filesList.isEmpty() && documentType.compareTo("Video link") == 0) {
                                if (!blobList.get(3).isEmpty()) {

                                    String url = blobList.get(3);
                                    // A video link goes to whichever app handles ACTION_VIEW for
                                    // the URL, not to ShowPDFFragment.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);

                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Video Link Found");
                                }
                            } else if (!filesList.isEmpty() && documentType.compareTo("FAQs") == 0) {
                                // A size check guards position 4 here, so a list of fewer than
                                // five files reports no FAQs.
                                if (blobList.size() > 4 && !blobList.get(4).isEmpty()) {//displayPDF
                                    setPdfFragment(blobList.get(4), languageSupported.get(4), documentType);
                                } else {
                                    NetworkUtils.displayAlertDialog(getActivity(), "Information", "No FAQs Found");
                                }
                            } else {
                                // Reached for any documentType that matches none of the names
                                // above.
                                NetworkUtils.displayAlertDialog(getActivity(), "Information", "No Document Found");
                            }
                        }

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

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Narrows the rows the adapter shows. Positions then differ from productListData, which is
        // why clicks resolve by name.
        adapter.filter(newText);

        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing when no progress dialog has been set.
     */
    private void hideProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the PDF only when the file's language matches the language ref saved in preferences.
     * Otherwise it names the file's language, e.g. languageRef X with a different saved value
     * shows "Found only X language Manual, Please change language to X".
     */
    void setPdfFragment(String uriLink, String languageRef, String documentType) {
        if (languageRef.equals(SharedPrefsUtils.getStringPreference(getActivity(), "user_selected_language_ref"))) {
            Bundle bundle = new Bundle();
            bundle.putString("file_url", uriLink);

            fragment = new ShowPDFFragment();
            fragment.setArguments(bundle);

            fragmentManager = getActivity().getSupportFragmentManager();

            fragmentTransaction = fragmentManager.beginTransaction();
            // replace swaps out whatever fills container_layout, and addToBackStack lets Back
            // return to this list.
            fragmentTransaction.replace(R.id.container_layout, fragment, "").addToBackStack(fragmentManager.getClass().getName()).commit();
        } else {
            NetworkUtils.displayAlertDialog(getActivity(), "Information", "Found only " + languageRef + " language " + documentType + ", Please change language to " + languageRef);
        }
    }

}
