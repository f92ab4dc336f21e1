/*
 * Plays one audio stream at a time in a started service. Each intent's action selects play, pause,
 * resume, stop or a status query, and the service reports state changes as PlayEvent objects
 * posted on the default EventBus. A single ZedMediaPlayer field holds the current player. It is
 * null when nothing is loaded, and it is released and cleared when playback is stopped, completes
 * or fails to load. Playback starts asynchronously: the play action posts buffering, and the
 * prepared callback later starts the player and posts playing. Since onBind returns null, callers
 * follow state through the posted events.
 */
package bd.org.qm.speech.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class PlayServiceLite extends Service {

    private static final String TAG = PlayServiceLite.class.getSimpleName();
    private static final String actionPrefix = PlayServiceLite.class.getName();
    /**
     * Each action string is this class's fully qualified name plus a suffix. onStartCommand
     * matches them with equals, so senders must use these constants.
     */
    public static final String ACTION_SET_URI_AND_PLAY = actionPrefix + ".set_uri_and_play";
    public static final String ACTION_STOP = actionPrefix + ".stop";
    public static final String ACTION_PAUSE = actionPrefix + ".pause";
    public static final String ACTION_RESUME = actionPrefix + ".resume";
    public static final String ACTION_BROADCAST_STATUS = actionPrefix + ".status";

    public static final String KEY_URI = "uri";

    /**
     * Null when nothing is loaded, after a stop, after completion or after a failed load. The
     * action handlers check for null before touching it.
     */
    private ZedMediaPlayer mediaPlayer;

    /**
     * Dispatches on the intent action, and an unrecognised action does nothing. START_NOT_STICKY
     * keeps the system from restarting the service after it is killed, so playback is not
     * recovered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_SET_URI_AND_PLAY.equals(intent.getAction())) {
            playFromUri(intent.getStringExtra(KEY_URI));
        } else if (ACTION_PAUSE.equals(intent.getAction())) {
            pauseMediaPlayerIfWasPlaying();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            forceStopMediaPlayer();
        } else if (ACTION_RESUME.equals(intent.getAction())) {
            resumeIfPossible();
        } else if (ACTION_BROADCAST_STATUS.equals(intent.getAction())) {
            // A loaded player reports playing or paused together with its data source, so a caller
            // can tell which URI is loaded. A player that is still preparing reports paused,
            // because isPlaying is false. With no player, stopped is reported with a null source.
            if (mediaPlayer != null) {
                String dS = mediaPlayer.getDataSource();
                String status = mediaPlayer.isPlaying() ? PlayEvent.EVENT_MEDIA_PLAYING : PlayEvent.EVENT_MEDIA_PAUSED;
                EventBus.getDefault().post(new PlayEvent(status, 0, dS));
            } else {
                EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_STOPPED, 0, null));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Calls start on any existing player and posts playing with a null source. If start throws,
     * the trace is printed and no event is posted.
     */
    private void resumeIfPossible() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
                EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PLAYING, 0, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the field after release so later actions see no player. Stopped is posted only when a
     * player existed, so a second stop posts nothing.
     */
    private void forceStopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_STOPPED, 0, null));
        }
    }

    /**
     * A paused or still-preparing player is left alone and no event is posted.
     */
    private void pauseMediaPlayerIfWasPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PAUSED, 0, null));
        }
    }

    /**
     * A null URI is ignored and posts nothing. An existing player is stopped and released before
     * the new one replaces it, so two streams never overlap.
     */
    private void playFromUri(String uri) {
        if (uri == null) {
            return;
        }
        Log.d(TAG, "Playing From Uri : " + uri);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = new ZedMediaPlayer();
        // Returning false tells MediaPlayer the error was not handled, so it then calls the
        // completion listener. That listener releases the player and clears the field, so an error
        // ends with stopped posted and no player left.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mp.reset();
            EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_STOPPED, 0, null));
            return false;
        });

        mediaPlayer.setOnPreparedListener(mp -> {
            mediaPlayer.start();
            EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PLAYING, 0, null));
        });

        // Releases the player on natural completion without posting an event, so subscribers last
        // saw playing.
        mediaPlayer.setOnCompletionListener(mp -> {
            mediaPlayer.release();
            mediaPlayer = null;
        });
        // BUFFERING is posted first. If setDataSource or prepareAsync throws, the exception is
        // printed, the player is released and cleared, and no further event follows.
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_BUFFERING, 0, null));
        try {
            mediaPlayer.setDataSource(uri);
            // prepareAsync returns at once; either the prepared listener or the error listener
            // fires later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.d(TAG, "Function Processed");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Immutable event carrying a state name from the EVENT_ constants, an int that every poster
     * here sets to 0, and a string that only the status query fills, with the data source.
     */
    public final static class PlayEvent {

        public final String eventname;
        public final int data1;
        public final String data2;
        public static final String EVENT_MEDIA_BUFFERING = "buffering";
        public static final String EVENT_MEDIA_PLAYING = "playing";
        public static final String EVENT_MEDIA_PAUSED = "paused";
        public static final String EVENT_MEDIA_STOPPED = "stopped";

        public PlayEvent(String eventname, int data1, String data2) {
            this.eventname = eventname;
            this.data1 = data1;
            this.data2 = data2;
        }

    }
}
