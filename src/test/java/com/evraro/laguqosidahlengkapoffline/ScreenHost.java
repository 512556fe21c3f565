package com.evraro.laguqosidahlengkapoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * Plays the Android system and the device for a screen under Robolectric, which does neither for services. As the
 * system it starts the screen from its manifest LAUNCHER entry, creates each service the app starts or binds once,
 * delivers every intent the app starts to its service, answers the bind of the player (AudioService, the one service
 * the screens bind) with its binder, and runs the app until it is quiet. As the device it decodes every track as one
 * second of audio, reads the tags ARTIST, ALBUM and YEAR from every asset, grants the app's permissions, lets it
 * write settings and has external storage mounted.
 */
public class ScreenHost<A extends Activity> {

    static final String ARTIST = "Tone maker", ALBUM = "Placeholder sounds", YEAR = "2024";

    public final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screen;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    public ActivityController<A> controller;
    public A activity;

    public ScreenHost(Class<A> screen) throws Exception {
        this.screen = screen;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A descriptor is known by the file it reads and where it starts, as the device's decoder knows it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        for (String asset : app.getAssets().list("")) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
            } catch (IOException e) {
                // A folder, not a file.
            }
        }
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        allowWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    /** The class names of the manifest's LAUNCHER activities. */
    static List<String> launchers(Context context) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcherIntent(context), 0))
            names.add(info.activityInfo.name);
        return names;
    }

    private static Intent launcherIntent(Context context) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    }

    /** A screen's receiver: each broadcast of prefix + one of the names, in the default category, goes to heard. */
    static void listen(Consumer<Intent> heard, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.accept(intent);
            }
        }, filter);
    }

    /** The user's settings switch: whether the app may write system settings. */
    public void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts the screen as the launcher does, from its LAUNCHER entry, and lets it settle. */
    public A start() {
        if (!launchers(app).contains(screen.getName()))
            throw new AssertionError(screen.getName() + " is no LAUNCHER activity of the manifest");
        controller = Robolectric.buildActivity(screen, launcherIntent(app).setClassName(app, screen.getName())).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** The user leaves the screen for good. */
    public void finish() {
        controller.pause().stop().destroy();
        settle();
    }

    /** A configuration change: the screen is made again from its saved state, and shows again the dialogs it showed. */
    public A recreate() {
        List<Integer> showing = new ArrayList<>();
        ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(activity), "dialogForId").forEach((id, dialog) -> {
            if (dialog.isShowing())
                showing.add(id);
        });
        activity = controller.recreate().get();
        for (int id : showing)
            activity.showDialog(id);
        settle();
        return activity;
    }

    /** The one instance of a service, made when first needed. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Runs the app until it is quiet: each started intent reaches its service (an IntentService's worker handles it),
     * background tasks end and the main looper has run all that is due. Robolectric lists a bind's intent among the
     * started ones too; the player ignores its START.
     */
    public void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            long done = tasks.getCompletedTaskCount();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                Service service = service(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService)
                    shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
            }
            while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
                Thread.yield();
            busy |= tasks.getCompletedTaskCount() != done;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
