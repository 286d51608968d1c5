package com.welvaren.lagurepvblikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part that Robolectric leaves undone: it starts the launcher activity as a
 * tap on the app's icon does, runs the services that the app starts and binds, and stands in for
 * the device's media player and mounted storage. The start (AppStart) and the tests use it.
 */
public final class SystemHost {

    /** What the device's media player reports as every track's length. */
    public static final int TRACK_LENGTH_MS = 180_000;

    /** The action of the host's own binds; Robolectric records them as starts, the system does not. */
    private static final String HOST_BIND = "SystemHost.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private final List<ServiceConnection> connections = new ArrayList<>();
    private int startId;

    public SystemHost() {
        // bindService creates, binds and connects the real service, one instance a component.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH_MS, 0));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        forgetEarlierProcess();
    }

    /**
     * Each test runs in a new application, as a new process would: the Support Library's
     * LocalBroadcastManager, a static singleton, still holds the receivers of an earlier
     * application's screens, so it is dropped.
     */
    private void forgetEarlierProcess() {
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            final Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            final Object manager = instance.get(null);
            if ((manager != null) && (context.get(manager) != app)) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher activity, then lets the app settle.
     */
    public ActivityController<? extends Activity> launch() {
        final ActivityController<? extends Activity> controller = open();
        settle();
        return controller;
    }

    /**
     * Starts the activity that the manifest lists for MAIN/LAUNCHER; the services it starts have
     * not run yet.
     */
    public ActivityController<? extends Activity> open() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            intent.setComponent(new ComponentName(app, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service, created as the system creates it on first use. A service
     * that is not an IntentService is held bound by the host, so that it lives on, as a started
     * service does, when its clients unbind; started intents reach that same instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(final Class<T> cls) {
        if (IntentService.class.isAssignableFrom(cls)) {
            return (T) intentService(cls).get();
        }
        Service service = bound.get(cls);
        if (service == null) {
            final Service[] connected = new Service[1];
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    connected[0] = (Service) ((AudioServiceBinder<?>) binder).serviceReference.get();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                }
            };
            connections.add(connection);
            app.bindService(new Intent(HOST_BIND, null, app, cls), connection, Context.BIND_AUTO_CREATE);
            idleMain();
            service = connected[0];
            bound.put(cls, service);
        }
        return (T) service;
    }

    private ServiceController<? extends Service> intentService(final Class<?> cls) {
        @SuppressWarnings("unchecked")
        final Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
        return services.computeIfAbsent(cls, c -> Robolectric.buildService(serviceClass).create());
    }

    /**
     * Runs every started service intent until none is left (see step).
     */
    public void settle() {
        idleMain();
        while (step()) {
            idleMain();
        }
    }

    /**
     * Runs the next started service intent, false when there is none: one instance a class, an
     * IntentService's worker run to its end, a service that stopped itself destroyed. Local
     * broadcasts and posted work on the main thread run after it.
     */
    @SuppressWarnings("unchecked")
    public boolean step() {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        final Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (HOST_BIND.equals(intent.getAction())) {
            return true;
        }
        if (!IntentService.class.isAssignableFrom(cls)) {
            // A bind is recorded here too; the service's START action does nothing.
            get((Class<? extends Service>) cls).onStartCommand(intent, 0, ++startId);
        } else {
            final ServiceController<? extends Service> controller = intentService(cls);
            controller.withIntent(intent).startCommand(0, ++startId);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("IntentService[" + cls.getSimpleName() + "]")) {
                    shadowOf(looper).idle();
                }
            }
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
            }
        }
        idleMain();
        return true;
    }

    /**
     * The app's process ends once its started work is done: the host lets go of the services it
     * held, and with no client left the system destroys them. Started again, the app gets new ones.
     */
    public void end() {
        settle();
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        connections.clear();
        bound.clear();
        settle();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Runs the main thread's due work, and moves its clock on by the given time. */
    public void advance(final Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row the list shows. */
    public static List<String> rows(final Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    /** The row at position, laid out as the screen shows it. */
    public static View row(final Activity activity, final int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(position);
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu that a long press on the row at position opens. */
    public static ContextMenu contextMenu(final Activity activity, final int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The item of the given group in a context menu, null when the menu does not offer it. */
    public static MenuItem item(final Menu menu, final int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The options menu of the screen's action bar. */
    public static Menu optionsMenu(final Activity activity) {
        idleMain();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    public static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(final Activity activity, final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The system's managed dialogs (showDialog, dismissDialog, removeDialog, kept across a
     * configuration change), which Robolectric's own activity shadow replaces with a plain map
     * that neither dismisses a removed dialog nor saves one. Use with
     * {@code @Config(shadows = SystemHost.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(final int id) {
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(final int id, final Bundle args) {
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(final int id) {
            Reflector.reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(final int id) {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}
