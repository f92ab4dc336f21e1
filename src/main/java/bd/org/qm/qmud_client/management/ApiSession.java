package bd.org.qm.qmud_client.management;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import org.galrerio.commons.PrefBus;

/**
 * Holds the device identity and API endpoint for one session. sessionId may be null, as the
 * authenticator passes null.
 */
public class ApiSession {

    private static final String TAG = ApiSession.class.getSimpleName();
    private String deviceId;

    public final String sessionId;
    public static final String DEFAULT_API_URL = "https://api.example/";
    public static final String API_TEST_URL = "http://192.168.1.120:9090/";

    /**
     *
     * @param sessionId login session string
     */
    public ApiSession(Context context, String sessionId) {
        // if SharedPref singleton doesn't exist, create it; initDeviceId falls back on it
        if (PrefBus.getInstance() == null)
            PrefBus.beginInstance(context);

        initDeviceId(context);

        this.sessionId = sessionId;
    }

    /**
     * Retrieve Device Id or use PrefBus as fallback storage
     * @param context Application context
     */
    private void initDeviceId(Context context) {
        // If reading ANDROID_ID fails, the error is only printed. deviceId stays null and the
        // fallback below supplies one.
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if (deviceId == null) {
            deviceId = PrefBus.getValue("deviceId");

            if (deviceId == null) {
                // Generated once and saved, so later sessions on this install read back the same
                // id.
                deviceId = UUID.randomUUID().toString();
                PrefBus.updateValue("deviceId", deviceId);
            }
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceName() {
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * The system property qmud.api.url when set, else DEFAULT_API_URL. API_TEST_URL is not
     * returned here.
     */
    public String getMudApiURL() {
        return System.getProperty("qmud.api.url", DEFAULT_API_URL);
    }

}
