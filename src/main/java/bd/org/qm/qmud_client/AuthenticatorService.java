/*
 * Gives AccountManager the binder of a new QuantumAuthenticator built on this service each time a
 * client binds.
 */
package bd.org.qm.qmud_client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands QuantumAuthenticator to AccountManager.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new QuantumAuthenticator(this).getIBinder();
    }
}
