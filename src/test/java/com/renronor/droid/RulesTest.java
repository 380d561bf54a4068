/*
 * Checks the rules under the end-to-end jobs: BBTools and BBTools42 helpers, Trip,
 * TripListAdapter, PaintView, and the branches of SignatureActivity and HelloWorldActivity. setUp
 * puts a BBTools42 built around ToolsWindowProxy(null) into HelloWorldActivity.tools, so
 * activities built directly here find tools without a launch. Tests that need the full app go
 * through Host.launch and Host.login instead. Static BBTools fields such as profile, carrierDefs,
 * server and the credentials are set by each test that reads them.
 */
package com.renronor.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Application app = RuntimeEnvironment.getApplication();
    DispatchServer server;
    BBTools42 tools;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.startServer();
        tools = new BBTools42(app, new ToolsWindowProxy(null));
        // Assigned after Host.reset, which would otherwise null it.
        HelloWorldActivity.tools = tools;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The companies are derived from the id, and the due time is set for the status comparator.
     */
    static Trip trip(String id, int status, String due) {
        Trip t = new Trip(id, "PU " + id, "DO " + id, status);
        t.dueByTime = due;
        return t;
    }

    @Test
    public void splitKeepsEmptyPiecesAndChunkReadsToTheLineEnd() {
        // Empty pieces between separators are kept.
        assertEquals(Arrays.asList("a", "", "b"), tools.split("a,,b", ","));
        assertEquals(Arrays.asList("T1", "5"), tools.split("T1|5", "|"));
        // A trailing separator yields one final empty piece.
        assertEquals(Arrays.asList("x", "y", ""), tools.split("x||y||", "||"));
        // Index 1 means the second start marker. The text runs from there to the next end marker.
        assertEquals("T2", tools.chunk("tripId=T1\ntripId=T2\n", "tripId=", "\n", 1));
        // With no end marker the value runs to the end of the input.
        assertEquals("1", tools.chunk("a=1", "a=", "\n", 0));
        // A missing start marker gives an empty string.
        assertEquals("", tools.chunk("a=1\n", "b=", "\n", 0));
    }

    @Test
    public void substituteMatchesAnyCaseAndKeepsTheTextsOwn() {
        // OFFICE matches office in any case. The replacement is the text given, and the rest of
        // the line keeps its own case.
        assertEquals("Call the desk\nNow", BBTools.substitute("Call the OFFICE||Now", "office", "desk").replace("||", "\n"));
        assertEquals("dispatch> Call the Office", BBTools.substitute("dispatch:Call the Office", ":", "> "));
    }

    @Test
    public void parseProfileSetsThePollWindowAndReadsEachCarrierFlagAtItsPlace() {
        // With this profile parseProfile returns true and each listed flag takes the value at its
        // place.
        BBTools.profile = "30,0,24,SUN MON TUE WED THU FRI SAT";
        BBTools.carrierDefs = "modifyPiecesAndWeight:true,isFieldServicesAccount:false,showCustomChargesOnDetailScreen:false,"
                + "manualTripSort:true,barcodeAdvancedScanPiecesIndividually:true,advancedRequirePodName:false,"
                + "advancedRequirePodSignature:false,barcodeAdvancedBatchDeliverSkipPieces:true";
        assertTrue(tools.parseProfile());
        assertTrue(BBTools.modifyPiecesAndWeight && BBTools.manualTripSort);
        assertTrue(BBTools.barcodeAdvancedScanPiecesIndividually && BBTools.barcodeAdvancedBatchDeliverSkipPieces);
        assertFalse(BBTools.isFieldServicesAccount || BBTools.advancedRequirePodName);
        // manualTripSort true selects the manual comparator.
        assertTrue(tools.tripSortComparator instanceof BBTools.TripSortComparatorManual);

        BBTools.carrierDefs = "barcodeAdvancedBatchDeliverSkipPieces:true";
        BBTools.profile = "30,0,0,SUN MON TUE WED THU FRI SAT";
        // With a 0 in the third field parseProfile returns false. Every flag ends false, including
        // the one named here out of its place, and the status comparator is back.
        assertFalse(tools.parseProfile());
        assertFalse(BBTools.modifyPiecesAndWeight || BBTools.barcodeAdvancedBatchDeliverSkipPieces);
        assertTrue(tools.tripSortComparator instanceof BBTools.TripSortComparator);
        // An empty fourth field also returns false.
        BBTools.profile = "30,0,24,";
        assertFalse(tools.parseProfile());
    }

    @Test
    public void tripsSortByStatusThenDueManuallyByTheSortOrderAndOnScreenByTheChosenColumns() {
        BBTools.TripSortComparator bySatus = tools.new TripSortComparator();
        // Status decides first: 3 comes before 4 whatever the due times. With equal status the
        // earlier due time, 08:00, comes first.
        assertTrue(bySatus.compare(trip("A", 3, "12:00"), trip("B", 4, "08:00")) < 0);
        assertTrue(bySatus.compare(trip("A", 4, "12:00"), trip("B", 4, "08:00")) > 0);
        BBTools.TripSortComparatorManual manual = tools.new TripSortComparatorManual();
        // compareSortIndex puts empty last, 1+ before 1, and a before B.
        assertTrue(manual.compareSortIndex("", "1") > 0);
        assertTrue(manual.compareSortIndex("1", "") < 0);
        assertTrue(manual.compareSortIndex("1+", "1") < 0);
        assertTrue(manual.compareSortIndex("1", "1+") > 0);
        assertTrue(manual.compareSortIndex("a", "B") < 0);

        // Built without setup, only to create the inner comparator.
        HelloWorldActivity main = Robolectric.buildActivity(HelloWorldActivity.class).get();
        HelloWorldActivity.TripSortComparator onScreen = main.new TripSortComparator();
        HelloWorldActivity.SORT_PRIMARY = HelloWorldActivity.SORT_COMPANY;
        HelloWorldActivity.SORT_SECONDARY = HelloWorldActivity.SORT_ID;
        Trip pickup = new Trip("T2", "Zed", "Able", 3), delivery = new Trip("T1", "Able", "Baker", 4);
        // Sorting by company then id. The second compare gives pickup the company baker and must
        // still be positive, either from the company or, when treated as equal, from the id column
        // (T2 after T1).
        assertTrue(onScreen.compare(pickup, delivery) > 0);
        pickup.puCompany = "baker";
        assertTrue(onScreen.compare(pickup, delivery) > 0);
    }

    @Test
    public void aStoredUpdateReadsBackAsItWasWritten() {
        Trip t = new Trip("T9");
        t.pieces = "3";
        t.weight = "4.5";
        t.podName = "Ann";
        t.arrivedAtDeliveryTime = 123;
        t.status = 6;
        // The cache key is not part of toStorageString, so it is prepended before the string is
        // read back.
        BBTools.IDSMessage sent = tools.new IDSMessage(1000, t, 6, "0:1:2,1:3:4,", 100, 50);
        BBTools.IDSMessage back = tools.new IDSMessage().fromStorageString(BBTools.KEY_CACHE_TRIP + sent.toStorageString());
        assertEquals(1000, back.time);
        assertEquals(6, back.status);
        assertFalse(back.readReceipt);
        assertEquals("T9", back.trip.tripId);
        assertEquals("3", back.trip.pieces);
        assertEquals("4.5", back.trip.weight);
        // Fields that were null read back as null, not as text.
        assertNull(back.trip.barcodes);
        assertNull(back.trip.podFilename);
        assertEquals("Ann", back.trip.podName);
        assertEquals(123, back.trip.arrivedAtDeliveryTime);
        assertEquals("0:1:2,1:3:4,", back.trip.signatureMoveString);
        assertEquals(100, back.sigWidth);
        // The read-receipt constructor gives a message whose status reads back as -1.
        BBTools.IDSMessage read = tools.new IDSMessage().fromStorageString(BBTools.KEY_CACHE_TRIP + tools.new IDSMessage(5, t, true).toStorageString());
        assertTrue(read.readReceipt);
        assertEquals(-1, read.status);
    }

    @Test
    public void parseTripsReadsEveryTripOfTheDetailsPageAndSkipsAnError() {
        // Each tripId line starts a trip. An entry with tripId -1 and an err line is skipped,
        // leaving T1 and T2.
        tools.parseTrips("tripId=T1\nstatus=3\npieces=2\nlastModified=7\ntripId=-1\nerr=gone\ntripId=T2\nstatus=4\npieces=1\n", 0, 2, true);
        assertEquals(2, BBTools.SORTED.size());
        assertEquals("T1", BBTools.SORTED.get(0).tripId);
        assertEquals("7", BBTools.SORTED.get(0).lastModified);
        assertEquals(4, BBTools.SORTED.get(1).status);
    }

    @Test
    public void pollAddsNewTripsReplacesChangedOnesAndDropsRemovedOnes() {
        BBTools.server = "http://drivers.courier-host.example/ids/test/";
        BBTools.accountId = "ACME";
        BBTools.userId = "dave";
        BBTools.pass = "secret";
        // The first poll loads dave's two trips.
        tools.poll(null);
        assertEquals(2, BBTools.SORTED.size());
        server.trips.get("T100").put("doCompany", "Willow Florist");
        // The raised lastModified marks T100 as changed, so the poll replaces it with the new
        // delivery company.
        server.trips.get("T100").put("lastModified", "2");
        server.trips.get("T101").put("driver", "sam");
        server.trips.get("T200").put("driver", "dave");
        tools.poll(null);
        assertEquals(2, BBTools.SORTED.size());
        assertEquals("Willow Florist", tools.getTrip("T100").doCompany);
        // T101 is gone, and T200 now sorts first.
        assertEquals("T200", BBTools.SORTED.get(0).tripId);
        assertNull(tools.getTrip("T101"));
        BBTools.pass = "wrong";
        // A poll that fails its login leaves the list as it was.
        tools.poll(null);
        assertEquals(2, BBTools.SORTED.size());
    }

    @Test
    public void tripsAreEqualByIdOrWithoutIdsByDeliveryCompanyAndFiltersUpperCaseEveryField() {
        // Trips with ids are equal when the ids match, whatever the companies.
        assertEquals(new Trip("A1"), new Trip("A1", "x", "y"));
        assertNotEquals(new Trip("A1"), new Trip("A2"));
        // Without an id they are equal when the delivery company matches.
        assertEquals(new Trip("", "a", "Same"), new Trip("", "b", "Same"));
        assertNotEquals(new Trip("", "a", "Same"), new Trip("", "a", "Other"));
        assertNotEquals(new Trip(""), new Trip("A1"));
        Trip t = new Trip("a1", "Pu Co", "Do Co");
        t.createFilters();
        // Match strings join the upper-cased fields with ||, with unset fields as NULL or empty.
        // createFilters must run again after a field changes.
        assertTrue(t.matchString.startsWith("A1||NULL||||NULL||PU CO||DO CO||"));
        assertTrue(t.barcodeMatchString.startsWith("A1||NULL||DO CO||"));
    }

    TextView field(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void tripRowsShowThePickupOrDeliverySideTheirCountsAndColours() {
        Drawable pickupIcon = app.getResources().getDrawable(R.drawable.left_pickup);
        Drawable deliveryIcon = app.getResources().getDrawable(R.drawable.left_delivery);
        Drawable verifiedIcon = app.getResources().getDrawable(R.drawable.left_verified);
        ArrayList<Trip> trips = new ArrayList<>();
        TripListAdapter adapter = new TripListAdapter(app, trips, pickupIcon, deliveryIcon, verifiedIcon);
        Trip pickup = new Trip("T1", "Pick Co", "Drop Co", 3);
        pickup.puStreet = "12 Main";
        pickup.puCity = "Town";
        pickup.pieces = "5";
        pickup.piecesOrig = "3";
        pickup.packageType = "Box";
        pickup.weight = "12.7";
        Trip delivery = new Trip("T2", "Pick Co", "Drop Co", 4);
        delivery.doCity = "Town";
        delivery.packageType = "Env";
        delivery.read = true;
        delivery.dueByTime = "10:30";
        Trip verified = new Trip("T3", "Pick Co", "Drop Co", 6);
        verified.tripModified = true;
        trips.addAll(Arrays.asList(pickup, delivery, verified));
        FrameLayout parent = new FrameLayout(app);

        // A status 3 row shows the pickup side, with street and city joined by a comma. 2 of 5
        // comes from pieces 5 and piecesOrig 3.
        View row = adapter.getView(0, null, parent);
        assertEquals("Pick Co", field(row, R.id.tripListItemName).getText().toString());
        assertEquals("12 Main, Town", field(row, R.id.tripListItemAddress).getText().toString());
        assertEquals("2 of 5 Box", field(row, R.id.tripListPackage).getText().toString());
        // A weight of 12.7 shows as 12lbs, so the fraction is dropped, not rounded.
        assertEquals("12lbs", field(row, R.id.tripListWeight).getText().toString());
        assertEquals("", field(row, R.id.tripListDue).getText().toString());
        assertSame(pickupIcon, field(row, R.id.tripListItemNumber).getBackground());
        assertEquals(0xFF97CBFF, field(row, R.id.tripListItemName).getCurrentTextColor());

        // A status 4 row shows the delivery company and city only, the package with the id, no
        // weight when unset, and its due time. A read trip's name is white.
        row = adapter.getView(1, null, parent);
        assertEquals("Drop Co", field(row, R.id.tripListItemName).getText().toString());
        assertEquals("Town", field(row, R.id.tripListItemAddress).getText().toString());
        assertEquals("Env T2", field(row, R.id.tripListPackage).getText().toString());
        assertEquals("", field(row, R.id.tripListWeight).getText().toString());
        assertEquals("10:30", field(row, R.id.tripListDue).getText().toString());
        assertSame(deliveryIcon, field(row, R.id.tripListItemNumber).getBackground());
        assertEquals(Color.WHITE, field(row, R.id.tripListItemName).getCurrentTextColor());

        // A status 6 trip gets the verified icon and a green name.
        row = adapter.getView(2, null, parent);
        assertSame(verifiedIcon, field(row, R.id.tripListItemNumber).getBackground());
        assertEquals(Color.GREEN, field(row, R.id.tripListItemName).getCurrentTextColor());
        delivery.read = false;
        // Once unread, the delivery's name takes the unread colour with no shadow, even when a
        // used row is passed back in.
        row = adapter.getView(1, row, parent);
        assertEquals(0xFFFFAEAE, field(row, R.id.tripListItemName).getCurrentTextColor());
        assertEquals(0f, field(row, R.id.tripListItemName).getShadowRadius(), 0f);
    }

    @Test
    public void visibilityShowsPickupsAsStatus3DeliveriesAsStatus4AndNewAsUnread() {
        HelloWorldActivity main = Host.launch();
        Host.login(main, "ACME", "dave", "secret", 2);
        // A status 6 trip is added locally, and only ALL shows all three rows.
        BBTools.SORTED.add(new Trip("T9", "a", "b", 6));
        main.setTripVisibility(BBTools.TRIP_VISIBILITY_ALL);
        Host.waitFor(() -> main.tripAdapter.getCount() == 3);
        main.setTripVisibility(BBTools.TRIP_VISIBILITY_DEL);
        // DEL leaves the status 4 trip and PU the status 3 one. NEW keeps two rows, with the
        // unread T9 second.
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T101"));
        main.setTripVisibility(BBTools.TRIP_VISIBILITY_NEW);
        Host.waitFor(() -> main.tripAdapter.getCount() == 2 && main.tripAdapter.getItem(1).tripId.equals("T9"));
        main.setTripVisibility(BBTools.TRIP_VISIBILITY_PU);
        Host.waitFor(() -> main.tripAdapter.getCount() == 1 && main.tripAdapter.getItem(0).tripId.equals("T100"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSignaturePadRecordsEachStrokeAndReplaysItsLines() {
        PaintView pad = new PaintView(app);
        pad.layout(0, 0, 400, 300);
        // Two strokes: the second starts with a new 0 point, and neither UP adds a point.
        JobsTest.sign(pad, 10, 20, 60, 80, 70, 90);
        JobsTest.sign(pad, 100, 20, 150, 20);
        assertEquals("0:10:20,1:60:80,1:70:90,0:100:20,1:150:20,", pad.getSig());

        PaintView replay = new PaintView(app);
        replay.setSignatureString("0:10:20,1:60:80,");
        replay.layout(0, 0, 400, 300);
        Bitmap shown = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        replay.draw(new Canvas(shown));
        // The stroke runs from (10,20) to (60,80), and (35,50) is its midpoint, so that pixel is
        // drawn white. A pixel far from the line is not.
        assertEquals(Color.WHITE, shown.getPixel(35, 50));
        assertNotEquals(Color.WHITE, shown.getPixel(200, 250));
    }

    SignatureActivity open(Trip t) {
        // Added to SORTED so getTrip finds the same trip the screen edits.
        BBTools.SORTED.add(t);
        return Robolectric.buildActivity(SignatureActivity.class, new Intent(app, SignatureActivity.class).putExtra("trip", t)).setup().get();
    }

    String label(SignatureActivity screen) {
        return ((TextView) screen.findViewById(R.id.action_button)).getText().toString();
    }

    @Test
    public void theActionButtonRecordsTheArrivalFirstWhenWaitTimesAreRequiredThenCompletes() {
        Trip t = new Trip("T5", "a", "b", 4);
        t.requiresWaitTimes = true;
        SignatureActivity screen = open(t);
        // With requiresWaitTimes the first press records the arrival, drops the Arv prefix and
        // keeps the screen open.
        assertEquals("Arv DEL", label(screen));
        Host.click(screen.findViewById(R.id.action_button));
        assertTrue(tools.getTrip("T5").arrivedAtDelivery);
        assertEquals(" DEL", label(screen));
        assertFalse(screen.isFinishing());
        Host.click(screen.findViewById(R.id.action_button));
        // The second press completes the trip, taking a delivery to 6 and a pickup to 4 with
        // arrivedAtPickupTime set.
        assertEquals(6, tools.getTrip("T5").status);
        assertTrue(screen.isFinishing());

        Trip p = new Trip("T6", "a", "b", 3);
        p.requiresWaitTimes = true;
        screen = open(p);
        assertEquals("Arv PU", label(screen));
        Host.click(screen.findViewById(R.id.action_button));
        assertEquals(" PU", label(screen));
        Host.click(screen.findViewById(R.id.action_button));
        assertEquals(4, tools.getTrip("T6").status);
        assertTrue(tools.getTrip("T6").arrivedAtPickupTime > 0);
    }

    @Test
    public void backKeepsTheEditsOfTheTripScreenAndAPauseKeepsThemWithTheScreenOpen() {
        BBTools.SORTED.add(new Trip("T7", "a", "b", 3));
        ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class,
                new Intent(app, SignatureActivity.class).putExtra("trip", new Trip("T7", "a", "b", 3))).setup();
        SignatureActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.podField)).setText("Bo");
        // Pausing saves the typed POD name into the trip in SORTED without finishing the screen.
        controller.pause();
        assertEquals("Bo", tools.getTrip("T7").podName);
        assertFalse(screen.isFinishing());
        controller.resume();
        ((EditText) screen.findViewById(R.id.pcsField)).setText("007");
        ((EditText) screen.findViewById(R.id.wgtField)).setText("12");
        ((EditText) screen.findViewById(R.id.refField)).setText("");
        // Back saves the fields: pieces 007 becomes 7 and weight 12 becomes 12.0. An empty
        // reference field leaves barcodes null.
        Host.click(screen.findViewById(R.id.back_button));
        Trip kept = tools.getTrip("T7");
        assertEquals("Bo", kept.podName);
        assertEquals("7", kept.pieces);
        assertEquals("12.0", kept.weight);
        assertNull(kept.barcodes);
        assertTrue(screen.isFinishing());

        // T8 is not in SORTED. After pressing the action button, a pause shows the screen
        // finishing.
        controller = Robolectric.buildActivity(SignatureActivity.class, new Intent(app, SignatureActivity.class).putExtra("trip", new Trip("T8", "a", "b", 3))).setup();
        Host.click(controller.get().findViewById(R.id.action_button));
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aTappedClaimIsRemovedOnYesAndBackAsksBeforeLeavingClaimMode() {
        HelloWorldActivity main = Host.launch();
        Host.login(main, "ACME", "dave", "secret", 2);
        main.setClaimMode(true);
        Host.idle();
        // T999 is not one of dave's trips but is still claimed. Claims are kept as ids, each
        // ending in a comma.
        Host.dataWedge("T200");
        Host.dataWedge("T999");
        // Tapping a claim row asks before removing it, and yes leaves only T999.
        main.tripList.performItemClick(null, 0, 0);
        assertEquals("Remove claim T200?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.tripAdapter.getCount());
        assertEquals("T999,", main.claims);
        // Back in claim mode asks first. Yes leaves claim mode and empties claims.
        main.onBackPressed();
        assertEquals("Exit Claim Mode?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.inClaimMode);
        assertEquals("", main.claims);
    }

    @Test
    public void batchDeliversEveryPickedUpTripOfOneDestinationAndMixedDestinationsAreNoBatch() {
        HelloWorldActivity main = Host.launch();
        Host.login(main, "BATCH", "bea", "secret", 2);
        // The scan matches the BATCH account's trips with one destination, so batch mode opens
        // with the BATCH button.
        Host.dataWedge("Mall");
        Host.waitFor(() -> main.findViewById(R.id.batch_fl).getVisibility() == View.VISIBLE);
        assertEquals("BATCH", ((TextView) main.findViewById(R.id.batch_button)).getText().toString());
        Host.click(main.findViewById(R.id.batch_button));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // The batch delivers both trips to status 6 on the server.
        Host.waitFor(() -> "6".equals(server.trips.get("T400").get("status")) && "6".equals(server.trips.get("T401").get("status")));

        main.onBackPressed();
        BBTools.SORTED.get(1).doCompany = "Other Place";
        // Filters are rebuilt after the company change, since match strings are worked out ahead
        // of time.
        BBTools.SORTED.get(1).createFilters();
        // This scan now matches two different destinations, so both rows show but batch mode stays
        // off.
        Host.dataWedge("Batch Parcels");
        Host.waitFor(() -> main.tripAdapter.getCount() == 2);
        assertFalse(main.inBatchMode);
        assertEquals(View.GONE, main.findViewById(R.id.batch_fl).getVisibility());
    }
}
