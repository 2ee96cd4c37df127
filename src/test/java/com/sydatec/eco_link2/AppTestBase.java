package com.sydatec.eco_link2;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.lib.communication.Api;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.server.ApiServer;
import com.sydatec.eco_link2.services.BluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job tests from the app's start: does the host's part (Bluetooth on, permissions granted, the
 * app's services run as Android would run them), launches MainActivity and helps tap through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioRange.Adapter.class, RadioRange.Device.class, RadioRange.Socket.class})
public abstract class AppTestBase {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The web API's stand-in, where the app's setting api_url points. */
    protected ApiServer server;
    /** The app's services by class name, created on their first start or binding. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** Every service start seen, in order. */
    protected final List<Intent> startedServices = new ArrayList<>();

    @Before
    public void startApp() {
        server = new ApiServer();
        Api.api_ecolink.setToken(null); // as in a new app process
        app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The counters and the totem of the stand-in are in radio range.
        RadioRange.install();
        // The screens bind BluetoothService: they get the binder of the one running instance.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service(BluetoothService.class, new Intent(app, BluetoothService.class)).onBind(new Intent(app, BluetoothService.class)));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The saved user's login at start is answered (by the server) before the test goes on.
        if (User.currentUser != null && User.currentUser.getPass() != null)
            waitUntil(() -> User.currentUser == null || Api.api_ecolink.getToken() != null);
    }

    @After
    public void stopApp() {
        try {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
            for (ServiceController<? extends Service> s : services.values()) s.destroy();
            idle();
        } finally {
            // Whatever failed above, the next test must find the server's port free.
            BluetoothService.BOUCHON = false;
            server.stop();
            // The next start is a new process: its own job manager and FileProvider roots
            ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
            ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        }
    }

    private Service service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> s = services.get(cls.getName());
        if (s == null) {
            s = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), s);
        }
        return s.get();
    }

    /** Runs the services started so far and what is due on the main looper. */
    @SuppressWarnings("unchecked")
    protected void idle() {
        Intent started;
        do {
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                startedServices.add(started);
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    service(cls, started).onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Lets time pass (main looper clock and real threads) until the condition holds, 10 s at most. */
    protected void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("Condition not met within 10 s; screen: " + screen() + ", on top: " + visibleFragment() + " " + texts(activity.getWindow().getDecorView()));
    }

    /** The screen on top in MainActivity's container (dialogs aside). */
    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** What is on top: the last added fragment that is shown, a dialog included. */
    protected Fragment visibleFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** A view of the screen on top, else of the activity. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        Fragment f = visibleFragment();
        View v = f == null || f.getView() == null ? null : f.getView().findViewById(id);
        return (T) (v != null ? v : activity.findViewById(id));
    }

    protected void click(int id) {
        View v = find(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    protected void clickItem(int listId, int position) {
        AdapterView<?> list = find(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected void pressBack() {
        activity.onBackPressed();
        idle();
    }

    /** The texts shown under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
