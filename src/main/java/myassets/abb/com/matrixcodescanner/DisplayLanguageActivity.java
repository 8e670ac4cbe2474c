/*
 * Fetches the list of display languages from a remote document store in two chained asynchronous
 * calls, shows them in a list and saves the user's pick. onCreate starts getUpdateSpId only when a
 * network is available. Its callback stores the stored procedure's _rid in shared preferences and
 * calls executeStoredProcedure, whose callback fills languagesList and languagesRef and builds the
 * list through setLanguageScreen. One ProgressDialog, created in getUpdateSpId, stays up across
 * both calls, and each success, error or failure path ends by dismissing it.
 */
package myassets.abb.com.matrixcodescanner;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

public class DisplayLanguageActivity extends AppCompatActivity {

    private final String TAG = "DisplayLanguageActivity";
    /**
     * Parallel lists: the name at index i is shown in row i, and the ref at index i is what a tap
     * on that row saves.
     */
    ArrayList<String> languagesList = new ArrayList<String>();
    ArrayList<String> languagesRef = new ArrayList<String>();
    /**
     * Created in getUpdateSpId; hideProgressBar relies on that call having run first.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_lanuage);
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The second argument is the preference key under which the looked-up procedure id is
            // stored and later read back by executeStoredProcedure.
            getUpdateSpId("getLanguages", "get_language_rid");
        } else {
            NetworkUtils.displayAlertDialog( this, getString(R.string.title_information),getString(R.string.no_internet_message));
        }
    }

    private void setLanguageScreen() {
        ListView lv = findViewById(R.id.displayLanguage);
        // A plain ArrayAdapter with no filter, so a row position indexes languagesRef directly.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_view_1,
                languagesList);
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv.setVisibility(View.VISIBLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // selected item
                String value = (String) parent.getItemAtPosition(position);
                Log.d(TAG, "abblogs value="+value+" Reference="+languagesRef.get(position)+" position="+position);
                SharedPrefsUtils.setStringPreference(DisplayLanguageActivity.this, "user_selected_language_ref", languagesRef.get(position));
                // The choice reaches the rest of the app only through the shared preference
                // written above.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    * Looks up the id of the given stored procedure and stores it under spKey
     */
    private void getUpdateSpId(final String spName, final String spKey) {
        MyPojoService service = RetrofitClient.getClient().create(MyPojoService.class);
        // The auth code is generated from the POST verb, the stored-procedure resource type and
        // the collection id read from cols_rid.
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(this, "cols_rid"));
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Server");
        progressDialog.setMessage("Connecting...");
        progressDialog.show();
        // A parameterised query that selects the stored procedure whose id equals spName; called
        // from onCreate, the @id value is getLanguages.
        RequestBody body =
                RequestBody.create(MediaType.parse("text/plain"), "{\"query\":\"SELECT * FROM root r WHERE r.id=@id\",\"parameters\":[{\"name\":\"@id\",\"value\":\"" + spName + "\"}]}");
        // Path values come from the docs_rid and cols_rid preferences, sent with the auth key, its
        // date, a fixed API version string and the query content type.
        Call<JsonObject> myPojoCall = service.getSPId(SharedPrefsUtils.getStringPreference(this, "docs_rid"),
                SharedPrefsUtils.getStringPreference(this, "cols_rid"), authKey.getKey(), authKey.getDate(), "2016-07-11", "application/query+json", body);
        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only a response with a body and an empty status message counts as success. An
                // error status or any other message just dismisses the dialog.
                if (response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();
                    try {
                        JSONObject jsonDocObj = new JSONObject(responseString);
                        JSONArray jsonSpArray = jsonDocObj.getJSONArray("StoredProcedures");
                        // Takes the first match only. An empty StoredProcedures array makes
                        // getJSONObject(0) throw JSONException, and the catch below then dismisses
                        // the dialog.
                        SharedPrefsUtils.setStringPreference(DisplayLanguageActivity.this, spKey, jsonSpArray.getJSONObject(0).getString("_rid"));
                        // The dialog stays open here; executeStoredProcedure's callbacks dismiss
                        // it.
                        executeStoredProcedure(spKey);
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
     * Builds the single object sent to the stored procedure, with four fixed string fields.
     */
    private JSONObject getBodyData() {
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("success", "OK");
            myJson.put("norecords", "NONE");
            myJson.put("failed", "FAIL");
            myJson.put("params", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myJson;
    }

    void executeStoredProcedure(String spKey) {
        MyPojoService service = RetrofitClient.getClient().create(MyPojoService.class);
        // Unlike the lookup, the auth code is generated for the procedure's own id, read back from
        // the preference that getUpdateSpId wrote under spKey.
        AuthKey authKey = AuthUtils.generateAuthCode("POST", ResourceType.StoredProcedure, SharedPrefsUtils.getStringPreference(this, spKey));
        String strBodyData = getBodyData().toString();
        RequestBody body =
                RequestBody.create(MediaType.parse("plain/text"), "[" + strBodyData + "]");
        Call<JsonObject> myPojoCall = service.getStoredProcedure(SharedPrefsUtils.getStringPreference(this, "docs_rid"),
                SharedPrefsUtils.getStringPreference(this, "cols_rid"), SharedPrefsUtils.getStringPreference(this, spKey), authKey.getKey(), "application/json", authKey.getDate(), "2016-07-11", false, body);
        myPojoCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() != null && response.raw().message().equalsIgnoreCase("")) {
                    Log.d("TAG stored procedures:", response.body().toString());
                    String responseString = response.body().toString();
                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        JSONArray dataArray = jsonObj.getJSONArray("data");
                        // Each element of data must carry both name and ref. If one lacks either,
                        // getString throws, the catch dismisses the dialog and the list is never
                        // shown, though entries added before it stay in both lists.
                        for (int i = 0; i < dataArray.length(); i++) {
                            languagesList.add(dataArray.getJSONObject(i).getString("name"));
                            languagesRef.add(dataArray.getJSONObject(i).getString("ref"));
                        }
                        // Retrofit on Android delivers enqueue callbacks on the main thread, so
                        // building the list view here is allowed.
                        setLanguageScreen();
                        hideProgressBar();
                    } catch (JSONException e) {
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
     * Assumes progressDialog was set by getUpdateSpId; every callback path of both requests ends
     * here.
     */
    private void hideProgressBar(){
        progressDialog.dismiss();
    }

}
