/*
 * Drives the real app from a script under Robolectric. Each script line becomes a reflective call
 * on the page bridge, and after every call settle runs the main looper, prints whatever changed
 * and builds the activities and services that the app asked for. The counters pageCalls and toasts
 * record how much output has already been printed, so each item appears once. The addon controller
 * and the work thread it yields are kept from line to line, so a later STOP reaches the same
 * service instance. ExitCatcher turns System.exit into an exception, which reflection wraps and
 * play catches.
 */
package com.torrovex.dsls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.torrovex.dsl.R;
import com.torrovex.dsls.addons.NetworkAddon;
import com.torrovex.online.TorrovexWork;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/*
 * The start. Stands in for the render page, a remote server that can't be had here, and for Android's
 * activity manager, under Robolectric: it launches the real TorrovexApplication and TorrovexMain, calls
 * the bridge that the activity registered as "TorrovexRouter" from the file -Dpage names, one call a
 * line (the method's name, then each argument in double quotes; # starts a comment; back presses the
 * back button), builds each
 * activity and service that the app starts from its intent, waits (20 s at most) while a connection is
 * being made, and prints what the page is sent, each Toast and each started intent.
 * Not part of the default test run: mvn -q test -Dtest=PageHost -Dpage=page-example.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class PageHost {
    /**
     * Captures each double-quoted argument without its quotes; for example, a line reading
     * registerToast "Hola" gives the list ["Hola"], and text outside quotes is ignored.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"");
    private ServiceController<NetworkAddon> addon;
    private int pageCalls;
    private int toasts;
    /**
     * Worker from the latest start command; connecting() watches it.
     */
    private TorrovexWork work;

    @Test
    public void play() throws Exception {
        TorrovexMain main = Robolectric.buildActivity(TorrovexMain.class).setup().get();
        // The same object that the activity registered on its WebView; later lines find methods on
        // its class by name.
        Object bridge = shadowOf((WebView) main.findViewById(R.id.applicationRender)).getJavascriptInterface("TorrovexRouter");
        // Installed after setup, so an exit called from the bridge throws instead of ending the
        // JVM; the finally block removes it again.
        System.setSecurityManager(new ExitCatcher());
        try {
            // Prints what the launch itself produced before the first script line runs.
            settle();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
                // Only the first word names the method; for example, "back" on its own presses the
                // back button.
                String name = line.trim().split("\\s", 2)[0];
                if (name.isEmpty() || name.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                List<String> arguments = new ArrayList<>();
                for (Matcher matcher = ARGUMENT.matcher(line); matcher.find(); ) {
                    arguments.add(matcher.group(1));
                }
                // back is handled before the bridge lookup, so a bridge method of the same name
                // and arity would also be called.
                boolean called = name.equals("back");
                if (called) {
                    main.onBackPressed();
                }
                // Every public method with a matching name and argument count is invoked,
                // overloads included, always with String arguments.
                for (Method method : bridge.getClass().getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == arguments.size()) {
                        method.invoke(bridge, arguments.toArray());
                        called = true;
                    }
                }
                if (!called) {
                    System.out.println("the bridge has no " + name + " with " + arguments.size() + " arguments");
                }
                settle();
            }
        } catch (InvocationTargetException ex) {
            settle();
            System.out.println("process ended: " + ex.getCause().getMessage());
        } finally {
            // Restored even on failure, so later code in the same JVM can exit normally.
            System.setSecurityManager(null);
        }
    }

    // Runs the main thread's tasks, builds what the app started and waits while a connection is made
    private void settle() throws Exception {
        // One deadline of 20 s covers the whole wait, not each round.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Each round moves the paused main looper 700 ms forward in virtual time, so tasks
            // posted with a shorter delay run in that round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            startRequested();
            // A real sleep gives the worker thread time to progress between rounds.
            Thread.sleep(50);
        } while (connecting() && System.currentTimeMillis() < end);
        // One more pass after the loop picks up what the final report posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        startRequested();
    }

    private boolean connecting() {
        // True while the worker is alive and either a stop is under way or the last URL the page
        // got isn't the connected status; "LEVEL_NOTCONNECTED" doesn't contain "LEVEL_CONNECTED",
        // so only the connected report ends the wait early.
        return this.work != null && this.work.isAlive() && (this.work.stopped
                || !PageRecorder.loaded.get(PageRecorder.loaded.size() - 1).contains("LEVEL_CONNECTED"));
    }

    private void startRequested() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // pageCalls indexes into the shared recorder list, so only URLs added since the last pass
        // are printed.
        for (; this.pageCalls < PageRecorder.loaded.size(); this.pageCalls++) {
            System.out.println("page is sent: " + PageRecorder.loaded.get(this.pageCalls));
        }
        // Only the latest toast's text is available, so if two toasts show in one pass only the
        // second one prints.
        if (ShadowToast.shownToastCount() > this.toasts) {
            this.toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent);
            // Implicit intents, such as settings actions, have no component and are only printed;
            // explicit ones are built as the named activity, for example RecluseOpener, whose
            // service start is picked up by the loop below in the same pass.
            if (intent.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + intent);
            // Created on the first start and then reused, so later starts, STOP included, reach
            // the same service instance.
            if (this.addon == null) {
                this.addon = Robolectric.buildService(NetworkAddon.class, intent).create();
            }
            // Read after every start command; after STOP it is still the earlier worker, since
            // onStartCommand doesn't replace it then.
            this.work = this.addon.withIntent(intent).startCommand(0, 1).get().work;
        }
        // Either a self-stop or a stop requested by the app tears the controller down, and the
        // next start builds a fresh service.
        if (this.addon != null && (shadowOf(this.addon.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
            this.addon.destroy();
            this.addon = null;
            System.out.println("service stopped: " + NetworkAddon.class.getName());
        }
        // Keeps the ActivityManager shadow in step with the host, so app code that lists running
        // services sees NetworkAddon only while a controller exists.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NetworkAddon.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                this.addon == null ? Collections.emptyList() : Collections.singletonList(running));
    }

    // exit ends the process: the host reports it instead of losing its own output
    static final class ExitCatcher extends SecurityManager {
        /**
         * Allowing every permission keeps the rest of the run working, including the later call
         * that removes this manager.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message, so play can print which exit code the app used.
            throw new SecurityException("System.exit(" + status + ")");
        }
    }
}
