/*
 * Keeps an in-memory map of cached audio items for one named cache file and hands the heavy work
 * to other services: saving, loading, downloading and updating a non-current cache. Those services
 * answer with local broadcasts, and the nested receivers use them to update the current map, the
 * set of pending urls and the foreground download notification, then re-broadcast results as
 * AudioCache events. The static registry `caches` holds maps by file name, so a save or load
 * refers to a map only by that name. `savingName` and `loadingName` allow one save and one load of
 * a given name at a time. `activeDownloads` and `pendingUrls` decide when the foreground
 * notification is removed. Status changes stamp `lastChangeTime`, and completed saves stamp
 * `lastSaveTime`; comparing the two decides whether a save is needed.
 */
package com.brirelin.athanbri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, with the binder wrapping this instance, and as a started service
 * driven by action intents in onStartCommand.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    /**
     * Counts the downloads queued through enqueueDownload, each of which posted the foreground
     * notification. The receivers decrement it when a download ends, is cancelled or fails, and
     * clamp it at zero. Reaching zero triggers saveIfChanged and removes the notification.
     */
    private int             activeDownloads;
    /**
     * Stamped on every status change the map reports and on each accepted load. Compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long            lastChangeTime;
    /**
     * Set only when a SAVED result arrives, and then to saveStartTime rather than to the arrival
     * time.
     */
    private long            lastSaveTime;
    /**
     * When the save in flight was started. Its SAVED result covers only the changes made before.
     */
    private long            saveStartTime;
    /**
     * Urls whose download is in progress. Created lazily and set back to null whenever it becomes
     * empty, so null and empty both mean nothing is pending; isDownloading handles both.
     */
    private Set<String>     pendingUrls;
    /**
     * File name of the save in flight, or "" when none. startSave refuses a second save of the
     * same name until the saver receiver clears it.
     */
    private String          savingName;
    /**
     * File name of the load in flight, or "" when none. loadCache refuses a repeat request for the
     * same name, and the loader receiver clears the field when a matching result arrives.
     */
    private String          loadingName;
    /**
     * A file name to load once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that name directly.
     */
    private String          queuedLoadName       = "";

    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate,
     * and unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver    saverReceiver;
    private AudioCacheLoaderReceiver   loaderReceiver;
    private AudioCacheUpdaterReceiver  updaterReceiver;
    private FileDownloaderReceiver     downloaderReceiver;
    /**
     * Built once and reused, so the progress updates and each new download post through the same
     * builder under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager        notificationManager;

    /**
     * Static registry of maps keyed by cache file name. It outlives any one service instance and
     * is created on the first registration. As a ConcurrentHashMap it cannot hold null values,
     * which is why registerCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns the map's asynchronous delete results into DELETED broadcasts, or into ERROR
     * broadcasts that carry the localized "unable to delete" text naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key,
                                         final String path,
                                         final boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional extra listener that receives each status change after the broadcast has been sent.
     * When it is null, nothing is forwarded.
     */
    private StatusListener statusListener;
    /**
     * Attached to every map that becomes current. It stamps lastChangeTime first, so
     * hasUnsavedChanges turns true, then broadcasts STATUS_CHANGE, then forwards to
     * statusListener.
     */
    private StatusListener mapStatusListener
            = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Obtained in onCreate. Every broadcast sent or received here stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that currentMap belongs to, or "" until switchCache sets it. It is
     * the default name for the SAVE_CACHE and LOAD_CACHE actions. It is also written into each
     * download intent, so the receivers can tell whether a result belongs to the current cache.
     */
    String           currentName = "";

    /**
     * Built when the instance is constructed. onCreate replaces it only if it is null or the
     * shared empty map, and onDestroy sets it to null; every accessor below checks for null.
     */
    AudioCacheMap    currentMap  = new AudioCacheMap(
            defaultCacheSize(), mapListener);


    /**
     * The size argument that every new AudioCacheMap in this class is built with.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads and posts under the same notification id. Three queued
     * downloads therefore show one notification but leave a count of 3, which the receivers bring
     * back down to 0.
     */
    private void showForegroundNotification(Notification note) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Example: a save starts at t=100, the SAVED result sets lastSaveTime to 100, and a status
     * change stamps t=150. Since 150 > 100, the result stays true until another save starts after
     * t=150 and completes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An empty or null name is ignored. A null cache removes the entry. The registry is created on
     * first use.
     */
    public static void registerCache(final String  fileName,
                               final AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences a boolean true under "notfound_" plus
     * the file name; for "extra.cache" the key is "notfound_extra.cache". apply() writes
     * asynchronously. An empty or null name writes nothing.
     */
    private static void markNotFound(final Context context,
                                     final String  fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        final SharedPreferences prefs
                = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. The notification
     * is ongoing, shows no time and alerts only once, so repeated progress updates do not
     * re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics: adding a url that is already pending changes nothing. enqueueDownload and the
     * DOWNLOADING broadcast can both add the same url.
     */
    private void addPendingUrl(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * A save of a different name may start while one is running; it then overwrites savingName,
     * and only results for the new name are acted on. The saver intent carries only the file name,
     * so the map is registered under that name before the service starts. saveStartTime is taken
     * before the start, so changes made during the save stay unsaved. startForegroundService is
     * the start call services must use from the background on API 26 and later.
     */
    private void startSave(final String  fileName,
                           final AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0
         || cache == null || fileName.equals(savingName)) {
            return;
        }
        Intent saveIntent
                = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        saveIntent.putExtra("com.brirelin.athanbri.extra.FILENAME", fileName);
        savingName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(
                this, saveIntent);
    }

    /**
     * Saves the current map under the given name, which need not be currentName.
     */
    final void saveCache(final String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * Only one load is tracked at a time. Starting a different name replaces loadingName, so a
     * later result for the earlier name no longer matches. A LOADED result only changes the
     * current map if its name still equals currentName when it arrives.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0
             || fileName.equals(loadingName)) {
            return;
        }
        Intent loadIntent
                = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.brirelin.athanbri.extra.FILENAME", fileName);
        loadingName = fileName;
        startService(loadIntent);
        if (fileName.equals(queuedLoadName)) {
            queuedLoadName = "";
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0
                || caches == null) {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * With no registered map: a fresh empty map becomes current under the name and a load is
     * started. When LOADED comes back, this runs again with merge true; if the loader registered
     * another map under the name, the empty one is merged into it. If the registered map is
     * already current, no merge happens. With a registered map: it takes this service's listeners
     * and, when merge is set and it differs from the current map, absorbs the current map's items
     * before replacing it.
     */
    final void switchCache(final String  fileName,
                           final boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // no cache registered under this name yet: start empty and load it
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusListener = mapStatusListener;
            registerCache(fileName, currentMap);
            loadCache(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentName = fileName;
    }

    /**
     * This and the accessors below delegate to currentMap. When it is null, as after onDestroy,
     * they return a neutral value (the default item, false or "") or do nothing.
     */
    public final CacheItem getItem(final String url) {
        if (currentMap != null) {
            return currentMap.getItem(url);
        } else {
            return CacheItem.defaultItem();
        }
    }

    public final boolean hasItem(final String url) {
        if (currentMap != null) {
            return currentMap.hasItem(url);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String url) {
        if (currentMap != null) {
            return currentMap.isCached(url);
        } else {
            return false;
        }
    }

    public final String getItemPath(final String url) {
        if (currentMap != null) {
            return currentMap.getPath(url);
        } else {
            return "";
        }
    }

    public final String getItemFileName(final String url) {
        if (currentMap != null) {
            return currentMap.getFileName(url);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        } else {
            return "";
        }
    }

    public final void setItemComplete(final String url, boolean value) {
        if (currentMap != null) {
            currentMap.setComplete(url, value);
        }
    }

    public final void setItemStatusAt(final String url,
                                      final int pos,
                                      final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatusAt(url, pos, status);
        }
    }

    public final void setItemStatus(final String url,
                                    final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    public final void setItemPriority(final String url,
                                      final int pos) {
        if (currentMap != null) {
            currentMap.setPriority(url, pos);
        }
    }

    /**
     * When currentName is still "", startSave ignores the request, so nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentName, currentMap);
        }
    }

    /**
     * Returns true whenever the url is cached, even when the path is empty and nothing is done, or
     * when deletion is still running. The real outcome arrives as a DELETED or ERROR broadcast.
     * Returns false for an empty url, a null map, unavailable storage or an uncached url.
     */
    public final boolean deleteItem(final String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            if (StorageUtil.isAvailable()) {
                if (currentMap.isCached(url)) {
                    final String path = currentMap.getPath(url);
                    // Kept in a local so the callback updates the map that owned the file, even if
                    // currentMap is switched or nulled before the task finishes.
                    final AudioCacheMap map = currentMap;

                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task
                                    = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        public final void onFinished(final boolean result) {
                                            if (result) {
                                                map.setComplete(url, false);
                                                map.setStatus(url, CacheItem.Status.READY);
                                                broadcastDeleted(url, path);
                                            } else {
                                                broadcastErrorMessage(url, getString(
                                                        R.string.unable_to_delete_file,
                                                        path));
                                            }
                                        }
                                    });
                            task.execute(path);

                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            currentMap.setComplete(url, false);
                            currentMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true if the url is already downloading, is already cached with its file present, or
     * has been queued now. It returns false for an empty url, a missing map or unavailable
     * storage. The foreground notification is raised, and activeDownloads incremented, only for a
     * download that is queued.
     */
    public final boolean enqueueDownload(final String url,
                                         final boolean overwrite,
                                         final boolean autoplay,
                                         final PendingIntent autoplayIntent) {
        // Checked before the null and empty tests; isDownloading returns false for null, so a null
        // url goes on to those tests and returns false.
        if (isDownloading(url)) {
            // already downloading
            return true;
        }
        if (currentMap != null && url != null && url.length() > 0) {
            // With overwrite set, the cached copy is ignored and downloaded again.
            if (!overwrite && currentMap.isCached(url)) {
                final String path = currentMap.getPath(url);
                final File file = new File(path);
                if (!file.exists()) {
                    // file pointed to in the cache doesn't exist, must download
                } else {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // With storage unavailable, false is returned and the item's status is left unchanged.
            if (StorageUtil.isAvailable()) {
                final NotificationCompat.Builder notificationBuilder
                        = getNotificationBuilder();

                // will be replaced when we know the actual filename
                notificationBuilder.setContentText("");

                // Posted before queuing, so this service is in the foreground for the duration of
                // the download.
                showForegroundNotification(notificationBuilder.build());

                currentMap.setStatus(url, CacheItem.Status.QUEUED);

                // mkdirs returns false when the directory already exists; that result is not
                // checked here.
                new File(currentMap.getDirectory()).mkdirs();
                // The map records a temp path for the url, while the downloader is given the map's
                // final path in TO_PATH.
                final String path = currentMap.getTempPath(url);
                currentMap.setTempPath(url, path);

                Intent downloadIntent
                        = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brirelin.athanbri.extra.FROM_URI", url);
                downloadIntent.putExtra("com.brirelin.athanbri.extra.TO_PATH", currentMap.getPath(url));
                downloadIntent.putExtra("com.brirelin.athanbri.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra("com.brirelin.athanbri.extra.AUTOPLAY",
                        autoplay);
                // Tags the download with the current cache name. If the cache is switched before
                // the result arrives, FileDownloaderReceiver sees the mismatch and hands the
                // result to AudioCacheUpdater.
                downloadIntent.putExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME",
                        currentName);
                downloadIntent.putExtra("com.brirelin.athanbri.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brirelin.athanbri.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                downloadIntent.putExtra("com.brirelin.athanbri.extra.OVERWRITE", overwrite);
                // The only MIME type listed as unacceptable is text/html.
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brirelin.athanbri.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                startService(downloadIntent);
                // Added after the service start. From here on, isDownloading returns true, and a
                // repeat request for the url returns true without queuing it again.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Each bind gets a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // allow using rebind on the intent
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. An unknown action also falls
     * through to START_NOT_STICKY, so the system does not recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.brirelin.athanbri.AudioCache.action.START")) {

        } else if (action.equals("com.brirelin.athanbri.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

            // An empty FILENAME falls back to currentName. If both are empty, saveCache ignores
            // the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    fileName = currentName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when something changed after the last
            // completed save started.
            if (!intent.getBooleanExtra("com.brirelin.athanbri.extra.ONLY_IF_CHANGED", false)
                || hasUnsavedChanges()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.brirelin.athanbri.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    fileName = currentName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.brirelin.athanbri.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.brirelin.athanbri.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be absent; it is then passed on as null and not added
            // to the downloader intent.
            String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brirelin.athanbri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brirelin.athanbri.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent
                    = intent.getParcelableExtra("com.brirelin.athanbri.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brirelin.athanbri.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");

            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * On API 26 and later, creates the low-importance "audio_cache" channel: hidden on the lock
     * screen, with no badge, no lights and no vibration. The notification builder needs this
     * channel id.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A new map replaces the shared AudioCacheMap.emptyMap, so this service's status listener
        // is never attached to that shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.emptyMap) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brirelin.athanbri.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brirelin.athanbri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brirelin.athanbri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver resets savingName, so the first save of any name can
        // start. The loader receiver does the same with loadingName below.
        if (saverReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brirelin.athanbri.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.brirelin.athanbri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brirelin.athanbri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brirelin.athanbri.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.brirelin.athanbri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brirelin.athanbri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brirelin.athanbri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brirelin.athanbri.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.brirelin.athanbri.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brirelin.athanbri.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so no results are handled during teardown.
     * saveIfChanged then starts a save of the current map if needed. savingName has just been
     * reset, so that save is not refused, but its result is not handled by this instance. The map
     * stays reachable through the static registry after its listeners are detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // broadcast tables //

    final void broadcastError() {
        // Generic ERROR with an empty FILE and no message. The load, save and download failure
        // paths use it when no message text is available.
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FILE", "");

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * ERROR carrying the message text, with the url in FILE.
     */
    final void broadcastErrorMessage(final String url, final String message) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brirelin.athanbri.extra.FILE", url);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Sent when a download request finds the url already cached and its file present.
     */
    private void broadcastAlreadyInCache(final String url, final String path) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FROM_URI", url);
        intent.putExtra("com.brirelin.athanbri.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * The status travels as its enum name, which Status.valueOf turns back into the constant.
     */
    final void broadcastStatusChange(final String url, final CacheItem.Status status) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.STATUS", status.name());
        intent.putExtra("com.brirelin.athanbri.extra.FILE", url);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Sent by the delete callbacks once a file has been removed.
     */
    final void broadcastDeleted(final String url, final String path) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FROM_URI", url);
        intent.putExtra("com.brirelin.athanbri.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Sent when a load or save of the named file is cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Relays a finished download with its source url and local path.
     */
    final void broadcastDownloaded(final String url, final String path) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FROM_URI", url);
        intent.putExtra("com.brirelin.athanbri.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Sent after a load is accepted or a merge succeeds, naming the file that was loaded.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent
                = new Intent();
        intent.setAction("com.brirelin.athanbri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirelin.athanbri.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Handles results from AudioCacheUpdater, to which FileDownloaderReceiver hands downloads
     * tagged with a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.brirelin.athanbri.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.brirelin.athanbri.extra.PATH");

                // Runs the autoplay PendingIntent if one was requested. A cancelled PendingIntent
                // is ignored.
                if (intent.getBooleanExtra("com.brirelin.athanbri.extra.AUTOPLAY",
                        false)) {
                    PendingIntent autoplayIntent
                            = intent.getParcelableExtra("com.brirelin.athanbri.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }

                    }
                }


                // DOWNLOADED is broadcast either way. The pending set and counter are touched only
                // when the url is still pending here.
                if (isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    // Example: with two active downloads, the first finish leaves 1 and the
                    // notification stays. The second leaves 0, which saves any changes and removes
                    // the notification. The clamp keeps extra finishes from pushing the count
                    // below zero.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, path);
                }

            } else if ("com.brirelin.athanbri.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.brirelin.athanbri.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Null-safe membership test on pendingUrls, whose null state means nothing is pending.
     */
    final boolean isDownloading(final String url) {
        return pendingUrls != null
                && url != null && pendingUrls.contains(url);
    }

    /**
     * Handles FileDownloader results. A result counts as active when its AUDIO_CACHE_FILENAME
     * equals the current name. An inactive result is still applied to the current map when that
     * map already holds the url, for example after a merge.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME");
            boolean isActive = intentName != null
                            && intentName.equals(currentName);

            if ("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!isActive && !currentMap.hasItem(url)) {
                    return;
                }
                String path = intent.getStringExtra("com.brirelin.athanbri.extra.TO_PATH");

                // The url is added to the pending set even for downloads this service did not
                // queue. activeDownloads is not raised here; only enqueueDownload raises it.
                currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                addPendingUrl(url);

                Intent downloadingIntent
                        = new Intent();
                downloadingIntent.setAction("com.brirelin.athanbri.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.brirelin.athanbri.extra.FROM_URI", url);
                downloadingIntent.putExtra("com.brirelin.athanbri.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(
                        downloadingIntent);
            }
            if ("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // The DOWNLOADED handling has two independent parts: this update of the current
                // map, and, when the result is inactive, a hand-off to the updater. A download
                // tagged "a" while "b" is current and holds the url does both.
                if (isActive || currentMap.hasItem(url)) {
                    String path = intent.getStringExtra("com.brirelin.athanbri.extra.TO_PATH");

                    currentMap.setComplete(url, true);
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.brirelin.athanbri.extra.AUTOPLAY",
                            false)) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra("com.brirelin.athanbri.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Computed before the url is removed, since removal would make isDownloading
                    // false.
                    boolean needsUpdate = isActive || isDownloading(url);

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (needsUpdate) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The hand-off needs a cache name, a url and a path. It copies all the
                // downloader's extras, including any autoplay intent, and adds the cache name, KEY
                // and PATH that AudioCacheUpdaterReceiver reads back.
                if (!isActive) {
                    String path = intent.getStringExtra("com.brirelin.athanbri.extra.TO_PATH");

                    if (intentName != null
                     && !intentName.isEmpty()
                     && url != null && !url.isEmpty()
                     && path != null && !path.isEmpty()) {
                        // Downloaded for a cache other than the current one: hand it to AudioCacheUpdater.
                        Intent updateIntent
                                = new Intent("com.brirelin.athanbri.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME",
                                intentName);
                        updateIntent.putExtra("com.brirelin.athanbri.extra.KEY", url);
                        updateIntent.putExtra("com.brirelin.athanbri.extra.PATH", path);

                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                    }
                }
                // Returning here ends handling of a DOWNLOADED broadcast before the remaining
                // action checks.
                return;
            }
            // Progress only updates the notification; the item's status and the counters are left
            // unchanged.
            if ("com.brirelin.athanbri.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!isActive && !currentMap.hasItem(url)) {
                    return;
                }

                long progress = intent.getLongExtra("com.brirelin.athanbri.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.brirelin.athanbri.extra.TOTAL_BYTES", 0L);
                String remoteName = intent.getStringExtra("com.brirelin.athanbri.extra.TO_PATH");

                // Keeps only the last path segment, trying "/" and then "\\". For example,
                // "/data/files/song.mp3" gives "song.mp3". A name with neither separator is used
                // whole, and a null name becomes "".
                if (remoteName != null) {
                    int sep = remoteName.lastIndexOf("/"); // PathSeparator
                    if (sep < 0) {
                        // windows
                        sep = remoteName.lastIndexOf("\\");
                    }
                    if (sep >= 0) {
                        remoteName = remoteName.substring(sep + 1);
                    }

                } else {
                    remoteName = "";
                }
                // The byte counts are cast to int for setProgress. Posting under the foreground
                // notification id updates that notification in place.
                NotificationCompat.Builder notificationBuilder
                        = getNotificationBuilder();
                notificationBuilder
                        .setContentText(remoteName)
                        .setProgress((int)total, (int)progress, false);
                final Notification note = notificationBuilder.build();

                notificationManager
                        .notify(R.id.audio_download_notification,
                                note);
            }
            // Sets the item's status to CANCELLED, then runs the same pending-url and counter
            // bookkeeping as a finished download, when the result is active or the url is pending.
            if ("com.brirelin.athanbri.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!isActive && !currentMap.hasItem(url)) {
                    return;
                }

                currentMap.setStatus(url, CacheItem.Status.CANCELLED);

                if (isActive || isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brirelin.athanbri.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String url = intent.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!isActive && !currentMap.hasItem(url)) {
                    return;
                }

                // Sets ERROR whenever the broadcast passes the checks above, before the error text
                // is relayed.
                currentMap.setStatus(url, CacheItem.Status.ERROR);

                // The text from ERROR_MESSAGE is sent on with the url in the FILE extra. When it is
                // empty, a generic error with an empty FILE is sent instead.
                final String message
                        = intent.getStringExtra("com.brirelin.athanbri.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent
                            = new Intent();
                    errorIntent.setAction("com.brirelin.athanbri.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.brirelin.athanbri.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.brirelin.athanbri.extra.FILE", url);

                    broadcastManager.sendBroadcast(
                            errorIntent);
                } else {
                    broadcastError();
                }
                // Same bookkeeping as for a cancelled download.
                if (isActive || isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED result is accepted only for the current
     * name. A LOADED result with MERGE_AND_DELETE merges another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.brirelin.athanbri.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                if (intentName == null || intentName.length() <= 0) {
                    return;
                }
                // The loaded map registered under the other name takes the current map's items and
                // replaces it under the current name. The other file in the app's files directory
                // is then deleted asynchronously, with the result ignored, marked as not found and
                // removed from the registry. loadingName is not changed on this path.
                if (intent.getBooleanExtra("com.brirelin.athanbri.extra.MERGE_AND_DELETE",
                        false)) {
                    final boolean success;

                    // The null and empty tests repeat the earlier return. Loading the current name
                    // with MERGE_AND_DELETE set is refused here.
                    if (intentName == null || intentName.length() <= 0
                            || intentName.equals(currentName)) {
                        success = false;
                    } else {
                        AudioCacheMap newMap = getCache(intentName);
                        if (newMap != null) {
                            if (newMap != null) {
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = mapStatusListener;

                                if (newMap != currentMap && currentMap != null) {
                                    newMap.mergeFrom(currentMap);
                                }
                                currentMap = newMap;
                                registerCache(currentName, currentMap);
                            }
                            File file = getFileStreamPath(intentName);
                            final String path = file.getAbsolutePath();

                            // the merged cache file is no longer needed
                            if (file.exists()) {
                                FileDeleteTask task
                                        = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            public final void onFinished(final boolean result) {
                                            }
                                        });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, intentName);
                            if (intentName != null && intentName.length() > 0 && caches != null) {
                                caches.remove(intentName);
                            }
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                    if (success) {
                        // The stamp makes the merged map count as unsaved, so a later
                        // saveIfChanged or ONLY_IF_CHANGED save writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(intentName);
                    }
                } else if (intentName.equals(currentName)) {
                    // switchCache merges the map that was current into the map now registered
                    // under this name. The loaded data and any changes made while loading both
                    // survive.
                    switchCache(intentName, true);
                    if (intentName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(intentName);
                    loadingName = "";
                } else if (intentName.equals(loadingName)) {
                    loadingName = "";
                }
            } else if ("com.brirelin.athanbri.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                if (intentName != null && intentName.equals(loadingName)) {
                    broadcastCancelled(intentName);
                    loadingName = "";
                }
            } else if ("com.brirelin.athanbri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                // When merging, a missing file is only recorded as not found; no error is
                // broadcast.
                if (intent.getBooleanExtra(
                        "com.brirelin.athanbri.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, intentName);

                } else if (intentName != null && intentName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.brirelin.athanbri.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                // Errors while merging are ignored, and loadingName is left unchanged.
                if (intent.getBooleanExtra(
                        "com.brirelin.athanbri.extra.MERGE_AND_DELETE", false)) {
                } else if (intentName != null && intentName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results whose name differs from savingName are ignored.
     * After any matching outcome, savingName is cleared and a queued load, if any, is started.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.brirelin.athanbri.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                if (intentName != null && intentName.equals(savingName)) {
                    // Marks the changes made before the save started as saved; a status change
                    // made while it ran keeps hasUnsavedChanges true.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.brirelin.athanbri.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.brirelin.athanbri.extra.FILENAME", intentName)
                    );
                    // Clearing the name lets a later startSave of the same file go ahead.
                    savingName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.brirelin.athanbri.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                if (intentName != null && intentName.equals(savingName)) {
                    broadcastCancelled(intentName);
                    savingName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.brirelin.athanbri.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String intentName = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");

                if (intentName != null && intentName.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }
} // AudioCacheService class
