/*
 * Hosts a full-screen WebView page that drives the app's connection settings through a JavaScript
 * bridge. onCreate resets two secure entries, configures and loads the WebView with a WebBridge
 * named TorrovexRouter, writes default network preferences on first launch and may ask for a
 * battery-optimization exemption. Page scripts call WebBridge methods off the main thread; each
 * one moves to the UI thread, then writes preferences, starts activities or services, or calls
 * back into the page through runJavascript. The static logBuffer is shared by LogAppender,
 * startProtocol, receiveLogs and stopProtocol, and the connection-state listener is held only
 * between onResume and onPause.
 */
package com.torrovex.dsls;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torrovex.dsl.R;
import com.torrovex.dsls.addons.NetworkAddon;
import com.torrovex.online.TorrovexWork;
import com.torrovex.online.RecluseOpener;

import recursive.atlantusnetwork.base.BaseActivity;
import recursive.atlantusnetwork.broadcast.LocalBroadcaster;
import recursive.atlantusnetwork.config.SettingsHolder;
import recursive.atlantusnetwork.prefs.PreferenceStore;
import recursive.atlantusnetwork.secure.EncryptedStore;
import recursive.atlantusnetwork.status.ConnectionLevel;
import recursive.atlantusnetwork.status.ConnectionState;
import recursive.atlantusnetwork.text.StringHelper;
import recursive.atlantusnetwork.ui.CrashHandler;
import recursive.atlantusnetwork.ui.RenderWebViewClient;
import recursive.atlantusnetwork.ui.StateUpdateTask;

public class TorrovexMain extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, ConnectionState.StateListener {

