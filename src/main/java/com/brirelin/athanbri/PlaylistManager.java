/*
 * Handles playlist requests one at a time on the IntentService worker thread. LOAD reads a
 * PlaylistFile, rejects it when it is older than the max age, and makes the result the static
 * current playlist. EXPAND builds a new playlist from four string-array resources, copying the
 * current playlist's playback settings, and may then save it; SAVE writes the current playlist.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the running PlaylistFile or
 * PlaylistExpander held in volatile fields. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, and results go out as local broadcasts.
 */
package com.brirelin.athanbri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that manages audio playlists
 */
public class PlaylistManager extends IntentService {

    /**
     * This must stay above every constant built from it. It is set by a method call, so it is not
     * a compile-time constant, and a field declared earlier would read it as null and produce
     * "nullaction.LOAD".
     */
    private static final String PACKAGE_PREFIX = getPackagePrefix();

    // IntentService actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    /**
     * Each action is PACKAGE_PREFIX plus a suffix, and onHandleIntent compares with equals, so
     * senders must build their Intents from these constants.
     */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * CANCEL does its work in onStartCommand; onHandleIntent receives it later and does nothing
     * with it.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Intent extras
    /* package */ static final String INTENT_EXTRA_NAME_FILENAME =
            "com.brirelin.athanbri.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so a value put as an int is not found as a long and the one-day
     * default applies; newLoadIntent puts 0L.
     */
    private static final String INTENT_EXTRA_NAME_MAX_AGE_MILLISECS =
            "com.brirelin.athanbri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name the string arrays read by EXPAND; element i of each array
     * makes up track i.
     */
    private static final String INTENT_EXTRA_NAME_FILES_RES_ID =
            "com.brirelin.athanbri.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_NAME_TITLES_RES_ID =
            "com.brirelin.athanbri.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID =
            "com.brirelin.athanbri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID =
            "com.brirelin.athanbri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string; false when absent.
     */
    private static final String INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING =
            "com.brirelin.athanbri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /* package */ static final String INTENT_EXTRA_NAME_STATUS =
            "com.brirelin.athanbri.PlaylistManager.extra.STATUS";
    /* package */ static final String INTENT_EXTRA_NAME_PLAYLIST_ID =
            "com.brirelin.athanbri.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The SharedPreferences key for the persisted status. readStatus and saveStatus must use this
     * same key and the same preferences file name.
     */
    private static final String STATUS = "STATUS";

    // Broadcasts
    /* package */ static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries only PLAYLIST_ID, with no filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Every failure goes out under this action, except a load that simply returned no playlist;
     * STATUS comes from the status field.
     */
    private static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    /* package */ static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent when loadPlaylist returned null without a cancel; it carries STATUS and FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The current playlist; shared between the service and the rest of the app
     */
    private static Playlist currentPlaylist;

    /**
     * Ends with "." so the concatenations above read as "...PlaylistManager.action.LOAD" and
     * similar.
     */
    public static String getPackagePrefix() {
        return "com.brirelin.athanbri.Audioplayer_1585592583_7bebbaba3a.PlaylistManager.";
    }

    /**
     * Build the Intent that can be used to start loading this playlist
     * N.B. Do not check whether the loaded playlist file is older than the maximum allowed age
     * by default (the caller can specify this time limit if desired using the
     * com.brirelin.athanbri.PlaylistManager.INTENT_EXTRA_NAME_MAX_AGE_MILLISECS extra)
     * @param context       the Context from where the Intent will originate
     * @param filename      the filename for the playlist file
     * @return newly created Intent to start the loading process
     */
    /* package */ static Intent newLoadIntent(final Context context, final String filename) {

        // The explicit component sends this Intent to this service; the action picks the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);

        // Specify the filename from where to load the playlist
        intent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);

        // Specify how old the playlist can be before giving up
        intent.putExtra(INTENT_EXTRA_NAME_MAX_AGE_MILLISECS, 0L);

