/*
 * Drives the app's services from a text script inside a Robolectric test. The constructor gives
 * each instance a fresh LocalBroadcastManager with one recording receiver. run reads the script,
 * and command turns each line into a file copy or a service start. A service start only queues an
 * intent; settle takes the intents out, keeps one controller per class in running, and loops until
 * no start, main-looper task, IntentService stop or AsyncTask is left. That way every broadcast
 * from one command is recorded before the next line runs.
 */
package com.brirelin.athanbri;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does Android's part for the app, with Robolectric standing in for Android: mounts external
 * storage, starts each service the app starts (startService, startForegroundService) on a real
 * instance until none is left, lets background work end (IntentService workers, AsyncTask, the
 * main looper) and records every local broadcast the app sends.
 * <p>Start: {@code mvn -q test -Dtest=AppRunner -Dcommands=FILE}, one command a line:
 * {@code push <local file> <name>} (as adb push into the app's files folder) and
 * {@code startservice <ServiceClass> <action> [--es KEY VALUE] [--ez KEY true|false]
 * [--ei KEY N] [--el KEY N]} (as am startservice). Each broadcast is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Every sender is combined with every event, for example AudioCache and PROGRESS give
     * "com.brirelin.athanbri.AudioCache.broadcast.PROGRESS"; 5 senders times 15 events make 75
     * actions, plus 15 under the PlaylistManager prefix.
     */
    private static final String[] SENDERS = {"AudioCache", "FileDownloader", "AudioCacheSaver",
            "AudioCacheLoader", "AudioCacheUpdater"};
    private static final String[] EVENTS = {"DOWNLOADING", "PROGRESS", "DOWNLOADED",
            "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "CANCELLED", "ERROR", "SAVED",
            "LOADED", "FILE_NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    /** Every local broadcast the app sent, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so a second start of the same class reaches the same
     * instance until settle destroys it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A single thread runs tasks in submission order, so waiting on an empty task proves that
     * every earlier AsyncTask has finished.
     */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    /**
     * Stays false unless run is used, so tests that call command directly record broadcasts
     * without printing them.
     */
    private boolean print;
    /**
     * Shared by all services and pre-incremented, so start ids begin at 1 and never repeat within
     * one runner.
     */
    private int startId;

    public AppRunner() throws ReflectiveOperationException {
        // Each test is a new process of the app, so its LocalBroadcastManager is new too
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Makes StorageUtil.isAvailable report true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on asyncTasks instead of Robolectric's own executor, which lets
        // settle wait for it.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        IntentFilter filter = new IntentFilter();
        // An intent with no category still matches this filter; one that carries DEFAULT matches
        // as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : EVENTS) {
            for (String sender : SENDERS) {
                filter.addAction("com.brirelin.athanbri." + sender + ".broadcast." + event);
            }
            // These are the playlist actions, one per event, with no sender part.
            filter.addAction(PlaylistManager.getPackagePrefix()
                    + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every intent is recorded whether or not it is printed.
                broadcasts.add(intent);
                if (print) {
                    StringBuilder line = new StringBuilder(intent.getAction());
                    if (intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) {
                            // Only the part of the key after its last dot is printed: "a.b.URL"
                            // prints as URL, and a key with no dot prints whole, because
                            // lastIndexOf gives -1.
                            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1))
                                    .append('=').append(intent.getExtras().get(key));
                        }
                    }
                    System.out.println(line);
                }
            }
        }, filter);
    }

    /** Runs the command file named by -Dcommands. */
    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        // Fails the test at once when no script file is given.
        assertNotNull("give the command file: -Dcommands=FILE", commands);
        print = true;
        for (String line : Files.readAllLines(Paths.get(commands))) {
            // Blank lines and lines starting with # are skipped; a # later in a line is not
            // treated specially.
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                // Words are split on runs of whitespace, so a value can never contain a space.
                command(line.trim().split("\\s+"));
            }
        }
    }

    /** One command, split into words, as the command file gives it. */
    void command(final String... words) throws Exception {
        if (words[0].equals("push")) {
            // getFileStreamPath points into the app's private files folder, and an existing file
            // of that name is overwritten.
            Files.copy(Paths.get(words[1]), app.getFileStreamPath(words[2]).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        if (!words[0].equals("startservice")) {
            throw new IllegalArgumentException("unknown command " + words[0]);
        }
        // A bare class name such as AudioCache gets the app's package name and a dot in front; a
        // name containing a dot is used as given.
        String name = words[1].contains(".") ? words[1] : app.getPackageName() + "." + words[1];
        // Class.forName throws for an unknown class before any service is touched.
        Intent intent = new Intent(words[2]).setClass(app, Class.forName(name));
        // Options are read in groups of three words; with 7 words, i=3 is read and i=6 stops
        // because 8 is not below 7, so a trailing incomplete group is ignored.
        for (int i = 3; i + 2 < words.length; i += 3) {
            String key = words[i + 1];
            String value = words[i + 2];
            switch (words[i]) {
                case "--es": intent.putExtra(key, value); break;
                // Any value other than "true", ignoring case, becomes false.
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                // A non-numeric value throws NumberFormatException, here and for --el.
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                default: throw new IllegalArgumentException("unknown option " + words[i]);
            }
        }
        // Under Robolectric this only queues the intent; settle is what actually creates and
        // starts the service.
        app.startService(intent);
        settle();
    }

    /** Binds to the app's service of that class, starting it when it is not running. */
    IBinder bind(final Class<? extends Service> cls) {
        // The intent given to controller is used only if the service must be created. onBind is
        // then called directly, so no ServiceConnection exists and settle never destroys a service
        // that is not an IntentService.
        return controller(cls, new Intent(app, cls)).get().onBind(new Intent(app, cls));
    }

    /**
     * Starts every service the app has asked for, until none is left and all background work
     * has ended; an IntentService that stopped itself with its queue empty is destroyed.
     */
    void settle() throws Exception {
        boolean busy = true;
        // Passes repeat until one does nothing, because each step can cause work for the others,
        // such as a service that starts another or an AsyncTask that posts to the main thread.
        while (busy) {
            busy = false;
            // Runs main-thread work such as pending local broadcast deliveries before more
            // services start.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Queued starts are taken in the order the app made them.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // A new controller runs onCreate first, then onStartCommand with flags 0 and the
                // next start id.
                controller(Class.forName(next.getComponent().getClassName()), next)
                        .withIntent(next).startCommand(0, ++startId);
                busy = true;
            }
            Iterator<ServiceController<? extends Service>> it = running.values().iterator();
            while (it.hasNext()) {
                ServiceController<? extends Service> controller = it.next();
                // Only IntentServices are ever destroyed here; other services stay in running
                // until the runner ends.
                if (controller.get() instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    // Idling the worker looper of the IntentService runs every intent queued for
                    // it.
                    shadowOf((Looper) looper.get(controller.get())).idle();
                    // Having stopped itself means the IntentService has handled its last start, so
                    // it is destroyed as Android would destroy it.
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        controller.destroy();
                        // Removing the controller makes the next start of this class create a
                        // fresh instance.
                        it.remove();
                        busy = true;
                    }
                }
            }
            // Blocks until every AsyncTask submitted before this point has finished.
            asyncTasks.submit(() -> { }).get();
            // Finished AsyncTasks post results back to the main looper, and pending work there
            // forces another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(final Class<?> cls,
                                                            final Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create runs onCreate before the controller is stored, so later lookups of this class
            // never create the service twice.
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }
}
