/*
 * Robolectric tests of TorrovexMain that call the same bridge object the page uses, plus
 * connection tests that run the whole chain against an SSH server started in-process. Each test
 * first resets the statics that the app keeps across instances, namely the log buffer, group flag,
 * status string and level, and then launches a fresh activity. The connection tests play Android's
 * part by hand: connect builds RecluseOpener from the intent the activity started, then
 * NetworkAddon from the intent the opener started, and waits for the worker. The server listens on
 * a free local port and accepts only the password login demo/right.
 */
package com.torrovex.dsls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.torrovex.dsl.R;
import com.torrovex.dsls.addons.NetworkAddon;
import com.torrovex.online.RecluseOpener;
import com.torrovex.online.TorrovexWork;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import recursive.atlantusnetwork.prefs.PreferenceStore;
import recursive.atlantusnetwork.runtime.AppRuntime;
import recursive.atlantusnetwork.secure.EncryptedStore;
import recursive.atlantusnetwork.status.ConnectionLevel;
import recursive.atlantusnetwork.status.ConnectionState;

@RunWith(RobolectricTestRunner.class)
public class TorrovexMainTest {
    ActivityController<TorrovexMain> controller;
    TorrovexMain main;
    /**
     * Taken from the WebView under the name the page uses, so calls here follow the same path as
     * the page's calls.
     */
    TorrovexMain.WebBridge bridge;

    // The 17 fields that the page packs into startProtocol's first argument
    static String payload(String sshPort, String udpPort, String proxyHost, String proxyPort, String manager, String retry) {
        // Fields are joined with !@@@@!, and the assertions below tie index 1 to sshPort, 3 to
        // sshServer, 5 to proxyRemoto, 9 to proxyPayload and 13 to tunnelType.
        return String.join("!@@@@!", "GET /", sshPort, "0", "127.0.0.1", udpPort, proxyHost, proxyPort,
                "1.1.1.1", "", "ws-payload", manager, "", "", "3", "0", retry, "9");
    }

    @Before
    public void launch() {
        // These statics survive between tests in one JVM; resetting them first makes every test
        // start disconnected with an empty log.
        TorrovexMain.logBuffer = "";
        TorrovexMain.groupStarted = false;
        TorrovexWork.networkStatus = ConnectionLevel.LEVEL_NOTCONNECTED.name();
        ConnectionState.currentLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
        // setup runs create, start and resume, so the page load and the first-launch defaults have
        // already happened before any test body runs.
        this.controller = Robolectric.buildActivity(TorrovexMain.class).setup();
        this.main = this.controller.get();
        this.bridge = (TorrovexMain.WebBridge) shadowOf(webView()).getJavascriptInterface("TorrovexRouter");
    }

    @After
    public void close() {
        // Only the activity is paused after each test; the SSH server stays up for the whole
        // class.
        this.controller.pause();
    }

    WebView webView() {
        return this.main.findViewById(R.id.applicationRender);
    }

    String page() {
        // Each bridge reply is a javascript: URL loaded into the WebView, so the latest reply
        // shows up here.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    EncryptedStore store() {
        return this.main.settingsHolder.securePrefs;
    }

    Intent lastStarted() {
        // Takes the next intent from the shadow's queue, so two calls return two successive
        // started activities.
        return shadowOf(this.main).getNextStartedActivity();
    }

    @Test
    public void launchLoadsThePageAndWritesTheDefaults() {
        // AppRuntime.instance has been set by the time launch finishes.
        assertNotNull(AppRuntime.instance);
        assertEquals("https://renderview.app.example/index.html?cd=" + this.main.getString(R.string.a_uskey), page());
        // First launch writes defaults to the default preferences and to the encrypted store, then
        // turns the Provide_Init flag off.
        assertEquals("127.0.0.1:7100", PreferenceStore.getDefault(this.main).getString("udpResolver", null));
        assertFalse(this.main.getSharedPreferences("TorrovexGlobalSettings", 0).getBoolean("Provide_Init", true));
        assertEquals("2", store().getString("tunnelType", null));
        assertEquals("false", store().getString("usarDefaultPayload", null));
        // The battery-optimisation request is the first activity that launch starts.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", lastStarted().getAction());
    }

    @Test
    public void concluseRuntimeHidesTheCoverThenSendsTheStatus() {
        // Set directly, so the delayed reply carries a known value.
        TorrovexWork.networkStatus = "LEVEL_CONNECTED";
        this.bridge.concluseRuntime();
        assertEquals(View.GONE, this.main.findViewById(R.id.applicationUpdate).getVisibility());
        assertEquals("true", store().getString("Provide_Runtime", null));
        // The reply is delayed: it hasn't been sent after 600 ms of looper time but has after 660
        // ms, which bounds the delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(page().startsWith("javascript:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_CONNECTED')", page());
    }

    @Test
    public void pingStatusSendsTheStatus() {
        TorrovexWork.networkStatus = "LEVEL_CONNECTING";
        // pingStatus answers at once, without any looper idling.
        this.bridge.pingStatus();
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_CONNECTING')", page());
    }

