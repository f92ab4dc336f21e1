/*
 * Posts the account name, password, token type and device details as a form to the API's signin
 * endpoint and reads the token field from the JSON reply. Any status other than 200 and any
 * exception end in null.
 */
package bd.org.qm.qmud_client;

import android.net.Uri;
import android.util.Log;

import bd.org.qm.qmud_client.management.ApiSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Sign-in at the client API. It blocks the calling thread.
 */
public class QuantumAccount {

    private static final String TAG = QuantumAccount.class.getSimpleName();

    /**
     * @return the new auth token, or null when the server refuses or can't be reached
     */
    public static String userSignIn(ApiSession session, String accountName, String password, String authTokenType) {
        // getEncodedQuery percent-encodes each value, so a password such as a&b=c arrives as one
        // field instead of splitting the form.
        String body = new Uri.Builder()
                .appendQueryParameter("name", accountName)
                .appendQueryParameter("password", password)
                .appendQueryParameter("token_type", authTokenType)
                .appendQueryParameter("device_id", session.getDeviceId())
                .appendQueryParameter("device_name", ApiSession.getDeviceName())
                .build().getEncodedQuery();
        try {
            // The URL is the session's API base with signin appended directly, so the base must
            // end with a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(session.getMudApiURL() + "signin").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Any status other than 200 counts as refused, other 2xx codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Sign-in refused : " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The reply must be a JSON object with a string token; a missing key throws
                // JSONException, which the catch below turns into null.
                return new JSONObject(IOUtils.toString(in, "UTF-8")).getString("token");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
