/*
 * End-to-end tests that drive the app's activities, ToolsService and BBTools against the
 * DispatchServer started in setUp. They check the screens and also the server's record of trips,
 * queries, positions and uploads. Each test starts from Host.reset, usually launches and logs in
 * through Host, and then changes server.trips directly. It then either waits for the app's own
 * polling or calls poll(null) to make it fetch. tearDown stops the server, and the next setUp
 * starts another on a new free port.
 */
package com.renronor.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of JOBS.md, through the app's own classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    DispatchServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Static app state is cleared before the new server exists and the proxy is moved to it.
        Host.reset();
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Launch plus a successful login with the password secret. It returns once the given number of
     * rows shows.
     */
    HelloWorldActivity loggedIn(String account, String user, int trips) {
        HelloWorldActivity main = Host.launch();
        Host.login(main, account, user, "secret", trips);
        return main;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    long vibrated() {
        // Reads the last vibration length from Robolectric's Vibrator shadow. The tests expect
        // 1000 ms for a new trip and for a message.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Opens the trip of a row as a tap does, and the trip screen it starts. */
    SignatureActivity openRow(HelloWorldActivity main, int row) {
        // The tap passes a null view and uses the row as both position and id. The activity only
        // records the SignatureActivity start, so the test builds that screen itself from the
        // recorded intent.
        main.tripList.performItemClick(null, row, row);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SignatureActivity.class, started).setup().get();
    }

    /**
     * Takes x,y pairs. The first pair is a DOWN, later pairs are MOVEs, and the last pair is sent
     * again as UP, so 10,20,60,80 gives DOWN(10,20), MOVE(60,80), UP(60,80). The array needs a
     * non-zero, even count.
     */
    static void sign(View pad, int... points) {
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points[i], points[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
    }

    /**
     * Start, service and saved login.
     */
    @Test
    public void startBindsTheServiceFillsTheLoginFromTheSavedSettingsAndOffersANewerVersion() throws Exception {
        Properties saved = new Properties();
        // The settings file the app reads when it starts. serverIndex 2 must come back as the
        // third spinner entry.
        saved.setProperty("server", "users");
        saved.setProperty("serverIndex", "2");
        saved.setProperty("accountId", "ACME");
        saved.setProperty("userId", "dave");
        saved.setProperty("pass", "secret");
        try (FileOutputStream out = app.openFileOutput("ids_droid.conf", Context.MODE_PRIVATE)) {
            saved.store(out, null);
        }
        // A newer version on the server should bring up the update dialog. Accepting it leads to
        // the 1.60 apk link checked at the end.
        server.files.put("droid_version", "1,60\n".getBytes());
        HelloWorldActivity main = Host.launch();

        ToolsService service = Host.service.get();
        // A foreground notification and a held wake lock show the service was started as well as
        // bound.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(ToolsService.locationListener);
        // The activity, the service and BBTools42 must share a single tools instance.
        assertTrue(HelloWorldActivity.tools == service.getTools() && HelloWorldActivity.tools == BBTools42.getInstance());
        // Child 1 is the login form, filled from the saved settings rather than typed.
        assertEquals(1, main.flipper.getDisplayedChild());
        assertEquals("ACME", main.accountField.getText().toString());
        assertEquals("dave", main.usernameField.getText().toString());
        assertEquals(2, main.serverSpinner.getSelectedItemPosition());
        assertEquals("http://users.courier-host.example/ids/test/", BBTools.server);
        assertEquals("Updates Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Destroying the service must release the wake lock and drop the location listener.
        Host.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(ToolsService.locationListener);
        // Accepting the update finishes the activity, which exits with 0. The download is then
        // started as an activity whose data is the apk's URL.
        Host.answerExiting(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.courier-downloads.example/droid/IDSDroid.1.60.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginShowsTheDriversTripsAndAWrongPasswordTheServersError() throws Exception {
        HelloWorldActivity main = Host.launch();
        // A count of -1 makes Host.login skip its wait, since this login fails and the trips never
        // show.
        Host.login(main, "ACME", "dave", "wrong", -1);
        Host.waitFor(() -> "Login Error: Wrong password for dave".equals(toast()));
        // The failed login leaves the form, child 1, on screen.
        assertEquals(1, main.flipper.getDisplayedChild());
        Host.login(main, "ACME", "dave", "secret", 2);
        // The title joins the app's version with the trip count.
        assertEquals("IDS Droid v1.54 - 2 trips", main.getTitle().toString());
        Properties saved = new Properties();
        saved.load(app.openFileInput("ids_droid.conf"));
        assertEquals("dave", saved.getProperty("userId"));
        // A successful login saves the user and the chosen server to the settings file.
        assertEquals("http://drivers.courier-host.example/ids/test/", saved.getProperty("server"));
        // Checks that the password is not part of any query the server logged.
        assertFalse(server.queries.toString().contains("&p="));
    }

    /**
     * Update polling and new trips.
     */
    @Test
    public void theUpdateThreadPollsAtTheProfilesPeriodAndNewTripsShowAndBeep() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        TextView name = (TextView) main.tripAdapter.getView(0, null, main.tripList).findViewById(R.id.tripListItemName);
        assertEquals("Acme Supplies", name.getText().toString());
        assertEquals(0xFF97CBFF, name.getCurrentTextColor());
        // The trips are edited under the server's monitor while the app may be polling them. T101
        // leaves dave, and T200 is given to him.
        synchronized (server) {
            server.trips.get("T101").put("driver", "sam");
            server.trips.get("T200").put("driver", "dave");
        }
        long polled = System.currentTimeMillis();
        Host.waitFor(() -> main.tripAdapter.getCount() == 2 && main.tripAdapter.getItem(0).tripId.equals("T100")
                && main.tripAdapter.getItem(1).tripId.equals("T200"));
        // The change shows no sooner than 10 s after the edit, so the list came from the update
        // thread's next scheduled poll, not from one made at once.
        assertTrue(System.currentTimeMillis() - polled > 10000);
        // A newly arrived trip makes a 1000 ms vibration.
        Host.waitFor(() -> vibrated() == 1000);
    }

    @Test
    public void visibilityAndSortSpinnersChooseAndOrderTheRows() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        assertEquals("T100", main.tripAdapter.getItem(0).tripId);
        // Sorting first by due time moves T101 ahead of T100.
        main.sortASpinner.setSelection(HelloWorldActivity.SORT_DUE);
        Host.waitFor(() -> main.tripAdapter.getItem(0).tripId.equals("T101"));
        // The pickup filter and the new filter each leave only T100 for this data.
        main.visibilitySpinner.setSelection(BBTools.TRIP_VISIBILITY_PU);
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T100"));
        main.visibilitySpinner.setSelection(BBTools.TRIP_VISIBILITY_NEW);
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T100"));
        // The sort change's toast is still the latest one, since the visibility changes showed
        // none after it.
        assertEquals("Sort changed to Due By, ID", toast());
    }

    @Test
    public void searchShowsTheMatchesOpensAnExactTripAndBackClearsIt() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        // The menu item must exist and be handled. The search itself arrives as a new
        // ACTION_SEARCH launch, as the search system would send it.
        assertTrue(shadowOf(main).clickMenuItem(R.id.search_menu));
        // The service is already bound, so this launch skips creating one.
        HelloWorldActivity found = Host.launch(new Intent(Intent.ACTION_SEARCH).setClass(app, HelloWorldActivity.class)
                .putExtra(android.app.SearchManager.QUERY, "yew"));
        Host.waitFor(() -> found.getTitle().toString().endsWith("(1 results for yew)"));
        assertEquals(1, found.tripAdapter.getCount());
        assertEquals("T100", found.tripAdapter.getItem(0).tripId);
        // Back on a search result clears the filter and shows both trips again.
        found.onBackPressed();
        Host.idle();
        assertEquals("Search Cleared", toast());
        assertEquals(2, found.tripAdapter.getCount());
        // A query equal to a trip id opens that trip's screen instead of filtering the list.
        HelloWorldActivity exact = Host.launch(new Intent(Intent.ACTION_SEARCH).setClass(app, HelloWorldActivity.class)
                .putExtra(android.app.SearchManager.QUERY, "T101"));
        Intent trip = shadowOf(exact).getNextStartedActivity();
        assertEquals("T101", trip.getStringExtra("tripId"));
    }

    @Test
    public void scansFromTheScannerAppAndDataWedgeFilterTheListAndNewIntentsToast() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers a resolver for the ZXing SCAN intent so the app finds a scanner to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        Host.click(main.findViewById(R.id.scan_button));
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scan result comes back as the scanner would return it, with the text PO-1 and format
        // CODE_128.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "PO-1").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T100"));
        // Back clears the filter so the next scan searches all trips again.
        main.onBackPressed();
        Host.dataWedge("birch");
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T101"));
        assertTrue(main.getTitle().toString().endsWith("(1 results for birch)"));

        Intent wedge = new Intent().putExtra("com.motorolasolutions.emdk.datawedge.data_string", "T100")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-CODE128");
        // Each activity gets the scan's extras as a new intent and answers with a toast tagged by
        // its own prefix: HWA, SIG or DET.
        Host.controller.newIntent(wedge);
        assertEquals("HWA Scan type LABEL-TYPE-CODE128, value: T100", toast());
        Robolectric.buildActivity(SignatureActivity.class, new Intent().putExtra("trip", main.tripAdapter.getItem(0))).setup().newIntent(wedge);
        assertEquals("SIG Scan type LABEL-TYPE-CODE128, value: T100", toast());
        Robolectric.buildActivity(DetailScreen.class).setup().newIntent(wedge);
        assertEquals("DET Scan type LABEL-TYPE-CODE128, value: T100", toast());
    }

    /**
     * Trip screen and pickup.
     */
    @Test
    public void theTripScreenSendsAReadReceiptShowsTheTripAndCompletesThePickupWithItsSignature() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        SignatureActivity screen = openRow(main, 0);
        // Opening the trip sends a read receipt, which the server stores as read=true.
        Host.waitFor(() -> "true".equals(server.trips.get("T100").get("read")));
        assertEquals("Acme Supplies", ((TextView) screen.findViewById(R.id.tripDetailItemName)).getText().toString());
        assertEquals("Yew Tree Florist", ((TextView) screen.findViewById(R.id.tripDetailOtherItemName)).getText().toString());
        assertEquals(" PU", ((TextView) screen.findViewById(R.id.action_button)).getText().toString());
        // Tapping the address asks first. Yes opens a geo: query built from the street, city and
        // region, with spaces and commas URL-encoded.
        Host.click(screen.findViewById(R.id.tripDetailItemAddress));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("geo:0,0?q=12%20Main%20St%2CSpringfield%2CAB", shadowOf(screen).getNextStartedActivity().getData().toString());

        ((EditText) screen.findViewById(R.id.podField)).setText("Ann Smith");
        PaintView pad = (PaintView) screen.findViewById(R.id.mView);
        // A hover before the strokes must not add a point. The stored signature has exactly the
        // two points from sign.
        pad.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0));
        sign(pad, 10, 20, 60, 80);
        Host.click(screen.findViewById(R.id.action_button));
        assertTrue(screen.isFinishing());
        // Completing the pickup leaves status 4 on the server.
        Host.waitFor(() -> "4".equals(server.trips.get("T100").get("status")));
        Map<String, String> trip = server.trips.get("T100");
        assertEquals("Ann Smith", trip.get("podName"));
        // Each point is kind:x:y, with 0 for a stroke start and 1 for a move. The UP adds no
        // point.
        assertEquals("0:10:20,1:60:80,", trip.get("signature"));
    }

    /** The media provider's part in turning the camera's file Uri into a content Uri. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns a file Uri for the path given as arg, under EXTRA_STREAM. The other operations
         * return null or 0 and are not used by the flow tested here.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPhotoBecomesThePodThumbnailAndIsUploadedAfterTheUpdate() throws Exception {
        // Registered under the media authority so the app's call on the media provider reaches
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        SignatureActivity screen = openRow(main, 0);
        // This item starts the camera, as the next assertions show. The intent is started for
        // result through main, not through the trip screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + 1));
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(HelloWorldActivity.tools.getCurrentBitmapPath());
        // No camera runs here, so the test writes a real 64x48 JPEG at the path the app handed
        // out.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // After the result, main opens the trip screen again, and that screen now shows the photo.
        Intent again = shadowOf(main).getNextStartedActivity();
        SignatureActivity withPhoto = Robolectric.buildActivity(SignatureActivity.class, again).setup().get();
        assertNotNull(((ImageView) withPhoto.findViewById(R.id.picView)).getDrawable());
        Host.click(withPhoto.findViewById(R.id.action_button));
        File uploaded = new File(server.uploads, "T100.jpg");
        // The test waits first for the file and then for its bytes, since the file can exist
        // before its content is written.
        Host.waitFor(uploaded::exists);
        Host.waitFor(() -> uploaded.length() > 0);
        assertEquals("4", server.trips.get("T100").get("status"));
    }

    @Test
    public void claimModeCollectsScansOnceAndClaimsThemOneByOne() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        // Claim mode shows the batch panel.
        assertTrue(shadowOf(main).clickMenuItem(R.id.claims_mode_menu));
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.batch_fl).getVisibility());
        Host.dataWedge("T200");
        // The same id scanned twice gives one row, because claims are collected once each.
        Host.dataWedge("T200");
        assertEquals(1, main.tripAdapter.getCount());
        // A claim row carries the scanned id in doCompany.
        assertEquals("T200", main.tripAdapter.getItem(0).doCompany);
        ((EditText) main.findViewById(R.id.batch_pod_field)).setText("Cal");
        Host.click(main.findViewById(R.id.batch_button));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "1 trips claimed".equals(toast()));
        // The server now gives T200 to dave, and the app leaves claim mode.
        assertEquals("dave", server.trips.get("T200").get("driver"));
        assertFalse(main.inClaimMode);
        // After claim mode the list is fetched again, and the claimed trip makes three rows.
        Host.waitFor(() -> main.tripAdapter.getCount() == 3);
    }

    @Test
    public void scanningPiecesAfterASearchSendsThePartOfThePiecesOnComplete() {
        HelloWorldActivity main = loggedIn("SCAN", "sam", 1);
        // The SCAN account's single trip matches this search text, and the title reports it. Scans
        // of that trip's id then count its pieces one by one.
        Host.dataWedge("Harbour");
        Host.waitFor(() -> main.getTitle().toString().endsWith("(1 results for Harbour)"));
        Host.dataWedge("T300");
        assertEquals("Trip T300 piece 1 of 3 scanned", toast());
        Host.dataWedge("T300");
        assertEquals("Trip T300 piece 2 of 3 scanned", toast());
        TextView complete = (TextView) main.findViewById(R.id.batch_button);
        // With pieces scanned, the batch button reads COMPLETE.
        assertEquals("COMPLETE", complete.getText().toString());
        Host.click(complete);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // Only 2 of the 3 pieces were scanned, so the server records partPieces 2 along with
        // status 3.
        Host.waitFor(() -> "2".equals(server.trips.get("T300").get("partPieces")));
        assertEquals("3", server.trips.get("T300").get("status"));
    }

    @Test
    public void uploadLogSendsTheLogFileGzippedToImageUploader() throws Exception {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        assertTrue(shadowOf(main).clickMenuItem(R.id.upload_log_menu));
        Host.waitFor(() -> "Log Uploaded".equals(toast()));
        // The log lands in the logs folder of the uploads, as one file.
        File[] logs = new File(server.uploads, "logs").listFiles();
        assertEquals(1, logs.length);
        // The name starts with the account and user in lower case.
        assertTrue(logs[0].getName().startsWith("droid_app_acme_dave_"));
        // The stored log holds the app's start line.
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IDS started at"));
    }

    @Test
    public void switchServerTogglesBetweenTheDriversAndUsersServersAndPollsTheNewOne() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        assertTrue(shadowOf(main).clickMenuItem(R.id.switch_server_menu));
        // The first switch selects the users server. The proxy sees absolute URLs, so the request
        // names that host.
        assertEquals("http://users.courier-host.example/ids/test/", BBTools.server);
        Host.waitFor(() -> server.requests.contains("users.courier-host.example/ids/test/bb_trip_list.jsp"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.switch_server_menu));
        // A second switch returns to the drivers server.
        assertEquals("http://drivers.courier-host.example/ids/test/", BBTools.server);
    }

    @Test
    public void positionsFromTheListenerAndTheGpsLogGoWithTheNextPoll() throws Exception {
        File log = new File(app.getFilesDir(), "gps_log.txt");
        // The log has one line without coordinates and one with them, and only the second becomes
        // a position.
        Files.write(log.toPath(), "12/16/26 09:14:00 AM\n12/16/26 09:15:00 AM|51.05|-114.07\n".getBytes());
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        // Logging in reads the log and empties it.
        Host.waitFor(() -> log.length() == 0);
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle();
        // A direct poll sends the queued positions in order: first the logged one, then the live
        // fix.
        HelloWorldActivity.tools.poll(null);
        assertTrue(server.positions.get(0).startsWith("dave 51.05 -114.07 "));
        assertTrue(server.positions.get(1).startsWith("dave 45.5 -73.6 "));
        // The driver's record keeps the latest position.
        assertEquals("45.5", server.drivers.get("dave").get("lat"));
        assertEquals("-73.6", server.drivers.get("dave").get("long"));
    }

    @Test
    public void aDispatchTextMessageBeepsAndShowsToTheDriver() {
        loggedIn("ACME", "dave", 2);
        // The message is delivered on the next poll and shown as sender> text.
        server.queueMessage("dave", "dispatch", "Call the office");
        HelloWorldActivity.tools.poll(null);
        Host.idle();
        assertEquals("dispatch> Call the office", toast());
        assertEquals(1000, vibrated());
    }

    @Test
    public void updatesThatCouldNotBeSentAreCachedAndGoWithThePollThatReachesTheServer() throws Exception {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        SignatureActivity screen = openRow(main, 0);
        Host.waitFor(() -> "true".equals(server.trips.get("T100").get("read")));
        int closed;
        // The socket is closed before use, so nothing listens on that port and the next request
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Host.proxyTo(closed);
        Host.click(screen.findViewById(R.id.action_button));
        // The failed update stays in UPDATES, and connected goes false.
        Host.waitFor(() -> !HelloWorldActivity.tools.connected && BBTools.UPDATES.size() == 1);
        File cache = new File(app.getFilesDir(), "ids_cache.conf");
        // The pending update is written to the cache file, starting with IDSTRIP|| and holding the
        // trip's id.
        Host.waitFor(() -> cache.exists() && readQuietly(cache).startsWith("IDSTRIP||"));
        assertTrue(readQuietly(cache).contains("||T100||"));
        Host.proxyTo(Host.port);
        // Once the proxy points back at the server, a poll sends the cached update.
        HelloWorldActivity.tools.poll(null);
        assertEquals("4", server.trips.get("T100").get("status"));
    }

    /**
     * Returns an empty string while the file is missing or unreadable, so waitFor conditions can
     * keep polling it.
     */
    static String readQuietly(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void backAsksBeforeExitingHidesOrStopsTheServiceAndExits() {
        HelloWorldActivity main = loggedIn("ACME", "dave", 2);
        main.onBackPressed();
        assertEquals("This will exit IDS, are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No keeps the app running and moves its task to the back.
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        // Yes exits with 0, stops the service by itself and clears idsThread.
        Host.answerExiting(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(Host.service.get()).isStoppedBySelf());
        assertNull(BBTools.idsThread);
    }

    @Test
    public void loginActivityShowsItsFormThenTheMainLayoutAndLoadsTheTrips() {
        // LoginActivity is built directly, with a tools instance in its intent and static
        // credentials that differ from what is typed.
        BBTools42 tools = new BBTools42(app, new ToolsWindowProxy(null));
        BBTools.server = "http://drivers.courier-host.example/ids/test/";
        BBTools.accountId = "SCAN";
        BBTools.userId = "sam";
        BBTools.pass = "";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("tools", tools)).setup().get();
        ((EditText) login.findViewById(R.id.account_edit)).setText("ACME");
        ((EditText) login.findViewById(R.id.username_edit)).setText("dave");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        Host.click(login.findViewById(R.id.ok_button));
        // After OK the activity swaps its content to the main layout, so the form's field is gone.
        assertNull(login.findViewById(R.id.account_edit));
        // The typed account's two trips are loaded into SORTED.
        Host.waitFor(() -> BBTools.SORTED.size() == 2);
    }

    @Test
    public void detailScreenOpensWithItsLayout() {
        DetailScreen detail = Robolectric.buildActivity(DetailScreen.class).setup().get();
        View content = ((android.view.ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The screen shows a LinearLayout as its content and stays open.
        assertTrue(content instanceof android.widget.LinearLayout && !detail.isFinishing());
    }
}