    @Test
    public void injectedLogsAreSentBack() {
        this.bridge.injectLog("<b>a</b>");
        this.bridge.injectLog("b");
        // Injected logs are joined with no separator and sent back in a template literal together
        // with the caller's id, 7 here.
        this.bridge.receiveLogs("7");
        assertEquals("javascript:sendLogs(`<b>a</b>b`, '7');", page());
    }

    @Test
    public void runPackageStartsAnInstalledAppOrReportsTheError() {
        // An unknown package makes the page run _packageError, while the app's own package
        // launches TorrovexMain.
        this.bridge.RunPackage("com.example.absent");
        assertEquals("javascript:_packageError()", page());
        this.bridge.RunPackage(this.main.getPackageName());
        assertEquals(TorrovexMain.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void apnSettingsOpensTheSettings() {
        this.bridge.apnSettings();
        assertEquals("android.settings.APN_SETTINGS", lastStarted().getAction());
    }

    @Test
    public void openLinkViewsTheUrl() {
        this.bridge.openLink("https://example.org/help");
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
    }

    @Test
    public void minimizeMovesTheTaskBack() {
        this.bridge.minimize();
        assertTrue(shadowOf(this.main).isTaskMovedToBack());
    }

    @Test
    public void exitStopsTheServicesAndFinishes() {
        // Reports NetworkAddon as running, so exit finds a service to stop.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(this.main, NetworkAddon.class);
        shadowOf(this.main.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        // exit ends with System.exit(0), which ExitCatcher turns into a SecurityException; the
        // effects that came before it are checked afterwards.
        System.setSecurityManager(new PageHost.ExitCatcher());
        try {
            this.bridge.exit();
        } catch (SecurityException expected) {
            assertEquals("System.exit(0)", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The stop request names the same component that was reported as running.
        assertEquals(info.service, shadowOf(this.main).getNextStoppedService().getComponent());
        assertTrue(this.main.isFinishing());
    }

    @Test
    public void backButtonGoesToThePage() {
        // The back press isn't handled natively; it is passed to the page's _deviceBackButton.
        this.main.onBackPressed();
        assertEquals("javascript:_deviceBackButton()", page());
    }

    @Test
    public void protocolAccessIsStoredEncrypted() {
        this.bridge.registerProtocolAccess("demo", "s3cret");
        assertEquals("demo", store().getString("sshUser", null));
        assertEquals("s3cret", store().getString("sshPass", null));
        // The raw file holds neither the plaintext value nor the plaintext name, because
        // EncryptedStore encrypts both.
        String raw = store().backing.getAll().toString();
        assertFalse(raw.contains("s3cret") || raw.contains("sshPass"));
    }

    @Test
    public void registerToastShowsTheText() {
        this.bridge.registerToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ipv6AndWakelockAreStoredAsOneOrZero() {
        // The page's "true" and "false" are stored as "1" and "0", the form in which TorrovexWork
        // checks the wake lock setting.
        this.bridge.setIpv6("true");
        this.bridge.setWakelock("false");
        assertEquals("1", store().getString("ipv6", null));
        assertEquals("0", store().getString("wakelock", null));
    }

    @Test
    public void startProtocolStoresTheSettingsAndOpensTheConnection() {
        this.bridge.startProtocol(payload("2222", "", "proxy.local", "8080", "1", "0"), "true");
        assertEquals("127.0.0.1", store().getString("sshServer", null));
        assertEquals("2222", store().getString("sshPort", null));
        assertEquals("proxy.local", store().getString("proxyRemoto", null));
        assertEquals("ws-payload", store().getString("proxyPayload", null));
        assertEquals("3", store().getString("tunnelType", null));
        // With the UDP field empty the resolver still gets port 7300, which differs from the
        // launch default of 7100.
        assertEquals("127.0.0.1:7300", this.main.settingsHolder.preferences.getString("udpResolver", null));
        assertTrue(TorrovexMain.logBuffer.contains("offset_03"));
        // Starting the protocol launches RecluseOpener, which starts the service in its turn.
        assertEquals(RecluseOpener.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void startProtocolInAGroupCountsTheRetries() {
        // With retry 0 the log shows 3/3 and the page is sent nothing; with retry 2 the log shows
        // 2/3 and the page is told that the group has finished.
        this.bridge.startProtocol(payload("22", "7400", "", "", "2", "0"), "false");
        assertTrue(TorrovexMain.logBuffer.contains("offset_02"));
        assertTrue(TorrovexMain.logBuffer.contains("offset_06 3/3"));
        assertFalse(page().startsWith("javascript:"));
        this.bridge.startProtocol(payload("22", "7400", "", "", "2", "2"), "false");
        assertEquals("javascript:_groupFinished()", page());
        assertTrue(TorrovexMain.logBuffer.contains("offset_06 2/3<br>ExcludeRetrys{-Nada filtrado-9,}"));
    }

    @Test
    public void startProtocolWithTooFewFieldsShowsTheError() {
        // Payloads with 1 and with 3 fields both show the error toast and store nothing, so
        // sshServer stays unset.
        this.bridge.startProtocol("garbled", "true");
        this.bridge.startProtocol("GET /!@@@@!22!@@@@!0", "true");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Ocorreu um erro desconhecido.", ShadowToast.getTextOfLatestToast());
        assertNull(store().getString("sshServer", null));
        // Empty trailing fields still count
        this.bridge.startProtocol(payload("22", "7400", "", "", "2", "0").replace("!@@@@!9", "!@@@@!"), "false");
        // A stored sshPort of 22 shows that the payload with an empty last field was accepted.
        assertEquals("22", store().getString("sshPort", null));
    }

    @Test
    public void stopProtocolWhileNotConnectedOnlyClearsTheLog() {
        TorrovexMain.logBuffer = "old";
        // While not connected, stopProtocol only empties the log and starts no service.
        this.bridge.stopProtocol();
        assertEquals("", TorrovexMain.logBuffer);
        assertNull(shadowOf(this.main).getNextStartedService());
    }

    @Test
    public void crashHandlerHandsTheExceptionOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Installed before launch so that the handler the activity sets up captures it as the
        // previous one; the same throwable must arrive here unchanged.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        try {
            Robolectric.buildActivity(TorrovexMain.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    // Connecting and stopping against an SSH server on 127.0.0.1
    static SshServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, which the tests read back with getPort.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the pair demo/right authenticates, so "wrong" yields JSch's auth failure.
        server.setPasswordAuthenticator((user, password, session) -> user.equals("demo") && password.equals("right"));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // stop(true) closes the server at once, without waiting for open sessions.
        server.stop(true);
    }

    // Plays Android's part: builds the opener and the service that the app starts
    ServiceController<NetworkAddon> connect(String password, String proxyHost, String proxyPort) {
        // Credentials are stored first, because the worker at the end of the chain reads them only
        // when it runs.
        this.bridge.registerProtocolAccess("demo", password);
        this.bridge.startProtocol(payload(String.valueOf(server.getPort()), "7300", proxyHost, proxyPort, "0", "0"), "true");
        // Building the opener starts the service, whose intent the next line takes from the shadow
        // queue.
        Robolectric.buildActivity(RecluseOpener.class, lastStarted()).setup();
        ServiceController<NetworkAddon> service = Robolectric.buildService(NetworkAddon.class,
                shadowOf(this.main).getNextStartedService()).create().startCommand(0, 1);
        TorrovexWork work = service.get().work;
        // Waits up to 20 s until either the worker has ended, which means it failed, or the page
        // has been sent the connected status.
        waitUntil(() -> !work.isAlive() || page().contains("LEVEL_CONNECTED"));
        return service;
    }

    static void waitUntil(BooleanSupplier done) {
        // Each round runs the posted main-thread tasks, then yields so the worker can move on;
        // reaching the deadline doesn't fail the test by itself.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // A final idle delivers whatever the worker posted in the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightPasswordConnectsUntilStopProtocol() {
        // Set before connecting, because the worker reads this setting only once, right after the
        // connect succeeds.
        this.bridge.setWakelock("true");
        ServiceController<NetworkAddon> service = connect("right", "", "");
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_CONNECTED')", page());
        assertEquals("LEVEL_CONNECTED", TorrovexWork.networkStatus);
        assertTrue(TorrovexMain.logBuffer.contains("Conectado"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // stopProtocol starts the service with a STOP intent, which the test delivers as Android
        // would.
        this.bridge.stopProtocol();
        Intent stop = shadowOf(this.main).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        TorrovexWork work = service.get().work;
        // The worker's end is awaited separately, because stopping the service doesn't end the
        // thread.
        waitUntil(() -> !work.isAlive());
        // The final report from finally sets NOTCONNECTED and sends it to the page, and the wake
        // lock is released in the same block.
        assertEquals(ConnectionLevel.LEVEL_NOTCONNECTED, ConnectionState.currentLevel);
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_NOTCONNECTED')", page());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void wrongPasswordEndsInAuthFailed() {
        connect("wrong", "", "");
        // JSch's "Auth fail" message maps to LEVEL_AUTH_FAILED in both the page reply and
        // ConnectionState.
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_AUTH_FAILED')", page());
        assertEquals(ConnectionLevel.LEVEL_AUTH_FAILED, ConnectionState.currentLevel);
    }

    @Test
    public void unreachableProxyEndsNotConnected() throws Exception {
        int closedPort;
        // The port is bound and released at once, so nothing listens there and the proxy connect
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connect("right", "127.0.0.1", String.valueOf(closedPort));
        assertEquals("javascript:StatusNetworkReceiver('LEVEL_NOTCONNECTED')", page());
        // The failure's text, which names ProxyHTTP, reaches the log through the worker's end
        // message.
        assertTrue(TorrovexMain.logBuffer.contains("ProxyHTTP"));
    }
}
