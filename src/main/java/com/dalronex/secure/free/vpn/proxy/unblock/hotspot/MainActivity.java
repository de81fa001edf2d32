/*
 * Runs a single-screen VPN client for one OpenVPN profile named "vpn", with a splash screen and
 * interstitial ads in front of it. onCreate starts a background login through helper, shows the
 * splash and polls for the first interstitial; the main screen appears only once login has
 * returned "OK" and the splash has ended by ad close or timeout. Connection state lives in the
 * "connected" and "connecting" booleans of the MyPrefs preferences, which the button handler,
 * Login and the VpnStatus callback write and updateScreen reads. Connecting runs Login, launchVPN,
 * the VPN permission result, then UserLogin, which fills in the profile from helper and starts
 * OpenVPN on its own thread.
 */
package com.dalronex.secure.free.vpn.proxy.unblock.hotspot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalronex.vpnhelper.helper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.util.Random;

/**
 * Implementing StateListener lets updateState receive VpnStatus changes while the activity is
 * registered, which happens in onResume and is undone in onPause, onStop and onDestroy.
 */
public class MainActivity extends Activity implements VpnStatus.StateListener {

    public static final String EXTRA_KEY = "vpn.openvpn.shortcutProfileUUID";
    public static final String EXTRA_HIDELOG = "vpn.openvpn.showNoLogWindow";
    public static final String EXTRA_NAME = "vpn.openvpn.shortcutProfileName";
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Request code for the VPN permission dialog; launchVPN also passes it straight to
     * onActivityResult when permission is already held.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Handled in onActivityResult by looking up the profile UUID carried in the result intent.
     */
    private static final int START_VPN_CONFIG = 92;
    /**
     * Passed with the asset import started from startConfigImport.
     */
    private static final int IMPORT_PROFILE = 231;
    public static final String appName="بروكسي فك حظر المواقع";
    public helper helper;
    /**
     * sharedpreferences holds the "connecting", "connected", "firstconnected" and "timeout"
     * entries used across this activity.
     */
    SharedPreferences sharedpreferences, defaultPrefs;
    private ImageView mConnectButton,ivInfo;
    private TextView tvInfo;
    private LinearLayout llMain;
    private InterstitialAd mInterstitialAd,mInterstitialAd2;
    private VpnProfile mSelectedProfile;
    private VpnProfile vpnProfile;
    private boolean mhideLog = false;
    /**
     * Becomes true once a root command exits with status 0, so launchVPN does not repeat the
     * /dev/tun chown.
     */
    private boolean mCmfixed = false;
    // Binding to the OpenVPN service
    private ServiceConnection mConnection;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbind; disconnecting stops the
     * VPN through its management interface only when this is set.
     */
    protected OpenVPNService mService;
    /**
     * Count of failed logins; it scales helper.timeout to (try_count + 1) * 30 and the retry delay
     * to try_count * 2000 ms, and retries stop once it reaches 3.
     */
    private int try_count = 0;
    /**
     * vpnLoginned and splashScreenTimeout must both be true before showMainScreen hides the
     * splash, so whichever of login or splash finishes second reveals the screen.
     */
    public boolean vpnLoginned = false;
    public boolean splashScreenTimeout = false;
    /**
     * Once set, updateScreen leaves the views alone so the red state and error dialog from
     * updateState stay on screen.
     */
    public boolean tapInterfaceFailed=false;
    /**
     * Gates the second interstitial so it is shown on a connected state only after the user has
     * tapped the connect button.
     */
    public boolean connectButtonClicked=false;
    private boolean mIsInForegroundMode;
    /**
     * When true, InterstitialClosed starts a connect; connectVpnButtonClick resets it on every
     * path except the exit path.
     */
    private boolean adShowConnect=false;
    boolean mConnectButtonChecking=false;
    Random rn=new Random();
    /**
     * 0 selects the share dialog and 1 the rate dialog for the occasional prompt on the connect
     * button; LoginThread re-rolls it when helper.rate is "1".
     */
    int sharevsrate=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_connect_main);
        overridePendingTransition(0, 0);
        // Disable keep-alive, if applicable.
        System.setProperty("http.keepAlive", "false");
        try{
            rn= new Random();
        }catch(Exception e){}
        // helper must exist before LoginScreen, because LoginScreen immediately starts a
        // LoginThread that reads and writes its fields.
        helper=new helper("YOUR_API_KEY",this);
        sharedpreferences = getApplicationContext().getSharedPreferences(
                MyPREFERENCES, Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // LoginScreen runs before mInterstitialAd is assigned; this works because waitForAdsLoad
        // first reads it in a callback posted one second later on this same thread, after onCreate
        // has returned.
        LoginScreen();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Closing the first interstitial leads to showMainScreen, which hides the splash only if
        // login has already succeeded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showMainScreen();
            }
        });
        // The second interstitial has no listener; updateScreen shows it when a user-started
        // connection reaches the connected state.
        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Create ad request.
        requestNewInterstitial();
        requestNewInterstitial2();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void requestNewInterstitial2() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd2.loadAd(adRequest);
    }

    /**
     * Removes the state listener and unbinds the service, nulling both references so later code
     * sees no bound service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {
        }
        try{
            if(mConnection!= null) {
                unbindService(mConnection);
                mConnection = null;
                mService = null;
            }
        }catch(Exception e){
        }
        helper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                UserLogin();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                finish();
                System.exit(0);
            }
        }
        else if (requestCode == START_VPN_CONFIG) {
            String configuredVPN = data.getStringExtra(
                    "vpn.openvpn.profileUUID");
            // The looked-up profile is not kept; only the call itself is made.
            ProfileManager.get(this, configuredVPN);
        }
    }

    private void startVPN(VpnProfile profile) {

        mSelectedProfile = profile;
        launchVPN();

    }

    /**
     * Starts a connection only from the idle state, where neither flag is set; a second call while
     * connecting or connected does nothing.
     */
    public void Login() {
        if (!sharedpreferences.getBoolean("connecting",false) && !sharedpreferences.getBoolean("connected",false)) {
            SharedPreferences.Editor edit = sharedpreferences.edit();
            edit.putBoolean("connecting", true);
            // commit writes synchronously, so the "connecting" flag is already stored when
            // updateScreen reads it afterwards.
            edit.commit();
            // The profile comes from the asset import that LoginScreen starts when no profile
            // named "vpn" exists.
            vpnProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
            startVPN(vpnProfile);
        }
    }

    /**
     * vpnok is the string resource id returned by checkProfile and is shown as the message;
     * pressing OK finishes the activity.
     */
    void showConfigErrorDialog(int vpnok) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.config_error_found);
        d.setMessage(vpnok);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        d.show();
    }


    void launchVPN() {
        // Any result other than no_error_found stops the launch before any permission or root
        // step.
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigErrorDialog(vpnok);
            return;
        }

        // prepare returns an intent when the user still has to grant VPN permission and null when
        // permission is already held.
        Intent intent = VpnService.prepare(this);
        // Check if we want to fix /dev/tun
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");
        }
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
                    R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
                showLogWindow();
                finish();
                System.exit(0);
            }
        } else {
            // With permission already held, the RESULT_OK branch is reached directly so UserLogin
            // runs without showing any dialog.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command as root through su -c and blocks the calling thread until the process
     * exits; exit status 0 marks the fix done and failures are only printed.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the "vpn" profile and overwrites its username and server with the values helper
     * received at login, with an empty password, port 443 and anti-DPI on; a failure here, such as
     * a missing profile, is shown in a dialog.
     */
    private void UserLogin() {
        mSelectedProfile = ProfileManager.getInstance(this).getProfileByName("vpn");
        try {
            mSelectedProfile.mUsername = helper.vpnUsername;
            mSelectedProfile.mPassword = "";
            mSelectedProfile.mServerName = helper.serverIp;
            mSelectedProfile.mServerPort = "443";
            mSelectedProfile.mAntiDPI = true;
        } catch (Exception ex) {
            showDialogMessage(ex.getMessage());
        }
        showLogWindow();
        // OpenVPN is started on a separate thread, which reads mSelectedProfile as set just above.
        new startOpenVpnThread().start();
    }


    /**
     * Starts the ConfigConverter activity with the import action and the given URI from an
     * AsyncTask's background thread; any exception while starting it is ignored.
     */
    private void startConfigImport(Uri uri) {
        class backGroundTask extends AsyncTask<Uri, Void, Void> {
            @Override
            protected Void doInBackground(Uri... params) {
                try {
                    Intent startImport = new Intent(getApplicationContext(), ConfigConverter.class);
                    startImport.setAction("vpn.openvpn.IMPORT_PROFILE");
                    startImport.setData(params[0]);
                    startActivityForResult(startImport, IMPORT_PROFILE);
                } catch (Exception e) {
                }
                return null;
            }
        }
        new backGroundTask().execute(uri);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp(){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                finishAndRemoveTask();
            }
            finish();
            System.exit(0);
        }catch(Exception e){
        }
    }

    void showLogWindow() {
    }

    /**
     * Order matters: login starts first, then the splash and its ad countdown, and both flags are
     * reset so the screen starts as not connected whatever an earlier run stored.
     */
    private void LoginScreen() {
        new LoginThread().execute();
        showLoading();
        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.putBoolean("connecting", false);
        edit.putBoolean("connected", false);
        edit.commit();
        ProfileManager.getInstance(getApplicationContext());
        vpnProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
        // A missing "vpn" profile is imported from the bundled asset so Login can find it later.
        if (vpnProfile == null) {
            Uri uri = Uri.parse("file:///android_asset/vpn.ovpn");
            startConfigImport(uri);
        }
        mConnectButton = findViewById(R.id.ivConnectDisconnect);
        ivInfo = findViewById(R.id.ivInfo);
        tvInfo = findViewById(R.id.tvInfo);
        llMain = findViewById(R.id.llMain);
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

		findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareApp();
			}
		});
		
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(100) + 1 ranges over 1 to 100, so values 1 to 4 (about 4 taps in 100)
                // show the share or rate prompt instead of connecting.
                if(rn.nextInt(100)+1 < 5){
                    if(sharevsrate==0){
                        ShareDialog();
                    }else{
                        RateDialog();
                    }
                }else {
                    if (!mConnectButtonChecking) {
                        mConnectButtonChecking = true;
                        connectButtonClicked = true;
                        connectVpnButtonClick();
                    }
                }
                // The guard is cleared at the end of every click, so it only blocks re-entry
                // within the same handler call.
                mConnectButtonChecking=false;
            }
        });
    }
	
	void RateDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Love using "+appName);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setMessage("If you enjoy using "+appName+", please take a moment to rate us with a 5-stars. Thank you!");
        alert.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // The store is opened from the negative button, labelled "Rate it"; the positive button
        // only dismisses.
        alert.setNegativeButton("Rate it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openPlayStore();
            }
        });
        alert.show();
    }

    void ShareDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("شارك");
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setMessage("هل ترغب في مشاركة هذا التكبيق مع أصدقائك");
        alert.setPositiveButton("ليس الان", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setNegativeButton("شارك", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ShareApp();
            }
        });
        alert.show();
    }
	
    /**
     * True when the FLAG_SYSTEM bit is set in the application's flags.
     */
    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Scales dp by the display density and truncates; for example 10 dp at density 2.0 gives 20
     * px.
     */
    public static int convertDpToPixels(float dp, Context context){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS; 3725 gives hours 1, minutes 125 / 60 = 2 and
     * seconds 125 % 60 = 5, so "01:02:05", while 7 takes the short branch and gives "00:00:07".
     */
    private String getTimeString(long TotalDuration) {
        String time = "";
        if (TotalDuration >= 60) {
            int hours = (int) (TotalDuration / 3600);
            int minutes = (int) (((TotalDuration % 3600)) / 60);
            int seconds = (int) (((TotalDuration % 3600) % 60));
            time = (hours <= 9 ? ("0" + hours) : hours) + ":" + (minutes <= 9 ? ("0" + minutes) : minutes) + ":" + (seconds <= 9 ? ("0" + seconds) : seconds);
        } else {
            time = "00:00:" + (TotalDuration <= 9 ? ("0" + TotalDuration) : TotalDuration);
        }
        return time;
    }

    /**
     * The icon depends on whether the message contains "Tap", which only the not-connected message
     * from updateScreen does; the fixed id 1 makes each call replace the previous notification,
     * and tapping it reopens this activity.
     */
    private void Notify(String notificationTitle, String notificationMessage) {
        try{
            int drawable;
            if(notificationMessage.contains("Tap")){ drawable= R.drawable.ic_notif_not_connected;} else {
                drawable = R.drawable.ic_notif_connected;
            }
            NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
                    .setSmallIcon(drawable)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage);
            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent =PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(1, mBuilder.build());
        }catch(Exception e){
        }
    }

    /**
     * Hides the splash, which may show the first interstitial if it is loaded, then connects only
     * when adShowConnect is set.
     */
    public void InterstitialClosed() {
        try{
            hideLoadingScreen();
            if(adShowConnect) {
                connectVpnButtonClick();
            }
        }catch(Exception e){
        }
    }

    /**
     * Tries the store app through a market: URI and falls back to the web page when no app can
     * handle it.
     */
    private void openPlayStore(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.dalronex.secure.free.vpn.proxy.unblock.hotspot"));
        if (!MyStartActivity(intent)) {
            Uri uri=Uri.parse("https://play.google.com/store/apps/details?id=com.dalronex.secure.free.vpn.proxy.unblock.hotspot");
            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent2);
        }
    }

    /**
     * Returns true when the activity started and false only when no activity handles the intent.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try
        {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Posts to the UI thread because VpnStatus callbacks can arrive on other threads; "connected"
     * wins over "connecting", and only the connected and idle states post a notification.
     */
    public void updateScreen(){
        runOnUiThread(new Runnable(){
            public void run() {
                try {
                    if (!tapInterfaceFailed) {
                        if (sharedpreferences.getBoolean("connected", false)) {
                            mConnectButton.setImageResource(R.drawable.ic_connected);
                            ivInfo.setImageResource(R.drawable.text_box_blue);
                            tvInfo.setText("متصل");
                            llMain.setBackgroundResource(R.drawable.ic_bacground_blue);
                            Notify(appName,"متصل");
                            // Shows the second interstitial only if it has loaded and the
                            // connection was started by a user tap.
                            if (mInterstitialAd2.isLoaded() && connectButtonClicked) {
                                mInterstitialAd2.show();
                            }
                        } else if (sharedpreferences.getBoolean("connecting", false)) {
                            mConnectButton.setImageResource(R.drawable.ic_connected);
                            ivInfo.setImageResource(R.drawable.text_box_blue);
                            llMain.setBackgroundResource(R.drawable.ic_bacground_blue);
                            tvInfo.setText("جاري الإتصال");
                        } else {
                            mConnectButton.setImageResource(R.drawable.ic_not_connected);
                            ivInfo.setImageResource(R.drawable.text_box_red);
                            llMain.setBackgroundResource(R.drawable.ic_bacground_red);
                            tvInfo.setText("غير متصل");
                            Notify(appName,"Tap to secure your connection");
                        }
                    }
                }catch(Exception e){
                }
            }
        });
    }

    /**
     * Acts on the stored state: connected clears both flags and stops the VPN if the service is
     * bound; idle starts Login; connecting stops the VPN and exits the app, returning before
     * updateScreen.
     */
    private void connectVpnButtonClick() {
        if (sharedpreferences.getBoolean("connected", false)) {
            SharedPreferences.Editor edit = sharedpreferences.edit();
            edit.putBoolean("connected", false);
            edit.putBoolean("connecting", false);
            edit.commit();
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (mService != null && mService.getManagement() != null)
                mService.getManagement().stopVPN();
        } else if (!sharedpreferences.getBoolean("connected", false) && !sharedpreferences.getBoolean("connecting", false)) {
            Login();
        } else if (!sharedpreferences.getBoolean("connected", false) && sharedpreferences.getBoolean("connecting", false)) {
            try {
                ProfileManager.setConntectedVpnProfileDisconnected(this);
                if (mService != null && mService.getManagement() != null)
                    mService.getManagement().stopVPN();
            } catch (Exception e) {
            }
            exitApp();
            return;
        }
        updateScreen();
        adShowConnect=false;
    }
	
	/**
	 * Opens a share chooser with plain text holding the app name and its store link.
	 */
	void ShareApp(){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody ="بروكسي فك حظر المواقع." + "\n\n" + "https://play.google.com/store/apps/details?id=com.dalronex.secure.free.vpn.proxy.unblock.hotspot";
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "بروكسي فك حظر المواقع");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share بروكسي فك حظر المواقع"));
	}

    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, VpnStatus.ConnectionStatus level) {
        try {
            // Failure levels reset both flags, whether connected or still connecting.
            if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL || level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                if (sharedpreferences.getBoolean("connected", false) || sharedpreferences.getBoolean("connecting", false)) {
                    SharedPreferences.Editor edit = sharedpreferences.edit();
                    edit.putBoolean("connected", false);
                    edit.putBoolean("connecting", false);
                    edit.commit();
                }
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                // A connected level marks connected and firstconnected and clears connecting in
                // one commit.
                SharedPreferences.Editor edit = sharedpreferences.edit();
                edit.putBoolean("connected", true);
                edit.putBoolean("firstconnected", true);
                edit.putBoolean("connecting", false);
                edit.commit();
            }
            updateScreen();
            // The red views are posted after updateScreen's runnable, so they run later and win;
            // tapInterfaceFailed then makes later updateScreen calls leave the views alone. A null
            // logmessage throws here and is swallowed by the outer catch.
            if (logmessage.contains("Cannot open TUN")) {
                tapInterfaceFailed=true;
                 runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectButton.setImageResource(R.drawable.ic_not_connected);
                        ivInfo.setImageResource(R.drawable.text_box_red);
                        llMain.setBackgroundResource(R.drawable.ic_bacground_red);
                        tvInfo.setText("غير متصل");
                        showDialogMessage("Cannot open tun, restart your device and/or re-install the application!");
                    }
                });
            }
        }catch(Exception e){

        }
    }

    /**
     * Mirrors onResume, so state callbacks and the service binding exist only while the activity
     * is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsInForegroundMode = false;
        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {
        }
        try{
            if(mConnection!= null) {
                unbindService(mConnection);
                mConnection = null;
                mService = null;
            }
        }catch(Exception e){
        }
    }

    void showLoadingScreen() {
        findViewById(R.id.ivSplash).setVisibility(View.VISIBLE);
    }
    /**
     * Showing the first interstitial here leads back to showMainScreen through its onAdClosed
     * listener once the user closes it.
     */
    void hideLoadingScreen() {
        findViewById(R.id.ivSplash).setVisibility(View.GONE);
        // Show the ad if it's ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Checks once a second on the UI thread: a loaded ad is shown, while a zero countdown, missing
     * ad or stopped loading goes to showMainScreen; with the 20 passed by showLoading, the last
     * check falls about 21 seconds after the first call.
     */
    void waitForAdsLoad(final int timeout){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable(){
                    public void run() {
                        // Poll once a second until the ad is ready, loading stops or the countdown ends
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else if(timeout==0 || mInterstitialAd==null || !mInterstitialAd.isLoading()) {
                            showMainScreen();
                        }else{
                            waitForAdsLoad(timeout-1);
                        }                        }
                });
            }
        }, 1000);
    }

    /**
     * Always records that the splash has ended; if login has not yet succeeded, LoginThread calls
     * this again when it does.
     */
    public void showMainScreen(){
        try {
            splashScreenTimeout=true;
            if(vpnLoginned){
                hideLoadingScreen();
                updateScreen();
            }
        }catch(Exception e){
        }
    }
    /**
     * Shows the splash and starts the 20-step ad countdown.
     */
    void showLoading() {
        showLoadingScreen();
        waitForAdsLoad(20);
    }

    @Override
    public void onResume(){
        super.onResume();
        mIsInForegroundMode = true;
        try {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(android.content.ComponentName componentName, IBinder binder) {
                    mService = ((OpenVPNService.LocalBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(android.content.ComponentName componentName) {
                    mService = null;
                }
            };
            VpnStatus.addStateListener(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // Refreshes the views from the stored flags, which may have changed while the activity
            // was paused.
            updateScreen();
        }catch(Exception e){
        }
    }

    /**
     * Runs on a plain thread and waits try_count * 2000 ms before the next login, so 2 s after the
     * first failure and 4 s after the second.
     */
    public class DelayedLoginExecuter implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep((try_count) * 2000);
            } catch (Exception ex) {
            }
            new LoginThread().execute();
        }
    }

    /**
     * Any exception in doInBackground leaves the result empty, which onPostExecute treats as a
     * failed login.
     */
    class LoginThread extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            String ret = "";
            try {
                // With try_count at 0, 1 and 2 the timeout becomes 30, 60 and 90.
                helper.timeout = (try_count + 1) * 30;
                ret = helper.login();
            } catch (Exception e) {
            }
            return ret;
        }

        /**
         * On "OK" it stores helper.vpnTimeout under "timeout", marks login done and reveals the
         * main screen if the splash has ended; otherwise it retries until three attempts have
         * failed, then shows an error and clears "connecting".
         */
        protected void onPostExecute(final String result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if ("OK".equals(result)) {
                            if(helper.rate!=null && helper.rate.equals("1")){
                                // nextInt(100) + 1 below 50 means values 1 to 49, so 49 in 100
                                // logins pick the share prompt and 51 the rate prompt.
                                if(rn.nextInt(100)+1<50) {
                                    sharevsrate = 0;
                                }else{
                                    sharevsrate = 1;
                                }
                            }
                            SharedPreferences.Editor edit = sharedpreferences.edit();
                            edit.putString("timeout", helper.vpnTimeout);
                            edit.commit();
                            vpnLoginned = true;
                            if(splashScreenTimeout){
                                showMainScreen();
                            }
                        } else {
                            try_count++;
                            if (try_count < 3) {
                                new Thread(new DelayedLoginExecuter()).start();
                            } else {
                                showDialogMessage("VPN Server connection failed!");
                                SharedPreferences.Editor edit = sharedpreferences.edit();
                                edit.putBoolean("connecting", false);
                                edit.commit();
                            }
                        }
                    } catch (Exception e) {
                        showDialogMessage("VPN Server connection failed!");
                    }
                }
            });
        }
    }

    /**
     * Removes the listener and unbinds only while mService is set; the connection reference itself
     * is left as is.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            VpnStatus.removeStateListener(this);
            if(mService!= null) {
                unbindService(mConnection);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a non-cancelable dialog titled with the app name; "Yes" finishes the activity and "No"
     * only closes the dialog.
     */
    void showDialogMessage(String message){
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(appName);
            alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }catch(Exception e){
        }
    }

    /**
     * Writes one boolean to MyPrefs with a synchronous commit.
     */
    private void savePreferences(String key, boolean value) {
        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Writes one string to MyPrefs with a synchronous commit.
     */
    private void savePreferences(String key, String value) {
        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Runs launchVPN on whatever thread executes this runnable.
     */
    public class DelayedProxyExecuter implements Runnable {
        @Override
        public void run() {
            launchVPN();
        }
    }

    /**
     * Reads mSelectedProfile when the thread runs, which UserLogin sets before starting it.
     */
    private class startOpenVpnThread extends Thread {
        public void run() {
            VPNLaunchHelper.startOpenVpn(mSelectedProfile, getApplicationContext());
        }
    }
}