    /**
     * Holds HTML fragments appended by LogAppender and startProtocol; receiveLogs sends it whole
     * to the page and stopProtocol empties it.
     */
    public static String logBuffer = "";
    /**
     * Created in onCreate; its securePrefs and preferences are the stores the bridge methods write
     * to, so bridge calls depend on onCreate having run.
     */
    public SettingsHolder settingsHolder;
    /**
     * Static so the bridge code in startProtocol can reach the default store through the class;
     * set in onCreate.
     */
    public static SharedPreferences prefs;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    public Handler mainHandler;
    /**
     * Set when a group step of startProtocol gets a retry of "0" and cleared by a single run;
     * while set, the next group step first calls the page's _groupFinished.
     */
    public static boolean groupStarted;
    /**
     * Comma-terminated list of excludeId values gathered over group steps of startProtocol; a
     * single run empties it, and until then the initial text appears in the group log line.
     */
    public String excludedRetrys = "-Nada filtrado-";
    /**
     * True when the totalCount field of the last accepted startProtocol payload is anything other
     * than "0".
     */
    public static boolean filterActive = false;
    public WebView webView;
    /**
     * Registered with LocalBroadcaster in onCreate and unregistered in onDestroy; it only looks
     * further at intents whose action is MainUpdate.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getAction can return null, so it is checked before equals to avoid a
            // NullPointerException.
            if (action == null) {
                return;
            }
            if (action.equals("MainUpdate")) {
                TorrovexMain.this.isFinishing();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Must be assigned before any bridge call, since startProtocol reads this static field.
        prefs = PreferenceStore.getDefault(this);
        // From here on, uncaught exceptions on threads with no handler of their own go to
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.mainHandler = new Handler();
        // permitAll lifts every StrictMode thread check, so disk or network access on the main
        // thread is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        settingsHolder = new SettingsHolder(this);
        setContentView(R.layout.torrovex_main);

        // Every start resets usarDefaultPayload to false and tunnelType to 2 in the secure store;
        // both the key and the value go through the store's encryption.
        EncryptedStore store = settingsHolder.securePrefs;
        SharedPreferences.Editor editor = store.backing.edit();
        editor.putString(store.encryptKey("usarDefaultPayload"), EncryptedStore.encryptValue(store, Boolean.toString(false)));
        editor.apply();

        editor = store.backing.edit();
        editor.putString(store.encryptKey("tunnelType"), EncryptedStore.encryptValue(store, Integer.toString(2)));
        editor.apply();

        // The same view is looked up again by id inside runJavascript.
        this.webView = findViewById(R.id.applicationRender);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for both the page and the TorrovexRouter bridge to work.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(100);
        // This client is replaced by RenderWebViewClient a few steps below, right after loadUrl is
        // called.
        webView.setWebViewClient(new WebViewClient());

        // Scripts in file URLs may not read other file URLs or other origins, even though plain
        // file access is switched on further down.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setUserAgentString("TorrovexEngine");
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Lets page media start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets the HTTPS page load some HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // A cached copy is used whenever one exists, even if expired; the network is used only
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // setForceDarkAllowed exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.setForceDarkAllowed(false);
        }
        // Added before loadUrl so the page sees window.TorrovexRouter from its first script; every
        // @JavascriptInterface method of WebBridge becomes callable by the page.
        webView.addJavascriptInterface(new WebBridge(this, webView), "TorrovexRouter");
        // The a_uskey string resource is passed to the page as the cd query parameter.
        webView.loadUrl(StringHelper.builder("https://renderview.app.example/index.html?cd=")
                .append(getString(R.string.a_uskey)).toString());
        webView.setWebViewClient(new RenderWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // A separate preferences file holds only the Provide_Init flag; it defaults to true, so a
        // missing entry counts as first launch.
        SharedPreferences sharedPreferences = getSharedPreferences("TorrovexGlobalSettings", Context.MODE_PRIVATE);
        // First launch: write the default network settings
        if (sharedPreferences.getBoolean("Provide_Init", true)) {
            // Clearing the flag means the defaults below are written once, until app data is
            // cleared.
            editor = sharedPreferences.edit();
            editor.putBoolean("Provide_Init", false);
            editor.apply();
            // The remove calls leave those keys absent in the default store, and commit writes the
            // whole batch synchronously before onCreate goes on.
            editor = PreferenceStore.getDefault(this).edit();
            editor.putBoolean("vibrate", false);
            editor.putBoolean("dnsForward", true);
            editor.putString("dnsResolver", "8.8.8.8");
            editor.putString("dnsResolver2", "8.8.4.4");
            editor.putBoolean("udpForward", false);
            editor.putBoolean("wakelock", false);
            editor.putBoolean("auto_ping", false);
            editor.putString("udpResolver", "127.0.0.1:7100");
            editor.putString("pingerSSH", "3");
            editor.putString("numberMaxThreadSocks", "8th");
            editor.remove("modeDebug");
            editor.remove("hideLog");
            editor.remove("autoClearLogs");
            editor.remove("filterApps");
            editor.remove("filterBypassMode");
            editor.remove("filterAppsList");
            editor.remove("tetherSubnet");
            editor.remove("disableDelaySSH");
            editor.commit();
        }
        IntentFilter intentFilter = new IntentFilter();
        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcaster.getInstance(this).registerReceiver(this.updateReceiver, intentFilter);
        // The battery-optimization exemption request exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();
            // Asks only when not already exempt; the result with request code 1 arrives in
            // onActivityResult, which just calls the superclass.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent pedirDesabOtimizacaoBateria = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The settings screen needs the package URI to know which app to exempt.
                pedirDesabOtimizacaoBateria.setData(Uri.parse("package:" + packageName));
                startActivityForResult(pedirDesabOtimizacaoBateria, 1);
            }
        }
    }

    /**
     * Called by ConnectionState while this activity is registered; the update is posted through
     * mainHandler so StateUpdateTask runs on the main thread whichever thread reported the change.
     */
    @Override
    public final void updateState(String tag, String message, ConnectionLevel level) {
        this.mainHandler.post(new StateUpdateTask(this, level, message));
        if (tag.equals("CONECTADO")) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handed to the page's _deviceBackButton function instead of the default handling, so
     * pressing back does not finish the activity by itself.
     */
    @Override
    public final void onBackPressed() {
        runJavascript("_deviceBackButton()");
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Destroys the WebView and removes the receiver registered in onCreate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.webView.destroy();
        LocalBroadcaster.getInstance(this).unregisterReceiver(this.updateReceiver);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removing the listener here and adding it in onResume means state updates arrive only while
     * the activity is in the foreground.
     */
    @Override
    public final void onPause() {
        super.onPause();
        ConnectionState.removeStateListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ConnectionState.addStateListener(this);
    }

    /**
     * Runs the script in the page by loading a javascript: URL, so it must be called on the UI
     * thread. Values spliced into the script must not contain the quote character around them,
     * since nothing here escapes them.
     */
    public final void runJavascript(String script) {
        ((WebView) findViewById(R.id.applicationRender)).loadUrl("javascript:" + script);
    }

    /**
     * Object the page sees as TorrovexRouter. WebView calls its methods on a background thread, so
     * each one hands its work to the UI thread with runOnUiThread before touching views, the
     * WebView, preferences or the activity; all string arguments come straight from page script.
     */
    public final class WebBridge {
        public Activity activity;

        public WebBridge(Activity activity, WebView view) {
            this.activity = activity;
        }

        /**
         * Called by the page to hide the applicationUpdate view, record Provide_Runtime as true in
         * the secure store and, 660 ms later, pass TorrovexWork.networkStatus to the page's
         * StatusNetworkReceiver.
         */
        @JavascriptInterface
        public void concluseRuntime() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.this.findViewById(R.id.applicationUpdate).setVisibility(View.GONE);
                    EncryptedStore store = TorrovexMain.this.settingsHolder.securePrefs;
                    SharedPreferences.Editor editor = store.backing.edit();
                    editor.putString(store.encryptKey("Provide_Runtime"),
                            EncryptedStore.encryptValue(store, Boolean.toString(true)));
                    editor.commit();
                    editor.apply();
                    // This Handler is created inside the UI-thread runnable, so the delayed
                    // callback also runs on the UI thread, as runJavascript requires.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            TorrovexMain.this.runJavascript(StringHelper.builder("StatusNetworkReceiver('")
                                    .append(TorrovexWork.networkStatus).append("')").toString());
                        }
                    }, 660L);
                }
            });
        }

        /**
         * Launches another app by package name; when the package manager has no launch intent for
         * it, such as when it is not installed, the page's _packageError is called instead.
         */
        @JavascriptInterface
        public void RunPackage(final String packageName) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Intent launch = TorrovexMain.this.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launch != null) {
                        TorrovexMain.this.startActivity(launch);
                    } else {
                        TorrovexMain.this.runJavascript("_packageError()");
                    }
                }
            });
        }

        /**
         * Opens the system APN settings screen.
         */
        @JavascriptInterface
        public void apnSettings() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.this.startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
                }
            });
        }

        /**
         * Stops each service returned by getRunningServices, finishes the activity and ends the
         * process with System.exit(0), so nothing queued after this call runs; from Android 8
         * getRunningServices lists only this app's own services.
         */
        @JavascriptInterface
        public void exit() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) TorrovexMain.this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                        TorrovexMain.this.stopService(new Intent().setComponent(serviceInfo.service));
                    }
                    activity.finish();
                    System.exit(0);
                }
            });
        }

        /**
         * LogAppender runs on the UI thread, the same thread where startProtocol, receiveLogs and
         * stopProtocol touch logBuffer, so the appends keep their order with those steps.
         */
        @JavascriptInterface
        public void injectLog(String text) {
            this.activity.runOnUiThread(new LogAppender(text));
        }

        @JavascriptInterface
        public void loaderCM() {
        }

        @JavascriptInterface
        public void minimize() {
            this.activity.runOnUiThread(new MinimizeTask(this.activity));
        }

        /**
         * Opens the URL with ACTION_VIEW in whatever app handles it; if no app does, startActivity
         * throws ActivityNotFoundException inside the UI runnable, where nothing catches it.
         */
        @JavascriptInterface
        public void openLink(final String url) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    TorrovexMain.this.startActivity(intent);
                }
            });
        }

        /**
         * Sends TorrovexWork.networkStatus to the page's StatusNetworkReceiver right away, with no
         * delay.
         */
        @JavascriptInterface
        public void pingStatus() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.this.runJavascript(StringHelper.builder("StatusNetworkReceiver('")
                            .append(TorrovexWork.networkStatus).append("')").toString());
                }
            });
        }

        /**
         * Returns the whole logBuffer through the page's sendLogs together with callbackId, so the
         * page can match the reply to its request. The buffer sits inside a JavaScript template
         * literal, so a backtick or ${ in the log text changes the script.
         */
        @JavascriptInterface
        public void receiveLogs(final String callbackId) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.this.runJavascript(StringHelper.builder("sendLogs(`").append(logBuffer)
                            .append("`, '").append(callbackId).append("');").toString());
                }
            });
        }

        @JavascriptInterface
        public void registerDeviceID(String uskey) {
        }

        /**
         * Stores the SSH user and password in the secure store, with key and value both encrypted;
         * any exception while encrypting or writing is swallowed and the page is not told.
         */
        @JavascriptInterface
        public void registerProtocolAccess(final String sshUser, final String sshPass) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {

                    try {
                        EncryptedStore store = TorrovexMain.this.settingsHolder.securePrefs;
                        SharedPreferences.Editor editor = store.backing.edit();
                        editor.putString(store.encryptKey("sshUser"), EncryptedStore.encryptValue(store, sshUser));
                        editor.putString(store.encryptKey("sshPass"), EncryptedStore.encryptValue(store, sshPass));
                        editor.apply();
                    } catch (Exception ex) {
                        return;
                    }
                }
            });
        }

        @JavascriptInterface
        public void registerToast(String text) {
            this.activity.runOnUiThread(new ToastTask(this.activity, text));
        }

        /**
         * Writes 1 only for the exact string "true"; "True" or "1" store 0, and a null argument
         * makes equals throw on the UI thread.
         */
        @JavascriptInterface
        public void setIpv6(final String enabled) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    EncryptedStore store = TorrovexMain.this.settingsHolder.securePrefs;
                    SharedPreferences.Editor editor = store.backing.edit();
                    int value = enabled.equals("true") ? 1 : 0;
                    editor.putString(store.encryptKey("ipv6"), EncryptedStore.encryptValue(store, Integer.toString(value)));
                    editor.commit();
                }
            });
        }

        /**
         * Same rule as setIpv6; this writes the encrypted wakelock entry in the secure store, not
         * the plain boolean wakelock written on first launch.
         */
        @JavascriptInterface
        public void setWakelock(final String enabled) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    EncryptedStore store = TorrovexMain.this.settingsHolder.securePrefs;
                    SharedPreferences.Editor editor = store.backing.edit();
                    int value = enabled.equals("true") ? 1 : 0;
                    editor.putString(store.encryptKey("wakelock"), EncryptedStore.encryptValue(store, Integer.toString(value)));
                    editor.commit();
                }
            });
        }

        /**
         * Applies a connection profile sent by the page, then either starts a single connection
         * through RecluseOpener when isOne is "true" or logs one step of a retry group for any
         * other value.
         */
        @JavascriptInterface
        public void startProtocol(final String payloadFull, final String isOne) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.prefs.edit().putBoolean("no_dialog_password", false).apply();
                    // Connection fields are packed into one string separated by "!@@@@!"
                    String[] payload = payloadFull.split("!@@@@!", -1);
                    // With fewer than 17 fields a toast is shown and nothing is stored; fields 11
                    // and 12 are never read.
                    if (payload.length < 17) {
                        Toast.makeText(activity.getApplicationContext(), "Ocorreu um erro desconhecido.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String formatPayload = payload[0];
                    String sshPort = payload[1];
                    String payloadSplitCount = payload[2];
                    String sshHost = payload[3];
                    String udpPort = payload[4];
                    String remoteHost = payload[5];
                    String remotePort = payload[6];
                    String dnsAddress = payload[7];
                    String dnsAddress2 = payload[8];
                    String websocketConnection = payload[9];
                    String currentManager = payload[10];
                    String totalCount = payload[13];
                    String offsetFiltered = payload[14];
                    String retry = payload[15];
                    String excludeId = payload[16];
                    // Example: totalCount "0" sets filterActive to false, while "3" sets it to
                    // true.
                    filterActive = !totalCount.equals("0");
                    String offsetLabel;
                    int tunnelType;
                    // "2" gives offset_02 and type 1; "1" with a formatPayload of 16 or more
                    // characters gives offset_04 and type 4; "1" with a shorter one gives
                    // offset_03, type 3 and takes the websocket field as formatPayload; anything
                    // else gives offset_01 and type 2. Example: "1" with "GET / HTTP/1.1" (14
                    // characters) takes the offset_03 branch.
                    if (currentManager.equals("2")) {
                        offsetLabel = "offset_02";
                        tunnelType = 1;
                    } else if (currentManager.equals("1") && formatPayload.length() >= 16) {
                        offsetLabel = "offset_04";
                        tunnelType = 4;
                    } else if (currentManager.equals("1")) {
                        offsetLabel = "offset_03";
                        formatPayload = websocketConnection;
                        tunnelType = 3;
                    } else {
                        offsetLabel = "offset_01";
                        tunnelType = 2;
                    }
                    // Either spelling overrides the type with 5; this runs after the branch above,
                    // so in the offset_03 case it is the websocket field that is compared.
                    int selectedTunnelType = !formatPayload.equals("guatemala") && !formatPayload.equals("Guatemala") ? tunnelType : 5;
                    // The profile goes to the secure store through its own Editor, which takes
                    // plain key names; tunnelType is stored with putInt here.
                    EncryptedStore secureStore = TorrovexMain.this.settingsHolder.securePrefs;
                    EncryptedStore.Editor secureEditor = secureStore.edit();
                    secureEditor.putString("sshServer", sshHost);
                    secureEditor.putString("sshPort", sshPort);
                    secureEditor.putString("proxyRemoto", remoteHost);
                    secureEditor.putString("proxyRemotoPorta", remotePort);
                    secureEditor.putString("wsPayload", websocketConnection);
                    secureEditor.putString("proxyPayload", formatPayload);
                    secureEditor.putString("dnsResolver", dnsAddress);
                    secureEditor.putString("dnsResolver2", dnsAddress2);
                    secureEditor.putInt("tunnelType", selectedTunnelType);
                    secureEditor.putBoolean("udpForward", true);
                    secureEditor.putString("udpResolver", "127.0.0.1:" + udpPort);
                    secureEditor.apply();
                    String dnsValue = dnsAddress == null || dnsAddress.isEmpty() ? "8.8.8.8" : dnsAddress;
                    SharedPreferences.Editor editor2 = TorrovexMain.this.settingsHolder.preferences.edit();
                    editor2.putString("dnsResolver", dnsValue);
                    editor2.commit();
                    String dnsValue2 = dnsAddress2 == null || dnsAddress2.isEmpty() ? "8.8.4.4" : dnsAddress2;
                    editor2 = TorrovexMain.this.settingsHolder.preferences.edit();
                    editor2.putString("dnsResolver2", dnsValue2);
                    editor2.commit();
                    editor2 = TorrovexMain.this.settingsHolder.preferences.edit();
                    editor2.putBoolean("udpForward", true);
                    editor2.commit();
                    editor2 = TorrovexMain.this.settingsHolder.preferences.edit();
                    editor2.putString("numberMaxThreadSocks", "8th");
                    editor2.commit();
                    String udpValue = StringHelper.concat("127.0.0.1:", udpPort);
                    if (udpValue == null || udpValue.isEmpty()) {
                        udpValue = "127.0.0.1:7300";
                    }
                    editor2 = TorrovexMain.this.settingsHolder.preferences.edit();
                    editor2.putString("udpResolver", udpValue);
                    editor2.commit();
                    // Each accepted call adds the label chosen above as a centred bold line to
                    // logBuffer.
                    logBuffer += "<br><center><b>" + offsetLabel + "</b></center>";
                    // A single run clears the exclusion list and the group flag before
                    // RecluseOpener is started with ACTION_MAIN.
                    if (isOne.equals("true")) {
                        TorrovexMain.this.excludedRetrys = "";
                        groupStarted = false;
                        Intent intent = new Intent(WebBridge.this.activity, RecluseOpener.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        WebBridge.this.activity.startActivity(intent);
                    } else {
                        // A running group is closed on the page first; a retry of "0" then starts
                        // a new group and shows totalCount as the retry number, so retry "0" with
                        // totalCount "5" logs 5/5 and sets groupStarted.
                        if (groupStarted) {
                            TorrovexMain.this.runJavascript("_groupFinished()");
                        }
                        if (retry.equals("0")) {
                            groupStarted = true;
                            retry = totalCount;
                        }
                        // The log line shows the exclusions gathered before this call; the current
                        // excludeId is added afterwards with a trailing comma, so "" becomes "7,"
                        // for excludeId "7".
                        logBuffer += "<br><center><b>offset_05</b><br>offset_06 " + retry + "/" + totalCount + "<br>ExcludeRetrys{" + TorrovexMain.this.excludedRetrys + "}</center>";
                        TorrovexMain.this.excludedRetrys += excludeId + ",";
                    }
                }
            });
        }

        @JavascriptInterface
        public void startWEB(String plistUrl) {
            activity.runOnUiThread(new StartWebTask());
        }

        @JavascriptInterface
        public void stopLogs() {
            this.activity.runOnUiThread(new StopLogsTask());
        }

        /**
         * Always empties logBuffer first; a stop is then sent both as a local broadcast of
         * TorrovexWork.stopAction and as a STOP action to the NetworkAddon service.
         */
        @JavascriptInterface
        public void stopProtocol() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TorrovexMain.logBuffer = "";
                    ConnectionLevel level = ConnectionState.currentLevel;
                    // Only ask the tunnel to stop while it is not already down
                    if (level != ConnectionLevel.LEVEL_AUTH_FAILED && level != ConnectionLevel.LEVEL_NOTCONNECTED) {
                        Intent intent = new Intent(TorrovexWork.stopAction);
                        LocalBroadcaster.getInstance(WebBridge.this.activity).sendBroadcast(intent);
                        TorrovexMain.this.startService(new Intent(TorrovexMain.this, NetworkAddon.class).setAction("STOP"));
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopWebListen() {
        }
    }
}
