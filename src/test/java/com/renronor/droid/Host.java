/*
 * Starts a local DispatchServer and points the JVM's HTTP proxy properties at it, so every
 * plain-HTTP request the app makes reaches that server whatever host it names. reset clears the
 * app's static fields between tests. launch builds HelloWorldActivity and, while no service is
 * bound, creates ToolsService and registers its binder for bindService. login, answer, dataWedge
 * and click then drive the UI. answer, dataWedge and click end by idling the main looper, and
 * login waits when given a trip count, because the app's results only run once that looper is
 * pumped.
 */
package com.renronor.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import dispatch.DispatchServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part, shared by the tests and the start: the dispatch stand-in reached through the
 * JVM's proxy settings, the system's part of starting and binding ToolsService, and the main
 * looper kept running while the app's threads work.
 */
class Host {
    /**
     * Static so the test classes, launch and reset all see one set of objects. startServer
     * replaces server and port for each test.
     */
    static DispatchServer server;
    /**
     * Set only by a launch that found HelloWorldActivity.toolsService null. A later launch in the
     * same test leaves it pointing at the service already bound.
     */
    static ServiceController<ToolsService> service;
    /**
     * The controller of the latest launch, kept so tests can deliver new intents to that activity.
     */
    static ActivityController<HelloWorldActivity> controller;
    /**
     * Kept so a test that proxies to another port can switch back with proxyTo(Host.port).
     */
    static int port;

    static DispatchServer startServer() throws Exception {
        // The data file is found under the basedir property, or under the parent directory when
        // that is unset. Uploads go to a new temp folder each time.
        server = new DispatchServer(new File(System.getProperty("basedir", ".."), "stubs/dispatch/dispatch-data.txt"),
                Files.createTempDirectory("uploads").toFile());
        // start(0) takes any free port. That port becomes the proxy, so requests to absolute URLs
        // land here.
        proxyTo(port = server.start(0));
        return server;
    }

    static void proxyTo(int port) {
        // These properties are JVM-wide, so they apply to every later HTTP request in the process,
        // including those from the app's threads.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** Clears what a previous run left in the app's static fields, as a new process would. */
    static void reset() {
        // stopGps and disarm run before the references are nulled, since nothing can reach these
        // objects once the fields are cleared.
        if (BBTools42.self != null) BBTools42.self.stopGps();
        if (BBTools.idsThread != null) BBTools.idsThread.disarm();
        BBTools.idsThread = null;
        BBTools42.self = null;
        BBTools.log = null;
        BBTools.loggedIn = false;
        BBTools.SORTED.clear();
        BBTools.UPDATES = new ArrayList();
        BBTools.LOCATIONS = new ArrayList();
        BBTools.TEXT_MESSAGES = new Vector();
        BBTools.USERS = null;
        BBTools.CHARGES_DEFS = null;
        BBTools.server = BBTools.SERVERS[0];
        BBTools.TRIP_VISIBILITY_CURRENT = BBTools.TRIP_VISIBILITY_ALL;
        HelloWorldActivity.SORT_PRIMARY = HelloWorldActivity.SORT_STATUS;
        HelloWorldActivity.SORT_SECONDARY = HelloWorldActivity.SORT_ID;
        HelloWorldActivity.tools = null;
        HelloWorldActivity.toolsService = null;
        ToolsService.locationListener = null;
        new ToolsService().setTools(null);
        ToolsWindowProxy.main = null;
    }

    /** Starts HelloWorldActivity as the launcher does and plays the system's part for ToolsService. */
    static HelloWorldActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity is built, so its checks see them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the first launch after reset creates a service. A later launch reuses the bound
        // one, and service keeps the earlier controller.
        if (HelloWorldActivity.toolsService == null) {
            service = Robolectric.buildService(ToolsService.class).create();
            // Robolectric does not bind real services. Registering this ComponentName with the
            // binder from onBind makes the app's bindService connect to this one instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ToolsService.class),
                    service.get().onBind(new Intent(app, ToolsService.class)));
        }
        // setup runs the lifecycle up to resumed, but the app finishes its work on its own
        // threads, so the looper is pumped until flipper is set.
        controller = Robolectric.buildActivity(HelloWorldActivity.class, intent).setup();
        HelloWorldActivity main = controller.get();
        waitFor(() -> main.flipper != null);
        Intent started = shadowOf(app).getNextStartedService();
        // A startService request from the activity is delivered to the same service instance as
        // onStartCommand, with flags 0 and start id 1.
        if (started != null) service.withIntent(started).startCommand(0, 1);
        return main;
    }

    static HelloWorldActivity launch() {
        // The intent the home screen sends: MAIN with the LAUNCHER category.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HelloWorldActivity.class));
    }

    /** Types the login form and presses Login, then waits for the trips to show. */
    static void login(HelloWorldActivity main, String account, String user, String pass, int trips) {
        ((EditText) main.findViewById(R.id.account_edit)).setText(account);
        ((EditText) main.findViewById(R.id.username_edit)).setText(user);
        ((EditText) main.findViewById(R.id.password_edit)).setText(pass);
        main.findViewById(R.id.ok_button).performClick();
        // A negative count skips the wait, for logins that must fail. Otherwise the call returns
        // once the list holds exactly that many rows and the flipper shows child 0.
        if (trips >= 0) waitFor(() -> main.tripAdapter.getCount() == trips && main.flipper.getDisplayedChild() == 0);
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        idle();
    }

    /** Presses a button of the dialog shown last that finishes HelloWorldActivity, which ends with System.exit(0). */
    static void answerExiting(int button) {
        SecurityManager before = System.getSecurityManager();
        // Exits are turned into a SecurityException that carries the status. Every other
        // permission check is allowed so the rest of the test runs normally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            answer(button);
            // Reached only if the click returned without calling System.exit.
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is restored even when the assertion fails, so later tests can
            // exit normally.
            System.setSecurityManager(before);
        }
    }

    /** A scan from the DataWedge scanner, which broadcasts it. */
    static void dataWedge(String scan) {
        // The scan arrives as the scanner's broadcast: the IDSSCANACTION action with the scanned
        // text and a Code 128 label type as extras.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("IDSSCANACTION")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", scan)
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-CODE128"));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // Waits at most 40 seconds. The looper is idled before each check because app threads post
        // their results to it, and Robolectric only runs those when idled. Between checks it
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and it then fails as a timeout.
                break;
            }
        }
        fail("timed out waiting");
    }

    static void click(View v) {
        v.performClick();
        idle();
    }
}
