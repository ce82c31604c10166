package com.galnotor.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galnotor.pasajero.activities.LoginActivity;
import com.galnotor.pasajero.config.Config;
import com.galnotor.pasajero.utils.Utils;

import dispatch.DispatchServer;

import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs each test against the dispatch stand-in on loopback. The test acts as the phone: it grants the
 * permissions a user would and binds paho's MqttService, which Robolectric does not bind by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected DispatchServer dispatch;
    protected Application app;
    private ServiceController<MqttService> service;

    @Before
    public void startPhone() throws Exception {
        dispatch = new DispatchServer();
        dispatch.start(1883);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.buildService(MqttService.class).create().startCommand(0, 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.get().onBind(new Intent(app, MqttService.class)));
    }

    @After
    public void stopPhone() {
        service.destroy();
        dispatch.stop();
    }

    /** Lets the main looper run until the condition holds (15 s at most). */
    protected static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, idleUntil(condition));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged across a view, from fromX to toX. */
    protected static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Connects the app, from a screen that sends nothing when it opens. */
    protected void connect() throws InterruptedException {
        Robolectric.buildActivity(LoginActivity.class).setup();
        awaitConnected();
    }

    /** Waits until the app listens for the stand-in's answers. */
    protected void awaitConnected() throws InterruptedException {
        await("the MQTT subscription", () -> dispatch.isSubscribed(Utils.getIMEI(app)));
    }

    /** A verified user in the stand-in, logged in on the phone. */
    protected DispatchServer.User loggedIn(String email) {
        DispatchServer.User u = new DispatchServer.User();
        u.id = "1";
        u.email = email;
        u.password = "secret1";
        u.phone = "091234567";
        u.verified = true;
        dispatch.users.put(email, u);
        Config.writeConfigBoolean(app, Config.keyLoggedIn, true);
        Config.writeConfigString(app, Config.keyUser, email);
        Config.writeConfigString(app, Config.keyPassword, u.password);
        return u;
    }

    /** Waits for the next activity that the app asks the system to start, and checks which it is. */
    protected Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
        await(screen.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity that the app asks for, started as the system would. */
    protected <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, awaitStarted(screen)).setup().get();
    }
}
