/*
 * Shows one speech from SpeechCache with its title, date, description and first tag. It lets the
 * user play or download the first audio, change the description's font size and toggle the speech
 * as a favorite. Playback runs in PlayServiceLite: the activity sends actions by intent and learns
 * the player's state from PlayEvents on EventBus, which it receives between onStart and onStop.
 * mediaState is set only by those events and decides which action the play button sends next.
 * Favorites are entries in the user's favorite collection, keyed by the speech's web id. They are
 * switched between active and inactive rather than deleted, and the menu icon is redrawn after
 * each change.
 */
package bd.org.qm.speech.ui.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import bd.org.qm.qmud_client.management.CollectionDefaults;
import bd.org.qm.qmud_client.management.UserCollections;
import bd.org.qm.qmud_client.models.Turtle;
import bd.org.qm.speech.R;
import bd.org.qm.speech.cache.Pref;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.components.PlayServiceLite;
import bd.org.qm.speech.models.QuantumSpeech;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeechDetailActivity extends AppCompatActivity {

    public static final String KEY_SPEECH_ID = "speech_id";
    /**
     * Preference key under which the description font size is stored as a string, in sp.
     */
    public static final String KEY_MANNER_FONT_SIZE = "manner_font_size";
    /**
     * Font size in sp used until the user zooms.
     */
    public static final float defaultTextSize = 16.0f;
    private static final String TAG = SpeechDetailActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches for the storage permission.
     */
    private static final int PERMISSION_STORAGE_CODE = 1000;
    private QuantumSpeech speech;

    private FloatingActionButton fab;
    private FloatingActionButton downloadFab;
    private ContentLoadingProgressBar progressBar;

    private AppCompatTextView textViewTitle;
    private AppCompatTextView textViewDes;
    private AppCompatTextView textViewTagName;
    private AppCompatTextView textViewTime;

    private float textSize;
    private Menu appMenu;
    private Drawable favoriteDrawable = null;
    private Drawable notFavoriteDrawable = null;

    /**
     * Player state as last reported by PlayServiceLite. It stays STOPPED until the first event
     * arrives.
     */
    private enum MediaState{
        BUFFERING, PLAYING, PAUSED, STOPPED
    }

    private MediaState mediaState = MediaState.STOPPED;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_detail);

        if (getSupportActionBar()!= null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without the extra, the speech with id 1 is shown.
        int speechId = getIntent().getIntExtra(KEY_SPEECH_ID, 1);
        speech = SpeechCache.getInstance().getSpeech(speechId);

        // The size is stored as a string and parsed back here. With no stored value, the default
        // string "16.0" parses to 16.0.
        textSize = Float.parseFloat(Pref.getValue(KEY_MANNER_FONT_SIZE, String.valueOf(defaultTextSize)));
        // Views are looked up once here. onStart fills them with the speech data later.
        bindActivity();

        setTitle("");

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and dropped in onStop. The isRegistered checks keep repeated
        // lifecycle calls from registering twice or unregistering an absent subscriber.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Runs on every start, so the text is shown again and the play button listener is set
        // again.
        bindViewWithData();

        if(speech.media.hasAudio()){
            fab.setVisibility(View.VISIBLE);
            downloadFab.setVisibility(View.VISIBLE);
            // Sends ACTION_BROADCAST_STATUS so that any PlayEvent the service answers with brings
            // the button and mediaState up to date.
            startServiceWithAction(PlayServiceLite.ACTION_BROADCAST_STATUS, null);
        }else{
            fab.setVisibility(View.GONE);
            downloadFab.setVisibility(View.GONE);
        }

        // Local file check .. if present hide download button
        File downloadedFile = speech.media.generateFirstAudioDownloadFileObject(this);
        // A readable file at the download path hides the download button even when the speech has
        // audio. A null or unreadable file leaves the visibility set above.
        if(downloadedFile!=null && downloadedFile.canRead()){
            downloadFab.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_speech_detail_action, menu);
        // The menu is kept so that favorite changes can swap the icon later.
        // invalidateFavoriteMenu needs it, so that method must not run before this point.
        appMenu = menu;
        invalidateFavoriteMenu();
        return true;
    }

    /**
     * Delivered on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMediaEvents(PlayServiceLite.PlayEvent event){
        Log.d(TAG, "Event Received : "+event.eventname);
        // Each known event sets the button icon, the progress bar and mediaState together. An
        // unknown event name changes none of them.
        switch (event.eventname){
            case PlayServiceLite.PlayEvent.EVENT_MEDIA_BUFFERING:
                fab.setImageResource(R.drawable.ic_stop_white_24dp);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                mediaState = MediaState.BUFFERING;
                break;
            case PlayServiceLite.PlayEvent.EVENT_MEDIA_PLAYING:
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
                fab.setImageResource(android.R.drawable.ic_media_pause);
                mediaState = MediaState.PLAYING;
                break;
            case PlayServiceLite.PlayEvent.EVENT_MEDIA_PAUSED:
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
                fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                mediaState = MediaState.PAUSED;
                break;
            case PlayServiceLite.PlayEvent.EVENT_MEDIA_STOPPED:
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
                fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                mediaState = MediaState.STOPPED;
                break;
        }
        // When the event carries a url other than this speech's first audio url, this screen
        // treats its own audio as stopped. For example, a PLAYING event for another url leaves
        // mediaState STOPPED, so the next tap sends ACTION_SET_URI_AND_PLAY for this speech rather
        // than a pause.
        if(event.data2!=null)
            if(!event.data2.equals(speech.media.getFirstAudioUrl())){
                mediaState = MediaState.STOPPED;
                fab.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including ones not handled here.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_favorite:
                if(isSpeechFavorite()){
                    unMarkAsFavorite();
                }else{
                    markAsFavorite();
                }
                break;
        }
        return true;
    }

    /**
     * Relies on appMenu having been set by onCreateOptionsMenu.
     */
    private void invalidateFavoriteMenu(){
        Drawable drawable;
        if(isSpeechFavorite())
            drawable = favoriteDrawable;
        else
            drawable = notFavoriteDrawable;

        appMenu.findItem(R.id.action_favorite).setIcon(drawable);
    }

    private boolean isSpeechFavorite(){
        Turtle turtle = getFavoriteTurtle();
        // A missing entry and an inactive entry both count as not favorite.
        return turtle!=null && turtle.getProperties().isActive();
    }

    /**
     * Finds the entry id for this speech's web id in the favorite collection, then loads the entry
     * itself. Callers treat a null result as meaning no entry exists.
     */
    private Turtle getFavoriteTurtle() {
        long localId = CollectionDefaults.getFavorite().getLocalId();
        long turtleId = UserCollections.getInstance().getTurtleId(localId, speech.webId.toString());
        return UserCollections.getInstance().getTurtleByLocalId(localId, turtleId);
    }

    private void markAsFavorite() {
        Turtle turtle = getFavoriteTurtle();
        // The first time, a new entry is added. Later, the existing entry is made active again, so
        // an entry that was unmarked is reused rather than added again.
        if(turtle==null)
            UserCollections.getInstance()
                    .addTurtleToCollection(CollectionDefaults.getFavorite().getLocalId(), speech.webId.toString());
        else{
            turtle.getProperties().makeActive();
            UserCollections.getInstance().updateTurtle(turtle);
        }
        invalidateFavoriteMenu();
    }

    private void unMarkAsFavorite() {
        Turtle turtle = getFavoriteTurtle();
        // Unmarking makes the entry inactive instead of removing it. With no entry there is
        // nothing to change, but the icon is still refreshed.
        if(turtle!=null){
            turtle.getProperties().makeInActive();
            UserCollections.getInstance().updateTurtle(turtle);
        }
        invalidateFavoriteMenu();
    }

    /**
     * Only the service's next event updates mediaState, not this method. Repeated taps before that
     * event arrives therefore send the same command again.
     */
    private void onActionPlay(View v){
        switch (mediaState){
            case STOPPED:
                startServiceWithAction(PlayServiceLite.ACTION_SET_URI_AND_PLAY, speech.media.getFirstAudioUrl());
                break;
            case PAUSED:
                startServiceWithAction(PlayServiceLite.ACTION_RESUME, null);
                break;
            case BUFFERING:
                startServiceWithAction(PlayServiceLite.ACTION_STOP, null);
                break;
            case PLAYING:
                startServiceWithAction(PlayServiceLite.ACTION_PAUSE, null);
                break;
        }
    }

    private void bindActivity(){

        textViewTitle = findViewById(R.id.title);
        textViewDes = findViewById(R.id.des);
        textViewTime = findViewById(R.id.time);
        textViewTagName = findViewById(R.id.tagName);
        fab = findViewById(R.id.fab);
        progressBar = findViewById(R.id.progressBar);
        // Both favorite icons are loaded once here and reused by invalidateFavoriteMenu.
        favoriteDrawable = getResources().getDrawable(R.drawable.ic_favorite_white_24dp);
        notFavoriteDrawable = getResources().getDrawable(R.drawable.ic_favorite_border_white_24dp);
        downloadFab = findViewById(R.id.downloadFab);
        // Applies the saved or default size before any zoom step.
        textViewDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        findViewById(R.id.zoomIn).setOnClickListener(view -> {
            // The limit is checked before the step is added, so from 16 the size can climb to 51
            // and then stops. Each step is saved through Pref at once.
            if(textSize>50.0f) return;
            textSize++;
            textViewDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            Pref.getInstance().updatePref(KEY_MANNER_FONT_SIZE, String.valueOf(textSize));
        });

        findViewById(R.id.zoomOut).setOnClickListener(view -> {
            // Checked before the step in the same way, so the size can drop to 9 and then stops.
            if(textSize<10.0f) return;
            textSize--;
            textViewDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            Pref.getInstance().updatePref(KEY_MANNER_FONT_SIZE, String.valueOf(textSize));
        });


        downloadFab.setOnClickListener(view -> {
            // From API level M, the storage write permission is checked at runtime. When it is
            // denied, a request is made, and onRequestPermissionsResult starts the download when
            // the permission is granted. On older levels the code goes straight to the network
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_DENIED) {
                    String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permission, PERMISSION_STORAGE_CODE);
                } else {
                    if(isNetworkAvailable())
                        startDownloading();
                    else
                        Toast.makeText(SpeechDetailActivity.this, "You're on Offline, please connect to internet", Toast.LENGTH_SHORT).show();
                }
            } else {
                if(isNetworkAvailable())
                    startDownloading();
                else
                    Toast.makeText(SpeechDetailActivity.this, "You're on Offline, please connect to internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startDownloading() {
        // The button is hidden at once, so a second tap cannot queue the same file again.
        downloadFab.setVisibility(View.GONE);
        if(speech.media.hasAudio()) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(speech.media.getFirstAudioUrl()));
            // Wi-Fi and mobile data are both allowed, and a notification is kept visible through
            // the download and after it completes.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle(speech.media.getFirstAudioTitle());
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves the file where onStart looks for it, generateFirstAudioDownloadFileObject.
            request.setDestinationUri(Uri.fromFile(speech.media.generateFirstAudioDownloadFileObject(this)));

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // DownloadManager is a system service that performs the queued download itself, so the
            // download goes on after this screen closes.
            downloadManager.enqueue(request);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that is connected counts. A null value means there is no active
        // network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void bindViewWithData(){
        textViewTitle.setText(speech.content.title);
        textViewTime.setText(speech.content.getHumanReadableDate());
        textViewDes.setText(speech.content.getSpannedDescription());

        // The tag row is hidden when the speech has no first tag name.
        String tagName = speech.categorization.getFirstBanglaTagName();
        if(tagName!=null){
            textViewTagName.setText(tagName);
            textViewTagName.setVisibility(View.VISIBLE);
        }else
            textViewTagName.setVisibility(View.GONE);

        fab.setOnClickListener(this::onActionPlay);
    }

    /**
     * Every playback command reaches PlayServiceLite as a started-service intent that carries the
     * action and the KEY_URI extra.
     */
    private void startServiceWithAction(String action, String data){
        Intent intent = new Intent(this, PlayServiceLite.class);
        intent.setAction(action);
        // The KEY_URI extra is always put, and it is null for actions that carry no data.
        intent.putExtra(PlayServiceLite.KEY_URI,data);
        Log.d(TAG, "Starting Service with : "+intent.getAction());
        Log.d(TAG, "Data : "+data);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_CODE: {
                // An empty grantResults, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startDownloading();
                } else {
                    Toast.makeText(this, "Permission Denied...!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
