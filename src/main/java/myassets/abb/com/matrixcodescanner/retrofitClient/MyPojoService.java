/*
 * A Retrofit interface for the document database calls. Each method is a POST whose relative path
 * is resolved against the base URL from RetrofitClient. The signature and its date go in headers,
 * the query or parameters go in the body, and the answer is parsed into a Gson JsonObject. Path
 * values fill the braces along the chain of database, collection and stored procedure.
 */
package myassets.abb.com.matrixcodescanner.retrofitClient;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The document database's REST calls: id queries on databases, collections and stored
 * procedures, and the execution of a stored procedure.
 */
public interface MyPojoService {

    /**
     * Queries the databases at the root; the boolean isquery header is sent as the text true or
     * false.
     */
    @POST("dbs")
    Call<JsonObject> getFilteredDatabase(@Header("authorization") String authorization,
                                         @Header("x-ms-date") String date,
                                         @Header("x-ms-version") String version,
                                         @Header("x-ms-documentdb-isquery") boolean isQuery,
                                         @Header("Content-Type") String contentType,
                                         @Body RequestBody body);

    /**
     * Works like getFilteredDatabase one level down: dbRid becomes the segment between "dbs/" and
     * "/colls".
     */
    @POST("dbs/{dbRid}/colls")
    Call<JsonObject> getFilteredDatabaseWith(@Path("dbRid") String dbRid,
                                             @Header("authorization") String authorization,
                                             @Header("x-ms-date") String date,
                                             @Header("x-ms-version") String version,
                                             @Header("x-ms-documentdb-isquery") boolean isQuery,
                                             @Header("Content-Type") String contentType,
                                             @Body RequestBody body);

    /**
     * Queries the stored procedures of one collection; unlike the other queries it sends no
     * isquery header.
     */
    @POST("dbs/{dbRid}/colls/{colRid}/sprocs")
    Call<JsonObject> getSPId(@Path("dbRid") String dbRid,
                             @Path("colRid") String colRid,
                             @Header("authorization") String authorization,
                             @Header("x-ms-date") String date,
                             @Header("x-ms-version") String version,
                             @Header("Content-Type") String contentType,
                             @Body RequestBody body);

    /**
     * POSTs to the path of a single stored procedure, with the body holding what is passed to it.
     * Its header parameters come in a different order from the other methods, so callers must
     * follow this signature.
     */
    @POST("dbs/{dbRid}/colls/{colRid}/sprocs/{spRid}")
    Call<JsonObject> getStoredProcedure(@Path("dbRid") String dbRid,
                                        @Path("colRid") String colRid,
                                        @Path("spRid") String spRid,
                                        @Header("authorization") String authorization,
                                        @Header("Content-Type") String contentType,
                                        @Header("x-ms-date") String date,
                                        @Header("x-ms-version") String version,
                                        @Header("x-ms-documentdb-isquery") boolean isQuery,
                                        @Body RequestBody body);
}
