/*
 * An immutable pair returned by AuthUtils.generateAuthCode, holding the values for the
 * authorization and x-ms-date headers of MyPojoService calls.
 */
package myassets.abb.com.matrixcodescanner.retrofitClient;

/**
 * The URL-encoded authorization token of one request, and the date it was signed with, which is
 * sent as x-ms-date.
 */
public class AuthKey {
    private final String key;
    private final String date;

    public AuthKey(String key, String date) {
        this.key = key;
        this.date = date;
    }

    public String getKey() {
        return key;
    }

    public String getDate() {
        return date;
    }
}
