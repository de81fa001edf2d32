/*
 * Drives MainActivity end to end through Launcher.launch. The sign-in answer comes from the
 * vpnhelper.* system properties read by helper.login, and a connection succeeds only when a
 * ServerSocket listens on localhost:443, which OpenVPNService here reaches by TCP. newProcess runs
 * before each test and resets the static ProfileManager and VpnStatus state by reflection, so each
 * test starts like a fresh process; cleanUp undoes properties, the exit trap and the socket.
 * Helpers such as tapAndGrant and connect replay the permission grant and the service start that
 * Robolectric does not perform by itself.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import static com.dalronex.secure.free.vpn.proxy.unblock.hotspot.Launcher.launch;
import static com.dalronex.secure.free.vpn.proxy.unblock.hotspot.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.List;
import java.util.Random;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by connect. Its presence is what lets the TCP connection to port 443 succeed;
     * cleanUp closes it.
     */
    private ServerSocket server;

    @Before
    public void newProcess() throws Exception {
        // With instance null, the next getInstance rereads the .vp files from private storage.
        // startImportsTheProfileAndLeavesTheSplash calls this mid-test to prove the profile
        // reached disk.
        Field profiles = ProfileManager.class.getDeclaredField("instance");
        profiles.setAccessible(true);
        profiles.set(null, null);
        // The listener list is static and outlives each test's activities; without this, an
        // earlier test's activity would still receive state reports.
        Field listeners = VpnStatus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        // Makes login succeed by default; signInFailsThreeTimesThenShowsTheDialog clears it to
        // make every sign-in fail.
        System.setProperty("vpnhelper.server", "localhost");
    }

    @After
    public void cleanUp() throws Exception {
        // Removes the exit trap from catchExit so later tests and Launcher.main can exit normally.
        System.setSecurityManager(null);
        System.clearProperty("vpnhelper.server");
        System.clearProperty("vpnhelper.rate");
        if (server != null)
            server.close();
    }

    /** Taps always connect, or always prompt for share or rate (values below 4). */
    private static Random fixed(int value) {
        // The bound is ignored, so every nextInt(n) call returns value. Other Random methods stay
        // random.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        };
    }

    private MainActivity mainScreen() {
        MainActivity activity = launch().get();
        assertTrue(waitFor(() -> activity.findViewById(R.id.ivSplash).getVisibility() == View.GONE));
        // Set after the splash, so the first tap in a test connects unless the test swaps rn.
        activity.rn = fixed(50);
        return activity;
    }

    private static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvInfo)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notification() {
        // Notification id 1 is the one the app posts; EXTRA_TEXT holds the status line shown to
        // the user.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Taps connect, grants the VPN permission and starts the service that the app asks for. */
    private void tapAndGrant(MainActivity activity) {
        tap(activity, R.id.ivConnectDisconnect);
        // The first tap starts the VPN permission activity for a result; answering RESULT_OK plays
        // the user's grant.
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        Intent[] start = new Intent[1];
        // bindService is recorded among the started services too.
        assertTrue(waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null
                && start[0].hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)));
        // Robolectric only records startService, so the command is run by hand on the bound
        // instance, which then opens its socket to the profile's server.
        Launcher.service.onStartCommand(start[0], 0, 1);
    }

    private void connect(MainActivity activity) throws Exception {
        // Port 443 on localhost matches the port imported from the config. A backlog of 1 lets the
        // one client connect without accept ever being called.
        server = new ServerSocket(443, 1, InetAddress.getByName("localhost"));
        tapAndGrant(activity);
        assertTrue(waitFor(() -> info(activity).equals("متصل")));
    }

    /** Lets System.exit throw instead of ending the test run. */
    private static void catchExit() {
        // checkPermission allows everything, so installing the manager and all other checks still
        // pass; only System.exit is turned into a SecurityException carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @Test
    public void startImportsTheProfileAndLeavesTheSplash() throws Exception {
        // The stored flag is set before launch; the assertions below show that the screen and
        // notification still start in the not-connected state.
        app.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("connected", true).commit();
        MainActivity activity = mainScreen();
        assertEquals("غير متصل", info(activity));
        assertEquals("Tap to secure your connection", notification());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification's tap intent reopens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the reset, the profile comes only from files written by ConfigConverter. localhost
        // and 443 are the values from the asset config.
        newProcess();
        VpnProfile profile = ProfileManager.getInstance(app).getProfileByName("vpn");
        assertEquals("localhost", profile.mServerName);
        assertEquals("443", profile.mServerPort);
    }

    @Test
    public void unreadableConfigImportsNothing() {
        // The asset none.ovpn does not exist, so open throws and nothing is saved, yet the
        // activity still finishes.
        Intent intent = new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.parse("file:///android_asset/none.ovpn"));
        assertTrue(Robolectric.buildActivity(ConfigConverter.class, intent).setup().get().isFinishing());
        assertNull(ProfileManager.getInstance(app).getProfileByName("none"));
    }

    @Test
    public void signInFailsThreeTimesThenShowsTheDialog() {
        // With no server, every login throws IOException; the app must give up with the dialog
        // while the splash stays up.
        System.clearProperty("vpnhelper.server");
        MainActivity activity = launch().get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("VPN Server connection failed!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
    }

    @Test
    public void connectTakesTheServerFromTheSignIn() throws Exception {
        System.setProperty("vpnhelper.server", "127.0.0.1");
        MainActivity activity = mainScreen();
        connect(activity);
        assertEquals("متصل", notification());
        assertEquals("127.0.0.1", ProfileManager.getInstance(app).getProfileByName("vpn").mServerName);
        // Recorded by VPNLaunchHelper when the start was launched.
        assertTrue(ProfileManager.getConnectedVpnProfile(app) != null);
    }

    @Test
    public void tapWhileConnectedDisconnects() throws Exception {
        MainActivity activity = mainScreen();
        connect(activity);
        // A tap while connected must stop the connection: getManagement turns null and the
        // recorded connected profile is removed.
        tap(activity, R.id.ivConnectDisconnect);
        assertTrue(waitFor(() -> info(activity).equals("غير متصل")));
        assertNull(Launcher.service.getManagement());
        assertNull(ProfileManager.getConnectedVpnProfile(app));
    }

    @Test
    public void profileWithoutServerShowsTheConfigError() {
        MainActivity activity = mainScreen();
        // ProfileManager hands out the same object the app uses, so this makes checkProfile return
        // no_server_found on the next tap.
        ProfileManager.getInstance(app).getProfileByName("vpn").mServerName = null;
        tap(activity, R.id.ivConnectDisconnect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.config_error_found), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.no_server_found), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionEndsTheApp() {
        MainActivity activity = mainScreen();
        // The connecting text is shown before the permission is answered.
        tap(activity, R.id.ivConnectDisconnect);
        assertEquals("جاري الإتصال", info(activity));
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        catchExit();
        try {
            shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
            fail("the process did not exit");
        } catch (SecurityException exit) {
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void failedConnectionTurnsRedAndATapWhileConnectingExits() {
        MainActivity activity = mainScreen();
        // No ServerSocket listens, so the connection is refused: the Connection clears itself and
        // reports NOPROCESS, which turns the status back to not connected.
        tapAndGrant(activity);
        assertTrue(waitFor(() -> Launcher.service.getManagement() == null));
        assertTrue(waitFor(() -> info(activity).equals("غير متصل")));
        tap(activity, R.id.ivConnectDisconnect);
        assertEquals("جاري الإتصال", info(activity));
        catchExit();
        // catchExit is in place, so a System.exit on this tap would surface as a SecurityException
        // and fail the test.
        tap(activity, R.id.ivConnectDisconnect);
        assertTrue(activity.isFinishing());
        assertNull(ProfileManager.getConnectedVpnProfile(app));
    }

    @Test
    public void noVpnSupportEndsTheApp() {
        MainActivity activity = mainScreen();
        // With activity checks on, starting an intent no activity resolves throws
        // ActivityNotFoundException, so the VPN permission screen cannot open.
        shadowOf(app).checkActivities(true);
        catchExit();
        try {
            tap(activity, R.id.ivConnectDisconnect);
            fail("the process did not exit");
        } catch (SecurityException exit) {
            assertTrue(activity.isFinishing());
            // VpnStatus.logError writes under the OpenVPN tag, so this shows the app reported the
            // failure through it before exiting.
            assertFalse(ShadowLog.getLogsForTag("OpenVPN").isEmpty());
        }
    }

    @Test
    public void cannotOpenTunTurnsRedWithADialog() {
        MainActivity activity = mainScreen();
        tap(activity, R.id.ivConnectDisconnect);
        // Plays the library reporting a TUN failure while connecting. The dialog text checked
        // below comes from the app, not from this message.
        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(waitFor(() -> info(activity).equals("غير متصل")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Cannot open tun"));
    }

    @Test
    public void listensAndStaysBoundOnlyOnScreen() {
        // Uses launch directly, since this test taps nothing and needs the controller for pause.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(activity.mService == Launcher.service);
        controller.pause();
        // Sent after pause: the connected flag staying false shows the activity stopped listening
        // when paused.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(activity.sharedpreferences.getBoolean("connected", false));
        // Exactly one connection unbound shows the pause also released the service binding.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void shareOpensTheChooser() {
        MainActivity activity = mainScreen();
        tap(activity, R.id.ivShare);
        // The share tap wraps its text intent in a chooser; the text ends with the app's store
        // listing link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void promptOffersShareThenRateAfterASignInWithRate() {
        MainActivity activity = mainScreen();
        activity.rn = fixed(0);
        tap(activity, R.id.ivConnectDisconnect);
        // With rn at 0 the tap shows the prompt instead of connecting; before any rate sign-in,
        // its negative button opens the share chooser.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // A sign-in that answers rate 1 switches the prompt to rating; rn is 60 during that
        // sign-in and goes back to 0 just before the next tap.
        System.setProperty("vpnhelper.rate", "1");
        activity.rn = fixed(60);
        activity.new LoginThread().execute();
        assertTrue(waitFor(() -> activity.sharevsrate == 1));
        activity.rn = fixed(0);
        tap(activity, R.id.ivConnectDisconnect);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // After the switch the same button opens a market: Uri instead of the chooser.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // Neither prompt started a connection.
        assertFalse(activity.sharedpreferences.getBoolean("connecting", false));
    }

    @Test
    public void bootRelaunchesOnlyTheProfileStillConnected() throws Exception {
        MainActivity activity = mainScreen();
        connect(activity);
        // Earlier starts are dropped so that the next started activity can only be the boot
        // relaunch.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch carries the UUID of the profile that is still recorded as connected.
        assertEquals(ProfileManager.getInstance(app).getProfileByName("vpn").getUUIDString(),
                relaunch.getStringExtra(MainActivity.EXTRA_KEY));
        // A non-boot action must start nothing: otherwise the final assertNull would find that
        // activity.
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // Disconnecting clears the connected profile, so the second boot below has nothing to
        // relaunch.
        tap(activity, R.id.ivConnectDisconnect);
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
