/*
 * Runs the MediaPlayer on the main thread. Commands arrive as intents in onStartCommand or as
 * calls through the binder, and every state change goes through setState, which mirrors it into
 * the Playlist and broadcasts it. Playing a track releases the old player, builds a new one and
 * prepares it asynchronously; onPrepared starts it, onCompletion asks the playlist for the next
 * index, and errors end in fail. When a play request names a playlist the service does not hold,
 * it sends the request's load intent and waits; the playlist manager later calls onPlaylistLoaded
 * or onPlaylistExpanded, which reach the running instance through a static field and resume play
 * on its main-thread handler.
 */
package com.fenralor.Reynmen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. Activities bind to it through a
 * {@link LocalBinder}, send it commands as intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state, as broadcast in {@link #BROADCAST_STATE_CHANGED}.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_START = "com.fenralor.Reynmen.audio.action.START";
    static final String ACTION_PLAY = "com.fenralor.Reynmen.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.fenralor.Reynmen.audio.action.PAUSE";
    static final String ACTION_STOP = "com.fenralor.Reynmen.audio.action.STOP";
    static final String ACTION_PREV = "com.fenralor.Reynmen.audio.action.PREV";
    static final String ACTION_NEXT = "com.fenralor.Reynmen.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.fenralor.Reynmen.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.fenralor.Reynmen.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.fenralor.Reynmen.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenralor.Reynmen.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.fenralor.Reynmen.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.fenralor.Reynmen.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.fenralor.Reynmen.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.fenralor.Reynmen.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.fenralor.Reynmen.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenralor.Reynmen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.fenralor.Reynmen.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.fenralor.Reynmen.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.fenralor.Reynmen.broadcast.ERROR";

    /**
     * Set in onCreate and cleared in onDestroy; volatile so a read from another thread sees the
     * latest value.
     */
    private static volatile AudioService instance;

    /** Errors met since the caller last reset the count. */
    int errorCount;

    private LocalBroadcastManager broadcaster;
    private Handler handler;
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The downloaded file the current web track plays from, or null when it plays from the web. */
    private String cachedPath;
    /**
     * Set while the service waits for a requested playlist to be handed over.
     */
    private boolean resumeOnLoad;
    /**
     * The track to start once that playlist arrives; -1 means the playlist's current track, or its
     * first track if it has none.
     */
    private int resumeTrackIndex = -1;

    /**
     * Hands a playlist loaded by the playlist manager to the running service.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Hands a playlist expanded by the playlist manager to the running service.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posting to the handler keeps playlist and player changes on the main thread. An arriving
     * playlist replaces the held one only when there is none or the service is waiting. For
     * example, with resumeTrackIndex -1 and current index -1, play gets max(-1, 0) = 0.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == null || service.resumeOnLoad) {
                        service.playlist = newPlaylist;
                    }
                    if (service.resumeOnLoad) {
                        service.resumeOnLoad = false;
                        service.play((service.resumeTrackIndex != -1) ? service.resumeTrackIndex
                                : Math.max(service.playlist.getCurrentIndex(), 0));
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have been stored; only clear the field if it still points
        // at this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so action is null and no branch below matches.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Load only when the request names a playlist id, carries a load intent, and the held
            // playlist is absent or has another id.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: have it loaded, then play
                resumeOnLoad = true;
                resumeTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent means no playlist will be handed over, so stop waiting.
                    resumeOnLoad = false;
                }
            } else if (state == State.Paused && (index == -1 || playlist.isCurrentTrack(index))) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                if (index == -1) {
                    // With no index given, plays the current track or, if none is set, the first.
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // When stopped, the new index is only announced so screens can show the selection;
                // nothing starts playing.
                int index = ACTION_PREV.equals(action) ? playlist.previous()
                        : playlist.advance(Playlist.AdvanceMode.MANUAL);
                if (state != State.Stopped) {
                    play(index);
                } else {
                    broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
                }
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Starts playing the playlist's track at the index: an asset from the playlist's folder, or a URL, from its
     * downloaded file when the audio screen's cache holds one.
     */
    private void play(int index) {
        // Releasing first keeps at most one player alive and resets prepared before anything else
        // can fail.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Only web tracks look for a downloaded copy; the result also decides isStreaming.
        cachedPath = currentItem.hasWebUrl() ? getCachedPath(currentItem.uri) : null;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // An asset is looked up inside the playlist's folder, e.g. folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor file = getAssets().openFd(path);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // MediaPlayer may close its descriptor as soon as setDataSource returns, so
                    // the asset file is closed here either way.
                    file.close();
                }
            } else {
                // A downloaded file's path is used in place of the URL when one was found.
                player.setDataSource((cachedPath != null) ? cachedPath : currentItem.uri);
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT,
                    getNowPlayingText()));
            // Preparing is broadcast before prepareAsync so listeners see it before onPrepared
            // sends Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * @return the file the audio screen's cache holds for the web track, or null if it holds none that exists
     */
    private static String getCachedPath(String uri) {
        // Only a map already registered under this name is consulted; if none is registered, the
        // track streams from the web.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getCachePath(uri);
            // A pinned item whose file was removed falls back to streaming instead of failing.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Stops after a track could not be played and tells why.
     */
    private void fail() {
        // Counts every failure, whether from play or from the player's error callback.
        errorCount++;
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, getPosition and getDuration return -1 and seekTo does nothing.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist so code holding only the playlist can read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Each broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so position and duration queries work once Playing is broadcast.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules; -1 means nothing
        // follows, so playback stops.
        int next = (playlist != null) ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * These getters hand out the action strings that callers put on intents sent to
     * onStartCommand.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return true if the current track plays from the web
     */
    public boolean isStreaming() {
        // A web track counts as streaming only when no downloaded file was found for it in play.
        return currentItem != null && currentItem.hasWebUrl() && cachedPath == null;
    }

    /**
     * @return the elapsed time of the current track in seconds, or -1 when no track is prepared
     */
    public int getPosition() {
        // Milliseconds to whole seconds by integer division, e.g. 90500 ms gives 90.
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * @return the length of the current track in seconds, or -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() / 1000 : -1;
    }

    /**
     * Seeks in the current track.
     *
     * @param seconds the position from the start of the track
     */
    public void seekTo(int seconds) {
        if (prepared) {
            // Seconds go back to milliseconds, e.g. 75 gives 75000; nothing is broadcast when no
            // track is prepared.
            player.seekTo(seconds * 1000);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, seconds));
        }
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without any broadcast or change to the player.
        this.playlist = playlist;
    }

    /**
     * @param resume whether the service resumes playing when the playlist it waits for is loaded
     */
    public void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, reports repeat off; getShuffleMode likewise reports SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
