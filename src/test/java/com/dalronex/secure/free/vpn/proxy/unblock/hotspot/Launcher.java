/*
 * Runs as a plain program: main hands Launcher to JUnit, which runs start under Robolectric, then
 * prints any failure traces and exits with 0 or 1. launch wires one OpenVPNService instance into
 * bindService, builds MainActivity, feeds the import request it makes to ConfigConverter and
 * advances the clock. waitFor polls the main looper in between. MainActivityTest reuses launch,
 * waitFor and the static service, so a change here changes every test.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. It plays only
 * Android's part, which the tests play the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Static so that tests can call onStartCommand and getManagement on the very instance that
     * MainActivity was bound to by the last launch.
     */
    static OpenVPNService service;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The app's own threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        // A timeout is ignored here; the next line reads the visibility again, so the output says
        // "up" when the splash never left.
        waitFor(() -> activity.findViewById(R.id.ivSplash).getVisibility() == View.GONE);
        boolean splash = activity.findViewById(R.id.ivSplash).getVisibility() == View.VISIBLE;
        System.out.println("splash: " + (splash ? "up" : "gone"));
        System.out.println("tvInfo: " + ((TextView) activity.findViewById(R.id.tvInfo)).getText());
    }

    /**
     * Hands bindService OpenVPNService's own binder, creates MainActivity through its lifecycle,
     * runs the profile import that it asks for and lets the splash's one-second ad wait pass.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Created before the activity so that bindService connects MainActivity to this same
        // instance rather than to one Robolectric would build.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        // Checked before setup: when the vpn profile is already stored, no import request is
        // awaited, which spares the 10 s wait.
        boolean imported = ProfileManager.getInstance(app).getProfileByName("vpn") != null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] request = new Intent[1];
        // A one-slot array lets the lambda keep the intent it found. That intent then drives
        // ConfigConverter exactly as Android would deliver it.
        if (!imported && waitFor(() -> (request[0] = shadowOf(controller.get()).getNextStartedActivity()) != null))
            Robolectric.buildActivity(ConfigConverter.class, request[0]).setup();
        // idleFor moves the looper clock one second ahead, so tasks MainActivity posted with that
        // delay run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most, while the app's own
     * threads work.
     */
    static boolean waitFor(BooleanSupplier condition) {
        // 500 rounds of at least 20 ms sleep give the 10 s limit. An interrupt ends the wait early
        // as a failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
