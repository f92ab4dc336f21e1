/*
 * Creates the process-wide speech cache, user collections and preferences singletons once at app
 * start, so later getInstance calls find them set.
 */
package bd.org.qm.speech;

import android.app.Application;

import bd.org.qm.qmud_client.management.UserCollections;
import bd.org.qm.speech.cache.Pref;
import bd.org.qm.speech.cache.SpeechCache;

public class SpeechApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SpeechCache.initInstance(this);
        UserCollections.initInstance(this);
        Pref.initInstance(this);
    }
}