        // The max age is 0, so loadPlaylist skips the age check. An Intent with no max-age extra
        // gets one day instead (see onHandleIntent).
        return intent;

    }

    /**
     * Returns a playlist only when the file loads and is fresh. On failure, cancellation,
     * staleness, a missing file or an IO error it returns null. The PlaylistFile is kept in a
     * field so onStartCommand and onDestroy can cancel it while it loads.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {

        // Stays null on every path except a fresh load.
        Playlist playlist = null;

        // Instantiate a new playlist file object, we may need to store it later
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            // Try to load the playlist file
            try {

                // The age is measured from when loading started, not when it finished.
                long currentTimeMillis = System.currentTimeMillis();

                // Load the playlist file
                playlistFile.load(this, filename);

                // If the playlist file loading failed or was interrupted,
                // exit without further ado
                if (playlistFile.isCancelled() |
                        playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // No status is set here, so the status stays LOADING as set by onHandleIntent.
                    return playlist;
                }

                // Get the age of the playlist
                long playlistAge = currentTimeMillis - playlistFile.timestamp;

                // If the playlist is too old, exit
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {

                    // Only checked when maxAgeMillisecs > 0. A negative age (timestamp in the
                    // future) also counts as stale. Example: max 86400000 and age 90000000 gives
                    // STALE, and null is returned.
                    setStatus(PlaylistStatus.STALE);

                } else {

                    // Convert to playlist
                    playlist = new Playlist(playlistFile, this);

                    // FRESH is recorded before AudioService is told and before onHandleIntent
                    // broadcasts the result.
                    setStatus(PlaylistStatus.FRESH);

                    // Set the current playlist
                    AudioService.onPlaylistLoaded(playlist);

                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one. A missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // The PlaylistFile's own state is already FAILED. ERROR_LOADING makes the outcome
                // visible to readStatus callers and to the NOT_LOADED broadcast.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        // Reached after either catch, with playlist still null.
        return playlist;

    }

    /**
     * Set the given playlist as the current playlist
     * @param playlist
     */
    /* package */ static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the value outlives each service instance; the EXPAND and SAVE actions read
        // it.
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist
     * @param playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {

            // SAVING is set before writing so that onDestroy leaves a running save alone.
            setStatus(PlaylistStatus.SAVING);

            // The field now points to the save's object instead of any earlier load's, so a cancel
            // from onStartCommand marks this one.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                // Runs on the worker thread and blocks until the file is written and closed.
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees it.
                broadcastPlaylistSaved(filename);

                // Skips the error reporting below; an IOException falls through to it.
                return;

            } catch (IOException e) {
                // Falls through to ERROR_SAVING and the error broadcast below.
                e.printStackTrace();
            }

        }

        // The playlist could not be saved

        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcastError reads the status field, so setStatus must come first.
        broadcastError(filename, null);

    }

    /**
     * <p>An instance of {@link Playlist.PlaylistFile} keeps track of its status; loading it, saving it etc.
     * To keep this information even when the instance {@link Playlist.PlaylistFile} ceases to exist, the
     * status is also made available publicly via this method</p>
     * <p>This method can be called by other components of the app to see whether a playlist is
     * being loaded,  expanded or saved by this service.</p>
     * @return the playlist status
     */
    /* package */ static PlaylistStatus readStatus(final ContextWrapper context) {

        // Try to read the stored playlist status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one in saveStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brirelin.athanbri.Audioplayer_1585592583_7bebbaba3a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            // A missing key leaves the status UNKNOWN.
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name. Renaming a constant breaks statuses that were already persisted.
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        // Example: a stored "EXPANDING" gives PlaylistStatus.EXPANDING, and no stored value gives
        // UNKNOWN.
        return status;

    }

    /**
     * Helper method to set the playlist status in shared preferences
     */
    private void setStatus(PlaylistStatus status) {

        // The field serves this instance (error broadcasts, onDestroy). The persisted copy serves
        // readStatus callers. Nothing here clears the persisted value, so a status from an earlier
        // run stays until it is overwritten.
        this.status = status;

        // Save the status
        saveStatus(STATUS, status);

    }

    /* package */ static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called. This class
        // replaces the whole object and never changes its fields.
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus of any instance, including
        // one that has already been destroyed.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Both states mean currentPlaylist may be about to be replaced.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
        // EXPANDING counts because an EXPAND with SAVE_AFTER_EXPANDING ends with a save.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; receivers that want the playlist call getCurrentPlaylist(),
        // which holds the playlist just saved.
        broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * The STATUS extra is taken from the status field. A null filename or playlistId is left out
     * of the Intent.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Example: a SAVE with no current playlist and the filename a.json sends STATUS
        // ERROR_SAVING and FILENAME a.json, and no PLAYLIST_ID.
        broadcastIntent.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);

    }

    /** Set when a cancel request has been received **/
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expander of the latest EXPAND and keeps it after that request finishes; onDestroy
     * and onStartCommand reach the expander only through this field.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Starts as UNKNOWN in each new instance, while the persisted copy keeps the last value
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** A broadcast manager object that can be used to broadcast playlist results **/
    private LocalBroadcastManager broadcaster;

    /**
     * Save the playlist status to SharedPrefs
     * @param key       the shared prefs key
     * @param value     the shared prefs value (An enum name)
     */
    private void saveStatus(final String key, final PlaylistStatus value) {

        // Same preferences file name as readStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.brirelin.athanbri.Audioplayer_1585592583_7bebbaba3a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name, which readStatus turns back into a constant with
                // valueOf.
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is on disk before the next step
                // runs.
                editor.commit();
            }

        }

    }

    /**
     * Creates the service.
     */
    public PlaylistManager() {
        // The name of the worker thread
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {

        // The broadcaster must exist before any onHandleIntent call sends a broadcast.
        super.onCreate();

        // Instantiate a broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Make sure that any play operations are cleaned up nicely; (but don't do this
        // while saving as the saving operation must run to completion)

        if (this.status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.IDLE
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            // Only a file that is IDLE or RUNNING is marked, and load() checks the mark between
            // chunks. The SAVING test leaves a save's file alone.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // The same rule applies to the expander: cancel() sets the flag that expand() checks
        // before each track.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.IDLE
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        // The cancellations above come first, while the worker may still be running.
        super.onDestroy();

    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call stopSelf().
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null Intent does nothing.
        if (intent != null) {

            // An action that matches none of the four constants falls through every branch and
            // sets no status.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is validated, so even a rejected request shows LOADING
                // briefly.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
                // One day by default
                long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_NAME_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null filename gives an error broadcast with no FILENAME extra; an empty one
                // sends FILENAME as the empty string.
                if (filename == null
                        || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;

                } else {

                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancellation found after loading wins over a result: the loaded broadcast
                    // is not sent.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        // This branch also wins after a successful load. loadPlaylist has then
                        // already set FRESH and told AudioService, but currentPlaylist is not
                        // replaced and no loaded broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;

                    }

                }

                if (playlist != null) {

                    // The playlist was created

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist variable
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
                        // playlist.id is null when the file had no id key, and the extra is then
                        // null.
                        broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, playlist.id);

                        // Sent after currentPlaylist is assigned, so receivers calling
                        // getCurrentPlaylist() see this playlist.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {

                    // The playlist was not created

                    Intent broadcastIntent = new Intent();
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. If the file reported FAILED, the
                    // STATUS extra is still LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
                    // filename is non-null and non-empty here, since the check above would have
                    // returned otherwise.
                    broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion works on currentPlaylist, so a load must have succeeded first.
                // Otherwise the result is ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    // Kept so the error broadcasts below can name the playlist without reading
                    // currentPlaylist again.
                    String playlistId = playlist.id;

                    // Get the resource Ids that are passed to the Intent
                    int filesResId = intent.getIntExtra(INTENT_EXTRA_NAME_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when its extra is absent. getStringArray(0)
                    // throws Resources.NotFoundException, so callers must supply all four.
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID, 0);

                    Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // A null filename passes the empty-string test below. savePlaylist then
                    // rejects it with ERROR_SAVING.
                    String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);

                    // Check whether the expanded resources should be saved after they have been
                    // expanded

                    boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING,
                                    false));

                    Playlist expandedPlaylist = null;

                    // cancelled is never cleared, so any CANCEL this instance has already received
                    // stops the expansion before any resources are read.
                    if (cancelled) {

                        // The service has been cancelled

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;

                    } else {

                        if (playlist != null) {

                            resources = getResources();
                            // resources is null only when getResources() returns null;
                            // expandedPlaylist then stays null and ERROR_EXPANDING follows.
                            if (resources != null) {

                                // New expander object for the current playlist
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);

                                // The expander is stored in a field before expand() runs, so
                                // onStartCommand and onDestroy can cancel it mid-run.
                                if (playlistExpander != null) {

                                    // Create a new playlist with expanded tracks
                                    files = resources.getStringArray(filesResId);
                                    // An unknown id throws Resources.NotFoundException, which this
                                    // method does not catch.
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy the playlist attributes
                                    playlistExpander.currentTrack = playlist.currentTrack;
                                    // Together with currentTrack, these playback settings pass
                                    // from the current playlist to the expander.
                                    playlistExpander.position = playlist.position;
                                    playlistExpander.shuffle = playlist.shuffle;
                                    playlistExpander.repeat = playlist.repeat;

                                    // Tracks come only from the arrays: the current playlist's
                                    // tracks are dropped, and only its id, title and four settings
                                    // carry over. Example: a 5-entry files array yields 5 tracks,
                                    // whatever the current playlist held.
                                    expandedPlaylist = playlistExpander.expand(files,
                                            titles, descriptions, trackTypes).build();

                                }

                            }

                        }

                    }

                    // A cancellation during expansion discards the result and skips the save.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;

                    }

                    if (expandedPlaylist != null) {

                        // EXPANDED is set before AudioService is told and before currentPlaylist
                        // changes.
                        setStatus(PlaylistStatus.EXPANDED);

                        // If the playlist has been successfully created (but not yet saved)
                        // order the current playlist to be replaced
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            currentPlaylist = expandedPlaylist;

                            // Only the playlist id is sent; FILENAME is left out even when a save
                            // follows.
                            broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            // currentPlaylist is replaced before this broadcast, so receivers see
                            // the expanded playlist.
                            broadcaster.sendBroadcast(broadcastIntent);

                        }

                        // The save runs after the expanded broadcast. It moves the status to SAVED
                        // or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {

                            // Save the playlist
                            savePlaylist(expandedPlaylist, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {

                    // With no current playlist, the error carries neither FILENAME nor
                    // PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or moves straight to ERROR_SAVING for a null
                // playlist or an empty filename.
                setStatus(PlaylistStatus.SAVING);

                // Get the specified filename
                String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);

                // A null currentPlaylist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Exit immediately; there's nothing to be done here

            }

        }

    }

    /**
     * Runs on the main thread as each Intent arrives, before it is queued. Cancel is handled here
     * because onHandleIntent would only see it after the current request finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Checked by onHandleIntent after loading and before expanding.
                cancelled = true;

                // Marks the load in progress, if there is one; load() sees the mark after its next
                // chunk.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                // cancel() sets the flag that expand() checks and sets the state to CANCELLED.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Leads to onDestroy. The cancel Intent still goes to super, and onHandleIntent
                // treats it as a no-op.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

}
