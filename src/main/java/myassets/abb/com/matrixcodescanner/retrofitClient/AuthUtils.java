/*
 * Builds the signed authorization value for one document database request from the verb, the
 * resource type and the resource id.
 */
package myassets.abb.com.matrixcodescanner.retrofitClient;

import android.util.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import myassets.abb.com.matrixcodescanner.generateAuthLib.ResourceType;

/**
 * Signs requests with the master key, which is the setting docdb.masterKey (base64).
 */
public class AuthUtils {

    public static AuthKey generateAuthCode(String verb, ResourceType resourceType, String resourceId) {
        // The date uses GMT and US day and month names, so the string does not change with the
        // device's zone or language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // The text is five newline-ended fields, the last one empty: the verb, the type name, the
        // id as given, and the date, all lowercased except the id; a POST on DocumentCollection
        // starts "post\ncolls\n".
        String text = verb.toLowerCase(Locale.US) + "\n" + resourceType.toString().toLowerCase(Locale.US) + "\n"
                + resourceId + "\n" + date.toLowerCase(Locale.US) + "\n\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is read on every call, so changing the setting affects the next request
            // signed.
            mac.init(new SecretKeySpec(Base64.decode(System.getProperty("docdb.masterKey"), Base64.DEFAULT), "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
            // The same date string that was signed is returned, so the x-ms-date header matches
            // the signature.
            return new AuthKey(URLEncoder.encode("type=master&ver=1.0&sig=" + signature, "UTF-8"), date);
        } catch (Exception e) {
            // Any failure, such as a key that is not valid base64, surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
