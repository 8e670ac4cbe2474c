/*
 * Lazily builds one shared Retrofit and hands out that same instance from then on.
 */
package myassets.abb.com.matrixcodescanner.retrofitClient;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the service URL, the setting docdb.url. Callbacks run on the main looper.
 */
public class RetrofitClient {

    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        // The base URL is read only here, on first use, so setting docdb.url later has no effect
        // in this process; Harness sets it before the app starts.
        if (retrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("docdb.url", "http://localhost:8081/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Responses run only when the main looper is run, which is why
                            // Harness.waitFor idles it while waiting.
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
