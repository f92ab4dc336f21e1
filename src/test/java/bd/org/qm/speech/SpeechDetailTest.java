/*
 * Robolectric tests for a speech's detail screen and for PlayServiceLite. The screen tests cover
 * the speech fields shown or hidden, the zoom level saved through Pref, the play button's requests
 * to the service and its state as play events arrive, and the download button under permission and
 * network conditions. The service tests register the test itself on EventBus and record each
 * PlayEvent, then check the exact sequence the service posts for a series of commands, with
 * ShadowMediaPlayer serving known media or an IOException.
 */
package bd.org.qm.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bd.org.qm.speech.cache.Pref;
import bd.org.qm.speech.components.PlayServiceLite;
import bd.org.qm.speech.components.PlayServiceLite.PlayEvent;
import bd.org.qm.speech.ui.activity.SpeechDetailActivity;
import bd.org.qm.speech.web.WebApi;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SpeechDetailTest extends SpeechTestBase {

    /**
     * The audio URL of speech 101, which the detail screen sends to the service and the download
     * manager receives.
     */
    private static final String AUDIO_101 = WebApi.KEY_AUDIO_URL_PREFIX + "speech-101.mp3";
    /**
     * Filled by onPlayEvent, and only in tests that register this object on EventBus.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onPlayEvent(PlayEvent event) {
        // Records the event name, with the second data value after a space when there is one, for
        // example "paused " followed by AUDIO_101.
        events.add(event.eventname + (event.data2 == null ? "" : " " + event.data2));
    }

    @Before
    public void cacheSpeeches() {
        cachePagesFrom(1);
    }

    /**
     * Returns the controller rather than the activity so that a test can drive lifecycle steps
     * such as pause and resume.
     */
    private ActivityController<SpeechDetailActivity> open(String webId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechDetailActivity.class)
                .putExtra(SpeechDetailActivity.KEY_SPEECH_ID, idOf(webId));
        return Robolectric.buildActivity(SpeechDetailActivity.class, intent).setup();
    }

    private static String text(SpeechDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextService(SpeechDetailActivity activity) {
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void showsSpeechAndHidesWhatItLacks() {
        SpeechDetailActivity activity = open("101").get();
        assertEquals("Keeping Peace at Home", text(activity, R.id.title));
        assertEquals("14 Sep 2021", text(activity, R.id.time));
        assertEquals("\u09aa\u09b0\u09bf\u09ac\u09be\u09b0", text(activity, R.id.tagName));
        // The description is checked only by its opening words.
        assertEquals(true, text(activity, R.id.des).startsWith("Small daily habits"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        activity = open("106").get();
        // Speech 106 is shown with its tag view hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tagName).getVisibility());

        activity = open("108").get();
        // For speech 108 both the play and download buttons are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadFab).getVisibility());
    }

    @Test
    public void zoomIsKeptForTheNextOpeningAndStopsAtTheLowerBound() {
        SpeechDetailActivity activity = open("101").get();
        // The default size is 16, as the one-click test further down gives 17, and each click adds
        // 1, so two clicks give 16 + 2 = 18 on the next screen that opens.
        activity.findViewById(R.id.zoomIn).performClick();
        activity.findViewById(R.id.zoomIn).performClick();
        activity = open("102").get();
        assertEquals(18f, ((TextView) activity.findViewById(R.id.des)).getTextSize(), 0.01f);

        // Twenty steps down from 18 would reach -2, but the size stops at the lower bound of 9.
        for (int i = 0; i < 20; i++)
            activity.findViewById(R.id.zoomOut).performClick();
        assertEquals(9f, ((TextView) activity.findViewById(R.id.des)).getTextSize(), 0.01f);
    }

    @Test
    public void playButtonFollowsTheServiceEvents() {
        SpeechDetailActivity activity = open("101").get();
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        View progressBar = activity.findViewById(R.id.progressBar);
        // When it opens, the screen asks the service to broadcast its status before anything is
        // tapped.
        assertEquals(PlayServiceLite.ACTION_BROADCAST_STATUS, nextService(activity).getAction());

        // With nothing playing, a tap asks the service to load and play this speech's audio.
        fab.performClick();
        Intent play = nextService(activity);
        assertEquals(PlayServiceLite.ACTION_SET_URI_AND_PLAY, play.getAction());
        assertEquals(AUDIO_101, play.getStringExtra(PlayServiceLite.KEY_URI));

        // While buffering the progress bar shows and the button offers stop; once playing, the bar
        // hides and the button offers pause.
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_BUFFERING, 0, null));
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PLAYING, 0, null));
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        assertEquals(PlayServiceLite.ACTION_PAUSE, nextService(activity).getAction());

        // After a paused event the same button sends resume instead of pause.
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PAUSED, 0, null));
        fab.performClick();
        assertEquals(PlayServiceLite.ACTION_RESUME, nextService(activity).getAction());

        // A playing event that carries some other URL means this speech is not what is playing, so
        // a tap starts this speech's audio instead of pausing.
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PLAYING, 0, WebApi.KEY_AUDIO_URL_PREFIX + "other.mp3"));
        fab.performClick();
        assertEquals(PlayServiceLite.ACTION_SET_URI_AND_PLAY, nextService(activity).getAction());
    }

    @Test
    public void playButtonStillFollowsEventsAfterPauseWithoutStop() {
        ActivityController<SpeechDetailActivity> controller = open("101");
        // After a pause and a resume the screen still receives play events and updates the button.
        controller.pause().resume();
        EventBus.getDefault().post(new PlayEvent(PlayEvent.EVENT_MEDIA_PLAYING, 0, null));
        FloatingActionButton fab = controller.get().findViewById(R.id.fab);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void zoomOnAFreshInstallSurvivesARestart() throws Exception {
        open("101").get().findViewById(R.id.zoomIn).performClick();
        set(Pref.class, "instance", null);
        Pref.initInstance(RuntimeEnvironment.getApplication());
        assertEquals(17f, ((TextView) open("101").get().findViewById(R.id.des)).getTextSize(), 0.01f);
    }

    @Test
    public void playServicePostsWhatItDoes() {
        // Registers media of 60000 ms with no preparation delay for AUDIO_101, so the player
        // prepares as soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO_101), new ShadowMediaPlayer.MediaInfo(60000, 0));
        EventBus.getDefault().register(this);
        PlayServiceLite service = Robolectric.buildService(PlayServiceLite.class).create().get();
        // Commands in order: status while stopped, play, pause, status while paused, resume, stop,
        // then pause with nothing playing.
        String[] actions = {PlayServiceLite.ACTION_BROADCAST_STATUS, PlayServiceLite.ACTION_SET_URI_AND_PLAY,
                PlayServiceLite.ACTION_PAUSE, PlayServiceLite.ACTION_BROADCAST_STATUS, PlayServiceLite.ACTION_RESUME,
                PlayServiceLite.ACTION_STOP, PlayServiceLite.ACTION_PAUSE};
        for (String action : actions) {
            Intent intent = new Intent(action);
            if (action.equals(PlayServiceLite.ACTION_SET_URI_AND_PLAY))
                intent.putExtra(PlayServiceLite.KEY_URI, AUDIO_101);
            service.onStartCommand(intent, 0, 1);
            // Idling after each command lets the player's callbacks run before the next command is
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A play command without a URI is sent last and must post no event.
        service.onStartCommand(new Intent(PlayServiceLite.ACTION_SET_URI_AND_PLAY), 0, 1);
        // Seven events for eight commands: play posts both buffering and playing, the status while
        // paused carries the URL, and neither the pause after stop nor the play without a URI
        // posts anything.
        assertEquals(List.of("stopped", "buffering", "playing", "paused", "paused " + AUDIO_101, "playing", "stopped"), events);
    }

    @Test
    public void rejectedAudioLeavesNoPlayerToStop() {
        // setDataSource on "bad.mp3" will throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp3"), new IOException("unreadable"));
        // The ASSERT behaviour makes any player call in a wrong state fail the test, so stop and
        // status after the rejection must not touch a player left in that state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        EventBus.getDefault().register(this);
        PlayServiceLite service = Robolectric.buildService(PlayServiceLite.class).create().get();
        service.onStartCommand(new Intent(PlayServiceLite.ACTION_SET_URI_AND_PLAY).putExtra(PlayServiceLite.KEY_URI, "bad.mp3"), 0, 1);
        service.onStartCommand(new Intent(PlayServiceLite.ACTION_STOP), 0, 2);
        service.onStartCommand(new Intent(PlayServiceLite.ACTION_BROADCAST_STATUS), 0, 3);
        // The three commands post only these two events.
        assertEquals(List.of("buffering", "stopped"), events);
    }

    /**
     * Grants the storage permission and removes the active network as asked, then opens speech 101
     * and taps download.
     */
    private SpeechDetailActivity tapDownload(boolean permitted, boolean online) {
        if (permitted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!online)
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SpeechDetailActivity activity = open("101").get();
        activity.findViewById(R.id.downloadFab).performClick();
        return activity;
    }

    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void downloadEnqueuesTheAudioOnceAllowedAndOnline() {
        SpeechDetailActivity activity = tapDownload(true, true);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertEquals(AUDIO_101, shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());
        // Once the request is queued the download button hides.
        assertEquals(View.GONE, activity.findViewById(R.id.downloadFab).getVisibility());
    }

    @Test
    public void finishedDownloadHidesTheButtonOnReopening() throws Exception {
        tapDownload(true, true);
        // Creates the file at the queued request's destination, so the reopened screen finds the
        // audio already on disk and hides the button.
        File file = new File(shadowOf(shadowOf(downloads()).getRequest(0)).getDestination().getPath());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertEquals(View.GONE, open("101").get().findViewById(R.id.downloadFab).getVisibility());
    }

    @Test
    public void downloadRefusedOrOfflineEnqueuesNothing() {
        SpeechDetailActivity activity = tapDownload(false, true);
        // Delivers a denial as the answer to request code 1000, which the screen answers with a
        // toast.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied...!", ShadowToast.getTextOfLatestToast());

        tapDownload(true, false);
        assertEquals("You're on Offline, please connect to internet", ShadowToast.getTextOfLatestToast());
        // The request count covers both taps above, so neither the refused nor the offline attempt
        // queued a download.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }
}
