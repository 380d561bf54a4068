package com.renronor.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class HelloWorldActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Shared by every instance in the process. It is set from BBTools42.getInstance() in onCreate
	 * or from the service in onServiceConnected. Most methods below dereference it without a null
	 * check, so it must be set before launch runs.
	 */
	public static BBTools42 tools = null;
	/**
	 * A new proxy is made in every onCreate. Its main field points at this activity once tools
	 * exist, and finish clears it.
	 */
	public static ToolsWindowProxy proxy = null;
	
	EditText accountField, usernameField, passwordField;
	ViewFlipper flipper;
	/**
	 * inClaimMode is changed only through setClaimMode. inPickupMode matters only together with
	 * claim mode and is reset when claim mode ends. filterTrips sets inLocationMode at its start
	 * and inBatchMode at its end.
	 */
	boolean inClaimMode = false, inPickupMode = false, inBatchMode = false, inLocationMode = false;
	Trip lastTrip = null;
	
	/**
	 * claims is a comma-terminated list such as "12,34,". nextClaim holds the single entry being
	 * posted, such as "12,". claimPodName and claimSigMoves are read from the batch panel when the
	 * user confirms in handleBatchOrClaim.
	 */
	String claims = "", nextClaim = "", claimPodName = "", claimSigMoves = "";
	int claimSigWidth = 0, claimSigHeight = 0, claimsCount = 0;
	/**
	 * Built from claims when claims are confirmed, and shrunk by claimResponse as claims are
	 * accepted. setClaimMode sets it back to null when claim mode ends.
	 */
	ArrayList<String> claimsList = null;
	
	/**
	 * The backing list handed to TripListAdapter. onItemClick reads a trip from this list by its
	 * list position, so the list must match what the adapter shows.
	 */
	ArrayList<Trip> trips = new ArrayList<Trip>();
	ListView tripList;
	TripListAdapter tripAdapter = null;
	
	private Drawable left_pickup = null, left_delivery = null, left_verified = null;
	Spinner visibilitySpinner, serverSpinner, sortASpinner, sortBSpinner;
	
	/**
	 * Column codes read by getSortItem. Each code is also the index of its label in SORTS and the
	 * position in the sort spinners, so SORT_STATUS 0 lines up with SORTS[0] "Status" and
	 * SORT_MANUAL 8 with "Manual".
	 */
	public static final int SORT_ID = 1;
	public static final int SORT_DUE = 2;
	public static final int SORT_ACCOUNT_ID = 3;
	public static final int SORT_ACCOUNT_NAME = 4;
	public static final int SORT_STATUS = 0;
	public static final int SORT_COMPANY = 5;
	public static final int SORT_REFERENCE = 6;
	public static final int SORT_VIEWED = 7;
	public static final int SORT_MANUAL = 8;
	
	public static final String[] SORTS = {"Status", "ID", "Due By", "Account ID", "Account Name", "Company", "Reference", "new", "Manual"};
	/**
	 * The current primary and secondary sort columns. They are static, so they outlive an activity
	 * instance. onItemSelected writes them and TripSortComparator reads them.
	 */
	public static int SORT_PRIMARY = SORT_STATUS, SORT_SECONDARY = SORT_ID;
	Comparator tripSortComparator = new TripSortComparator();
	/**
	 * Holds the result of the last full filter pass. In location mode it is the working set: scans
	 * change the status or piece counts of its trips, which are the same objects as in
	 * tools.SORTED, and handleBatchOrClaim later completes them.
	 */
	ArrayList<Trip> filtered = new ArrayList<Trip>();
	
	/**
	 * The active search or scan text; null means no filter. A non-null value is what lets a second
	 * scan count as a location scan in filterTrips, and a back press clears it.
	 */
	String searchText = null;
	
	/**
	 * Request code for the camera capture in takePic. onActivityResult treats any other request
	 * code that is not cancelled as a barcode scanner result.
	 */
	private static final int PIC = 1;
	
	int claimResponseCount = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// flag is the value returned to the menu framework. It stays true for handled items and
		// turns false when search is refused.
		boolean flag = true;
		// Handle item selection
	    switch (item.getItemId()) {
	            
		case R.id.search_menu:
			// Search is refused in claim mode. filterTrips returns early in claim mode in any
			// case, so a search there would have no effect on the list.
			if(inClaimMode){
				error("Search unavailable in Claim Mode");
				flag = false;
			} else runOnUiThread(new Runnable(){
				public void run(){
					try{
						onSearchRequested();
					} catch (Exception se){
						se.printStackTrace();
					}
				}
			});
            break;
            
		case R.id.claims_mode_menu:
			setClaimMode(!inClaimMode);
            break;
            
		case R.id.pickup_by_barcode_menu: 
			// Pickup mode is claim mode with inPickupMode set first, so setClaimMode shows
			// "Pickup" in the title and on the button. If claim mode is already on, this call
			// turns it off, and setClaimMode then resets inPickupMode to false.
			if(!inPickupMode){
				inPickupMode = true;
				setClaimMode(!inClaimMode);
			}
            break;
            
		case R.id.upload_log_menu: 
			tools.log(true, "Action: Upload Log");
			// The upload runs on its own thread because it does file and network work. error() can
			// be called from this thread because it posts its toast to the UI thread.
			Thread th = new Thread(){
				public void run(){
					try{
						tools.uploadFile("droid_app", Environment.getExternalStorageDirectory() + File.separator + "idsapp.log", "log", false);
						error("Log Uploaded");
					} catch (Exception e){
						error("Log Upload Failed: " + e.getMessage());
						e.printStackTrace();
					}
				}
			};
			th.start();
            break;
            
		case R.id.switch_server_menu: 
			tools.log(false, "switch_server_menu currently " + tools.server);
			// Toggles between SERVERS[0] and SERVERS[2] by substring match. Any other server keeps
			// its value, but a poll still starts. An entry that contains ":" is used as host:port
			// exactly as written, and other entries get the domain suffix. handleLogin builds the
			// URL by the same rule.
			if(tools.server.indexOf(tools.SERVERS[0]) != -1){
				tools.server = "http://" + tools.SERVERS[2] + ((tools.SERVERS[2].indexOf(":") != -1) ? "" : ".courier-host.example") + "/ids/test/";
			} else if(tools.server.indexOf(tools.SERVERS[2]) != -1){
				tools.server = "http://" + tools.SERVERS[0] + ((tools.SERVERS[0].indexOf(":") != -1) ? "" : ".courier-host.example") + "/ids/test/";
			}
			tools.log(false, "switch_server_menu currently switched to " + tools.server);
			// Polls right away so the trip list comes from the newly chosen server.
			tools.pollInSeperateThread(null);
		
            break;
        default:
            flag = super.onOptionsItemSelected(item);
	    }
	    
	    return flag;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only in launch, and launch may never run if the service never
		// connected, so it can still be null here.
		if(scanReceiver != null) unregisterReceiver(scanReceiver);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // The login details are stored only while logged in and only when the OS release string
        // does not start with "1". showLogin treats the presence of the "pass" key as the sign of
        // a restore, but only when tools is null.
        if(tools != null && tools.loggedIn){
            if (!Build.VERSION.RELEASE.startsWith("1")) {
            	outState.putString("server", tools.server);
                outState.putString("userId", tools.userId);
                outState.putString("accountId", tools.accountId);
                outState.putString("pass", tools.pass);
            }
        }
        super.onSaveInstanceState(outState);
    }
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Portrait is forced again on every configuration change, on top of the setting made in
	    // launch.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void hide(){
		// Sends the task to the background without finishing, so the process, the service and
		// tools stay alive. The "Hide" button in askExit uses this.
		this.moveTaskToBack(true);
	}
	
	@Override
	public void finish(){
		super.finish();
		
		try {
			proxy.main = null;
			tools.stopUpdateThread();
			tools.stopGps();
		} catch (Exception e) {
			tools.log(true, "IDS.finish error closing tools.idsUpdateThread: ");
			e.printStackTrace();
		}
		
		if(toolsService != null){
			try {
				tools.log(true, "IDS.finish, stopping tools service ...");
				toolsService.stop();
			} catch (Exception e) {
				tools.log(true, "IDS.finish error closing toolsService: " + e.getMessage());
				e.printStackTrace();
			}
			
			try {
				tools.log(true, "IDS.finish, unbinding service ...");
				if(mConnection != null) unbindService(mConnection);
			} catch (Exception e) {
				tools.log(true, "IDS.finish error unbinding toolsService: " + e.getMessage());
				e.printStackTrace();
			}
		}
		try {
			tools.log(true, "IDS.finish, done cleaning up ...");
		} catch (Exception e) {}
		
		System.exit(0);
	}
	
	public void clearClaimOrBatchSig(){
		// The signature pad and name field belong to the single batch panel shared by the claim,
		// batch and location modes, so each of those modes clears it when it finishes.
		PaintView paint = (PaintView)findViewById(R.id.batch_sig);
    	paint.clearSig();
    	
    	EditText tx = (EditText)findViewById(R.id.batch_pod_field);
		tx.setText("");
	}
	////////////////////////////////
	// ACTIVITY LIFECYCLE OVERRIDES
	@Override public void onBackPressed(){
		// Back press is handled in this order: claim mode first (ask first if claims are pending,
		// otherwise leave), then an active search (clear it), and only then a prompt to exit the
		// app.
		if(inClaimMode){
			if(claims.length() > 0){
				// If the user answers Yes, askExit only leaves claim mode. The signature is
				// cleared on the next line whatever the answer is.
				askExit("Exit Claim Mode?", "Exit Claims");
			} else setClaimMode(false);
			clearClaimOrBatchSig();
				
		} else if(searchText != null){
			inBatchMode = false;
			searchText = null;
			
			clearClaimOrBatchSig();
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.batch_fl);
			// When location mode ends with the panel still showing, the trips in filtered are the
			// same objects as in tools.SORTED and were changed by the scans but never completed.
			// The cache and the adapter are emptied, and a poll starts so the list is rebuilt from
			// the server instead of from the changed objects.
			if(inLocationMode && ll.getVisibility() == View.VISIBLE){
				tools.SORTED.clear();
				tripAdapter.clear();
				
				tools.pollInSeperateThread(null);
			}
			inLocationMode = false;
			
			// searchText is now null, so this is a plain unfiltered rebuild.
			filterTrips(null);
			error("Search Cleared");
		} else askExit("This will exit IDS, are you sure?", "Exit IDS");
	}
	long lastBackPressed = 0;
	
	/**
	 * Set by filterTrips. It stays true while every listed trip after the first is picked up and
	 * has the same destination company as the first trip.
	 */
	boolean batchRequirementsMet = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	proxy = new ToolsWindowProxy(this);
    	
    	// Reuses the process-wide tools singleton if one already exists.
    	if(tools == null && BBTools42.getInstance() != null) tools = BBTools42.getInstance();
    	
    	// mConnection is always set by its field initialiser, so this test depends on the static
    	// toolsService. That is non-null only after an earlier bind in this process. On a first
    	// start the else branch binds instead, and launch runs later from onServiceConnected.
    	if(mConnection != null && toolsService != null){
    		if(tools != null) proxy.main = this;
    		
    		Intent intent = getIntent();
		        // A search started from the system search dialog brings its query here. It is
		        // stored as searchText, and the filterTrips(null) call made by showLogin then
		        // applies it.
		        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		          String query = intent.getStringExtra(SearchManager.QUERY);
		          tools.log(true, "Search: " + query);
		          error("Search: " + query);
		          searchText = query;
		        }    
    		
    		launch(savedInstanceState);
    	} else {
    		System.err.println("onCreate.mConnection == null || toolsService == null, creating service");
    		// The service is started and bound off the UI thread. onServiceConnected later calls
    		// launch with the savedInstanceState field, which is still null on this path for a new
    		// instance, so launch acts as a fresh start and runs the version check.
    		Thread th = new Thread(){
    			public void run(){
    				startService(new Intent(HelloWorldActivity.this, ToolsService.class));
    				bindService(new Intent(HelloWorldActivity.this, ToolsService.class), mConnection, Context.BIND_AUTO_CREATE);
    			}
    		};
    		th.start();
    	}
	}
    
    /**
     * Set by launch and read back by onServiceConnected when it calls launch.
     */
    Bundle savedInstanceState;
    BroadcastReceiver scanReceiver = null;
    public void launch(Bundle savedInstanceState){
    	// reload is true when the activity is recreated with saved state. It skips the keep-alive
    	// setting and the version check.
    	boolean reload = savedInstanceState != null;
    	this.savedInstanceState = savedInstanceState;
    	
	    // permitAll turns off the strict-mode disk and network checks for this thread. Calls made
	    // on the UI thread from here on, such as checkMainVersion below, are then not stopped by
	    // strict mode.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//override screen lock
	    
        setContentView(R.layout.flipper);
        flipper = (ViewFlipper)findViewById(R.id.flipperItem);
        
		// These three drawables are handed to TripListAdapter below.
		left_pickup = getResources().getDrawable(R.drawable.left_pickup);
		left_delivery = getResources().getDrawable(R.drawable.left_delivery);
		left_verified = getResources().getDrawable(R.drawable.left_verified);
        
        //reference trip UI placeholders
    	tripList = (ListView)findViewById(R.id.tripList);
    	visibilitySpinner = (Spinner)findViewById(R.id.visibilityCombo);
    	serverSpinner = (Spinner)findViewById(R.id.server_edit);
	   //assign the adapter to the spinner
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.visibilityOptions, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    visibilitySpinner.setAdapter(adapter);
	    
	    // The spinner position equals the visibility code, and onItemSelected writes the position
	    // back into TRIP_VISIBILITY_CURRENT.
	    visibilitySpinner.setSelection(tools.TRIP_VISIBILITY_CURRENT);
	    visibilitySpinner.setOnItemSelectedListener(this);
	    
	    sortASpinner = (Spinner)findViewById(R.id.sortACombo);
	    adapter = ArrayAdapter.createFromResource(this, R.array.sortAOptions, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sortASpinner.setAdapter(adapter);
	  
	    // Restores the static sort columns, which may have been set by an earlier instance in this
	    // process.
	    sortASpinner.setSelection(SORT_PRIMARY);
	    sortASpinner.setOnItemSelectedListener(this);
	    
	    sortBSpinner = (Spinner)findViewById(R.id.sortBCombo);
	    adapter = ArrayAdapter.createFromResource(this, R.array.sortBOptions, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sortBSpinner.setAdapter(adapter);
	  
	    sortBSpinner.setSelection(SORT_SECONDARY);
	    sortBSpinner.setOnItemSelectedListener(this);
	    
		DisplayMetrics d = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(d);
		
		if(tools != null){
			tools.width = d.widthPixels;
			tools.height = d.heightPixels;
		}
		
		// About 70 pixels are kept for the wider spinner, and the rest is split in three. For
		// example, 720 px wide gives 650 / 3 = 216 px for each spinner.
		int wdt = d.widthPixels - 70 ;//one spinner is ~70 bigger
		visibilitySpinner.getLayoutParams().width = wdt/3;
		sortASpinner.getLayoutParams().width = wdt/3;
		sortBSpinner.getLayoutParams().width = wdt/3;
	    
	    adapter = ArrayAdapter.createFromResource(this, R.array.serverOptions, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    serverSpinner.setAdapter(adapter);
	    // Index 0 is the default. loadSettings below replaces it when the user is not logged in.
	    serverSpinner.setSelection(0);
		
		//set the trip adapter and the trips it contains
		tripList.setAdapter(tripAdapter = new TripListAdapter(this.getApplicationContext(), trips, left_pickup, left_delivery, left_verified));  
		tripList.setOnItemClickListener(this);//launch the trip activity
		
		//reference login UI placeholders
    	accountField = (EditText)findViewById(R.id.account_edit);
    	usernameField = (EditText)findViewById(R.id.username_edit);
    	passwordField = (EditText)findViewById(R.id.password_edit);
    	
    	//set default parameters
        if(!tools.loggedIn){
        	
        	// loadSettings returns the server index stored by saveSettings(sel) in handleLogin,
        	// and also fills in accountId and userId for the two fields.
        	int server = tools.loadSettings();
			
        	accountField.setText(tools.accountId);
        	usernameField.setText(tools.userId);
        	serverSpinner.setSelection(server);
        }
        
        // showLogin decides whether the trip list stays visible or the flipper moves to the login
        // page.
        showLogin(savedInstanceState);
        
        if(!reload){
        	// The standard http.keepAlive property set to false stops HttpURLConnection from
        	// reusing connections for the rest of the process.
        	System.setProperty("http.keepAlive", "false");
			
        	//check for update
        	boolean upgrade = tools.checkMainVersion();
        	
        	if(upgrade) askUpgrade();
        }
        
        // These flags let the window show above the lock screen and dismiss the keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //Show on top of lockscreen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
   
		// The flag is always true, so this block always runs.
		boolean isTC55 = true;//may be tc55
		if(isTC55){
			// Asks the scanner service to toggle its soft scan trigger. The receiver below listens
			// for broadcasts with action "IDSSCANACTION", which carry the scanned string and the
			// label type as extras.
			Intent dwIntent1 = new Intent();
	
		    dwIntent1.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
		    dwIntent1.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "TOGGLE_SCANNING");
		    sendBroadcast(dwIntent1);
		    
		    // Any earlier receiver is unregistered first, so a repeated launch does not leave two
		    // receivers that each handle every scan.
		    if(scanReceiver != null) unregisterReceiver(scanReceiver);
		    registerReceiver(scanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String scan = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
					String labelType = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
					
					tools.log(true, "Main.scan scan received " + scan + ", type: " + labelType);
					// In claim or batch mode the scan goes to addClaimScan. That method acts only
					// in claim mode, so in batch mode alone the scan adds nothing.
					if(HelloWorldActivity.this.inClaimMode || HelloWorldActivity.this.inBatchMode){
						tools.log(true, "Main.scan inClaimMode / inBatchMode, adding");
						addClaimScan(scan);
					} else {
						// visibilitySpinner is on the trip list page. If it is not shown, a scan
						// made on any other page is ignored with a toast. Otherwise filterTrips
						// either starts a new search or, in location mode, counts the scan.
						boolean isDetails = visibilitySpinner == null || !visibilitySpinner.isShown();
						if(isDetails){
							tools.log(true, "Main.scan skipping details scan");
							Toast.makeText(HelloWorldActivity.this, "Scan ignored: " + scan, Toast.LENGTH_LONG).show();
						} else {
							tools.log(true, "Main.scan filtering on " + scan + ", type: " + labelType);
							filterTrips(scan);
						}
					}
				}
		    }, new IntentFilter("IDSSCANACTION"));
		}
		
		setConnected();
    }
    
    public void setConnected(){
    	runOnUiThread(new Runnable(){
    		public void run(){
    	    	// The title turns green while tools reports a connection and magenta otherwise.
    	    	// The call is posted so it can be made from any thread.
    	    	if(tools != null) HelloWorldActivity.this.setTitleColor(tools.connected ? Color.GREEN : Color.MAGENTA);
    		}
    	});
    }
    
    /**
     * Logs the message and shows it as a long toast. The toast is posted to the UI thread, so
     * background threads can call this.
     */
    public void error(final String msg){
		if(tools != null) tools.log(false, msg);
    	runOnUiThread(new Runnable(){
    		public void run(){
    			Toast.makeText(HelloWorldActivity.this, msg, Toast.LENGTH_LONG).show();
    		}
    	});
    }
    
    /**
     * There are three cases: tools exists and is logged in, so refresh the list; tools is missing
     * but saved state holds login details, so recover tools from the service and reload trips;
     * otherwise move the flipper to the login page.
     */
    public void showLogin(Bundle savedInstanceState){//full update via login
    	if(tools != null){
    		if(tools.loggedIn){
    			filterTrips(null);
    			return;
    		}
    		
    	} else if(savedInstanceState != null && savedInstanceState.containsKey("pass")){//saved state
			if(mConnection == null || toolsService == null){
				startService(new Intent(HelloWorldActivity.this, ToolsService.class));
				bindService(new Intent(HelloWorldActivity.this, ToolsService.class), mConnection, Context.BIND_AUTO_CREATE);
			}
			
			// bindService is asynchronous, so toolsService is already set here only if an earlier
			// connection filled it.
			if(toolsService != null){
				try {
					tools = toolsService.getTools();
					
					if(tools == null){
						tools = new BBTools42(this.getApplicationContext(), proxy);
						toolsService.setTools(tools);
					}
					
					proxy.main = HelloWorldActivity.this;
				} catch (Exception e) {
				}
			}
			
			tools.log(true, "IDS.state.showLogin() skipping login returning from background with details: server: " + tools.server 
					+ ", accountId: " + tools.accountId 
					+ ", userId: " + tools.userId 
					+ ", pass: ****"
					+ ", trip cache size: " + tools.SORTED.size()
					+ ", logged in: " + tools.loggedIn
					+ ", IDS polling?: " + (tools.idsThread != null));
			
			// The list is refreshed first from whatever is cached, then loginLoadTrips fetches
			// from the server.
			this.runOnUiThread(new Runnable(){
				public void run(){
					filterTrips(null);
					tools.loginLoadTrips();
				}
			});
			return;
    	}
    	
    	// The trip list is the flipper's first child and the login page its second. showNext moves
    	// to the login page, and loginComplete's showPrevious brings the list back.
    	if(tools == null || !tools.loggedIn) flipper.showNext();//move to page 2
    }
    
	/**
	 * Called with the login result. On success the flipper returns to the trip list; on failure
	 * the message is shown as a toast.
	 */
	public void loginComplete(boolean success, String message){
		if(success) flipper.showPrevious();
		else error("Login Error: " + message);
	}
	
	public void log(String s){
		System.err.println(s);
	}
	
	/**
	 * Vibrates for one second at once. Then, on a background thread, it plays three one-second
	 * beeps about a second apart, vibrates again with the third, and releases the ToneGenerator
	 * after a final one-second wait.
	 */
	public void beep(){
		Vibrator v = null;
		try {
			v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			if(v != null) v.vibrate(1000);
		} catch (Exception e) {
			tools.log(true, "IDS.state.beep ERROR: " + e.getMessage());
		}
		try {
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			final Vibrator lastVibrator = v;
			//the tones play on their own thread, so the UI is not held
			if(toneGenerator != null) new Thread(){
				public void run(){
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
					try {
						Thread.sleep(1000);
					} catch (Exception e){}
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
					try {
						Thread.sleep(1000);
					} catch (Exception e){}
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
					if(lastVibrator != null) lastVibrator.vibrate(1000);
					try {
						Thread.sleep(1000);
					} catch (Exception e){}
					toneGenerator.release();
				}
			}.start();
		} catch (Exception e) {
			tools.log(true, "IDS.state.beep ERROR: " + e.getMessage());
		}
	}
	
    //LISTENER CALLBACKS//
    public void handleVisibilityAction(View v){
    }
    
    public void handleSortAAction(View v){
    }
    
    public void handleSortBAction(View v){
    }
	
	/**
	 * Starts the camera barcode scanner through the scanner integration library. The result comes
	 * back in onActivityResult under the library's own request code, which is not PIC.
	 */
	public void handleScan(View v){
		tools.log(true, "HandleAction: Scan Barcode");
		
		try {
			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			scanIntegrator.setMessage("Scan IDS Barcode");
			scanIntegrator.initiateScan();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then acts on the first mode that applies: claim, then location, then
	 * batch. Answering No does nothing.
	 */
	public void handleBatchOrClaim(View v){
		if(tools != null){
			DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
						// The name and signature are read before the mode branch, so each mode
						// sends the same proof of delivery. When the signature is empty, the batch
						// and location calls send a width and height of 0.
						claimPodName = ((EditText)findViewById(R.id.batch_pod_field)).getText().toString();
						
						PaintView paint = (PaintView)findViewById(R.id.batch_sig);
			        	claimSigMoves = (paint.hasSig()) ? paint.getSig() : "";
			        	claimSigWidth = paint.getSigWidth();
			        	claimSigHeight = paint.getSigHeight();
			        	
			        	if(inClaimMode){
							claimsList = new ArrayList<String>();
							// Empty entries are dropped. For example, "12,34," splits into
							// ["12","34"], which gives claimsCount 2.
							String[] claims_ = claims.split(",");
							for(int i = 0; i < claims_.length; i++){
								if(claims_[i] == null || claims_[i].equals("") || claims_[i].equals(",")) continue;
								claimsList.add(claims_[i]);
							}
				            
				            claimsCount = claimsList.size();
							
							// The button stays disabled until claimResponse has worked through the
							// whole list.
							batchButtonEnable(false);
				            // With null arguments, claimResponse removes nothing. It only sets
				            // nextClaim to the first claim and posts it.
				            claimResponse(null, null);//kick off claims, this callbacks on claim response
				            
				        } else if(inLocationMode){
				        	tools.log(true, "barcodeAdvancedScanPiecesIndividually inLocationMode for count " + tripAdapter.getCount());
				        	runOnUiThread(new Runnable(){
								public void run(){
									// The mode flags and searchText are reset first, so the next
									// filter pass is a plain rebuild rather than another location
									// scan.
									inBatchMode = false;
									inLocationMode = false;
									searchText = null;
									ArrayList<Trip> changed = new ArrayList<Trip>();
									try {
										for(Trip t : filtered){
											tools.log(true, "barcodeAdvancedScanPiecesIndividually Main.filterTrips tripAdapter contains " + t.tripId);
										}
										
										for(int i = 0; i < filtered.size(); i++){
											Trip t = filtered.get(i);
											tools.log(true, "barcodeAdvancedScanPiecesIndividually inLocationMode for item " + t.tripId + " at index " + i);
											
											// In skip-pieces mode, a trip counts as scanned when
											// its status differs from statusOrig. A trip moved to
											// PICKED_UP gets completePickup and is removed from
											// the list below; a trip moved to VERIFIED gets
											// completeDelivery.
											if(tools.barcodeAdvancedBatchDeliverSkipPieces){
												if(t.status == t.statusOrig) continue;
												
												if(t.status == Trip.PICKED_UP){
													tools.completePickup(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
															  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
															  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
													changed.add(t);
												} else {
													tools.completeDelivery(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
															  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
															  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
												}
												
											} else if(tools.barcodeAdvancedScanPiecesIndividually){
												tools.log(true, "barcodeAdvancedScanPiecesIndividually processing trip " + t.tripId);
												// In piece mode, piecesOrig holds the number of
												// pieces not yet scanned, counted down by
												// filterTrips, while pieces holds the total. If the
												// two are equal, the trip was never scanned. For
												// example, "3"/"3" is skipped and "0"/"3" is
												// completed.
												int pieces = Integer.parseInt(t.piecesOrig), piecesInitial = Integer.parseInt(t.pieces);
												
												if(piecesInitial == pieces) continue;
												
												// filterTrips already moved the status forward on
												// the last piece, so PICKED_UP here means the last
												// scan completed a pickup.
												if(pieces <= 0){//all pieces were scanned, process trip
													if(t.status == Trip.PICKED_UP){
														tools.completePickup(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
														changed.add(t);
													} else {
														tools.completeDelivery(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
													}
												} else {
													// Worked through: with a total of 5 and 2 still
													// unscanned, missingPieces = 5 - 3 = 2 and t.pieces
													// becomes "3", the scanned count. The trip is then
													// completed as a pickup if its status is still below
													// PICKED_UP, or as a delivery otherwise.
													int missingPieces = piecesInitial - (piecesInitial - pieces);
													tools.log(true, "locationMode pieces missing for " + t.tripId + ", " + missingPieces + " missing, and " + (piecesInitial - pieces) + " " + (t.status == Trip.PICKED_UP ? "picked up" : "delivered"));
													
													t.pieces = "" + (piecesInitial - missingPieces);
													if(t.status < Trip.PICKED_UP){
														BBTools.IDSMessage msg = tools.completePickup(t, t.arrivedAtPickupTime, claimPodName, claimSigMoves, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
														msg.status = -3;
													} else {
														BBTools.IDSMessage msg = tools.completeDelivery(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
																  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
														msg.status = -3;
													}
												}
											}
										}
										error("Batch processed");
									} catch (Exception e){
										e.printStackTrace();
									}
									// changed holds only the completed pickups. They are found in
									// tools.SORTED with indexOfTrip and removed from both the
									// cache and the adapter. Delivered trips stay until the poll
									// below.
									for(int i = 0; i < changed.size(); i++){
										Trip t = changed.get(i);
										int index = tools.indexOfTrip(tools.SORTED, t);
										if(index >= 0){
											tools.SORTED.remove(index);
											tripAdapter.remove(t);
										}
									}
									
									clearClaimOrBatchSig();
									
									tools.pollInSeperateThread(null);//get new for updated location
								}
							});
							
						} else if(inBatchMode){
							// inBatchMode is true only when filterTrips found that every listed
							// trip after the first is picked up and goes to the first trip's
							// destination. Each PICKED_UP trip is marked VERIFIED and delivered
							// with the same name and signature.
							batchButtonEnable(false);
							
							try {
								int len = tripAdapter.getCount();
								for(int i = 0; i < len; i++){
									Trip t = tripAdapter.getItem(i);
									if(t.status == Trip.PICKED_UP){
										t.status = Trip.VERIFIED;
										
										tools.completeDelivery(t, t.arrivedAtDeliveryTime, claimPodName, claimSigMoves, 
												  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigWidth : 0, 
												  claimSigMoves != null && !claimSigMoves.equals("") ? claimSigHeight : 0, false);
									}
								}
								
								tools.pollInSeperateThread(null);
								
								error("Batch processed");
							} catch (Exception e){
								e.printStackTrace();
							}
							
							inBatchMode = false;
							searchText = null;
							clearClaimOrBatchSig();
							// Both the mode flag and searchText are cleared first, so this
							// rebuilds the full list.
							filterTrips(null);//reset trips
						}
						
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(HelloWorldActivity.this);
			// For example, claim mode with pickup mode set gives the message "Process Pickups?"
			// and the title "Pickup Mode", and outside claim mode both say "Batch".
			builder.setMessage("Process " + ((!inClaimMode)?"Batch":(inPickupMode)?"Pickups":"Claims") + "?")
				   	.setTitle(((!inClaimMode)?"Batch":(inPickupMode)?"Pickup":"Claim") + " Mode")
				   	.setPositiveButton("Yes", oc)
				   	.setNegativeButton("No", oc)
				   	.show();
		}
	}

	public void handleLogin(View v){
		if(tools != null){
			
			// The spinner index picks the SERVERS entry, and the URL is built by the same rule as
			// the menu server switch. The index is saved so loadSettings can restore the selection
			// next time.
			int sel = serverSpinner.getSelectedItemPosition();
			
			String srv = tools.SERVERS[sel];
			tools.server = "http://" + srv + ((srv.indexOf(":") != -1) ? "" : ".courier-host.example") + "/ids/test/";
			
			tools.accountId = accountField.getText().toString();
			tools.userId = usernameField.getText().toString();
			tools.pass = passwordField.getText().toString();
			tools.saveSettings(sel);
			
			// Login runs on the UI thread here, while the loginLoadTrips method below runs the
			// same tools call on a background thread.
			this.runOnUiThread(new Runnable(){
				public void run(){
					tools.log(true, "handleLogin");
					tools.loginLoadTrips();
				}
			});
		}
	}
	
    //DROID LIST VIEW INTERFACE
    public void setTripVisibility(int vis){
    	tools.TRIP_VISIBILITY_CURRENT = vis;
    	filterTrips(null);
    }
    
    /**
     * Called after each claim post, with goodTrips as a comma list of the accepted IDs. If exactly
     * the first claim was accepted, it takes a shortcut: it removes index 0 and also removes that
     * row from the list through removeClaimScan. Otherwise it removes every accepted claim from
     * claimsList only.
     */
    public void claimResponse(final String msg, final String goodTrips){
    	tools.log(true, "claimResponse with msg: " + msg + ", good trips: " + goodTrips);
    	
    	if(goodTrips != null) {
    		if(claimsList.size() >= 1 && goodTrips.equals(claimsList.get(0) + ",")){
    			String good = claimsList.remove(0);
    			tools.log(true, "claimResponse: removing claim " + good + " at index 0 via shortcut");
    			Trip t = new Trip("");
    			t.doCompany = good;
    			t.status = Trip.PICKED_UP;
    			removeClaimScan(t);
    		} else for(int i = claimsList.size() - 1; i >= 0; i--){
            	String s = claimsList.get(i);
            	if(("," + goodTrips).indexOf("," + s + ",") != -1){
    				claimsList.remove(i);
                }
            }
    	}
    	// A claim missing from goodTrips stays at index 0, so it becomes nextClaim again and is
    	// posted again.
    	if(claimsList.size() > 0){
    		nextClaim = claimsList.get(0) + ",";//set the next message
    		tools.pollInSeperateThread(null, true, false);//post immediately
    	} else {
	        // claimsCount is the number of claims when processing started, not the number
	        // accepted.
	        error(claimsCount + " trips claimed");
	        setClaimMode(false);
	        batchButtonEnable(true);
    	}
    }
    
    public void batchButtonEnable(final boolean value){
		runOnUiThread(new Runnable(){
			public void run(){
				Button b = (Button)findViewById(R.id.batch_button);
				b.setEnabled(value);
			}
		});
    }
    
    /**
     * The pickup action code is "4" and any other claim uses "0". These getters return the fields
     * of the current claim post: nextClaim, the name, and the signature moves and size.
     */
    public String getClaimAction(){ return (inPickupMode) ? "4" : "0"; }
    public String getClaimLocation(){ return ""; }
    public String getClaimTrips() {
    	return nextClaim;
    }
    
    public String getClaimSigName(){ return claimPodName; }
    public String getClaimSigFileName(){ return claimSigMoves; }
    public int getClaimSigWidth(){ return claimSigWidth;}
    public int getClaimSigHeight(){ return claimSigHeight;}
    
    /**
     * Splits claims and passes each non-empty ID to addClaimScan, which applies its own duplicate
     * check against claims.
     */
    public void addClaimScanBatch(){
    	if(inClaimMode){
	    	String[] s = claims.split(",");
	    	for(int i = 0; i < s.length; i++){
	    		if(s[i] == null || s[i].equals("")) continue;
	            addClaimScan(s[i]);
	        }
    	}
    }
    
    /**
     * Outside claim mode this does nothing. A new ID is appended to claims as "ID," and shown as a
     * placeholder Trip whose doCompany holds the ID and whose status is PICKED_UP.
     */
    public void addClaimScan(final String claim){
    	if(inClaimMode){
    		// Duplicate check: with claims "12,34,", scanning "34" finds ",34," inside ",12,34,"
    		// and is ignored.
    		if(("," + claims).indexOf("," + claim + ",") == -1){
		    	claims += claim + ",";
		    	// claims is updated at once on the calling thread, while the row is added later on
		    	// the UI thread.
		    	runOnUiThread(new Runnable(){
		    		public void run(){
		    			try {
		    				Trip t = new Trip("");
			    			t.doCompany = claim;
			    			t.status = Trip.PICKED_UP;
			    			tripAdapter.add(t);
		    			} catch (Exception e){
		    				tools.log(true, "addClaimScan problem: " + e.getMessage());
		    				e.printStackTrace();
		    			}
		    		}
		    	});
    		}
    	}
    }
    
    public void removeClaimScan(int index){
    	removeClaimScan(tripAdapter.getItem(index));
    }
    
    public void removeClaimScan(final Trip removed){
    	if(inClaimMode){
    		runOnUiThread(new Runnable(){
	    		public void run(){
	    			try {
	    				// The leading comma lets the first entry match too. Removing "12" from
	    				// "12,34," gives ",12,34,", then ",34,", then "34,".
	    				claims = ("," + claims).replace("," + removed.doCompany + ",", ",").substring(1);
	    				tripAdapter.remove(removed);
	    				
	    				tools.log(true, "removeClaimScan removed: " + removed.doCompany);
	    			} catch (Exception e){
	    				tools.log(true, "removeClaimScan problem: " + e.getMessage());
	    				e.printStackTrace();
	    			}
	    		}
	    	});
    	}
    }
    
    //ON SINGLE CLICK
    public void removeClaimScanAsk(final int index){
    	if(inClaimMode){
    		final Trip removed = tripAdapter.getItem(index);
    		DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        dialog.dismiss();
    		        switch (which){
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	Trip selected = tripAdapter.getItem(index);
    					removeClaimScan(selected);
    					error("Removed claim " + selected.doCompany);
    		        	break;
    		        case DialogInterface.BUTTON_NEGATIVE:
    		            //No button clicked
    		            break;
    		        }
    		    }
    		};
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Remove claim " + removed.doCompany + "?")
    			   .setTitle("Remove Claim")
    			   .setPositiveButton("Yes", oc)
    			   .setNegativeButton("No", oc)
    			   .show();
    	}
    }
    
    /**
     * Does nothing if the mode is unchanged. Leaving claim mode clears every piece of claim state
     * and pickup mode. The UI then empties the list, shows or hides the batch panel and re-enables
     * its button.
     */
    public void setClaimMode(boolean active){
    	if(inClaimMode != active){
	    	inClaimMode = active;
	    	if(!inClaimMode) {
	    		claims = "";
	    		nextClaim = "";
				claimPodName = "";
				claimSigMoves = "";
	    		claimsList = null;
	    		inPickupMode = false;
	    	}
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			try {
		    			// The title always names pickup or claim mode. When leaving, the
		    			// filterTrips call below replaces it with the trip count; while entering,
		    			// filterTrips returns early, so the list stays empty until scans add rows.
		    			setTitle("IDS Droid v" + tools.versionMajor + "." + tools.versionMinor + ((inPickupMode) ? " Pickup Mode" : " Claim Mode"));
		        		tripAdapter.clear();
		        		LinearLayout ll = (LinearLayout)findViewById(R.id.batch_fl);
		        		ll.setVisibility((inClaimMode) ? View.VISIBLE : View.GONE);
		        		Button b = (Button)findViewById(R.id.batch_button);
		    			b.setText((!inClaimMode) ? "BATCH " : (inPickupMode) ? "Pickup" : "Claim");
		    			b.setEnabled(true);
		    			filterTrips(null);
		    			
	    			} catch (Exception e) {
	    				tools.log(true, "setClaimMode problem: " + e.getMessage());
	    				e.printStackTrace();
	    			}
	    		}
	    	});
    	}
    }
    
    /**
     * Returns early in claim and batch mode, so scans there never change the list through this
     * method.
     */
    public void filterTrips(String text){
    	if(inClaimMode || inBatchMode){
    		tools.log(true, "Main.filterTrips inClaimMode / inBatchMode, skipping.");
    		return;
    	}
    	
    	// A scan counts as a location scan when a search is already active and gave results. For
    	// example, scanning "LOC1" filters to 4 trips, and a next scan of "T100" is checked
    	// against those 4 trips only.
    	inLocationMode = text != null && searchText != null && filtered != null && filtered.size() > 0;
    	if(inLocationMode){
        	tools.log(true, "Main.filterTrips second scan, checking for bulk or pieces or skipping.");
    		String scanned = text;
    		int tripIndex = -1;
    		// Trip IDs are compared without case. Every trip that does not match has tripModified
    		// cleared, and if several trips match, tripIndex ends on the last one.
    		for(int i = 0; i < filtered.size(); i++){
    			Trip t = filtered.get(i);
    			if(t == null || !t.tripId.equalsIgnoreCase(scanned)) {
    				t.tripModified = false;
    				continue;
    			}
    			tripIndex = i;
    			tools.log(true, "Main.filterTrips tripIndex = " + tripIndex + " on trip " + t.tripId);
    			// The first scan moves the status forward by one step: below PICKED_UP becomes
    			// PICKED_UP, and anything else becomes VERIFIED. Once status differs from
    			// statusOrig, a repeat scan beeps instead.
    			if(tools.barcodeAdvancedBatchDeliverSkipPieces){
    				if(t.status == t.statusOrig){
    					t.status = (t.status < Trip.PICKED_UP) ? Trip.PICKED_UP : Trip.VERIFIED;
    					t.tripModified = true;
    					Toast.makeText(this, "Trip " + scanned + " " + ((t.status == Trip.PICKED_UP) ? "picked up" : "delivered"), Toast.LENGTH_LONG).show();
    				} else {
    					Toast.makeText(this, "Trip " + scanned + " already scanned", Toast.LENGTH_LONG).show();
    					tools.beep();
    				}
    			} else if(tools.barcodeAdvancedScanPiecesIndividually){
    				// The count goes down by one for each scan. With 3 pieces, the first scan
    				// leaves 2 and shows "piece 1 of 3"; the third leaves 0 and moves the status
    				// forward.
    				int pieces = Integer.parseInt(t.piecesOrig), piecesInitial = Integer.parseInt(t.pieces);
    				if(pieces > 0){
    					pieces--;//one piece scanned
    					t.tripModified = true;
    					if(pieces <= 0){
    						t.status = (t.status < Trip.PICKED_UP) ? Trip.PICKED_UP : Trip.VERIFIED;
    						Toast.makeText(this, "Trip " + scanned + " all pieces present", Toast.LENGTH_LONG).show();
    					} else {
    						Toast.makeText(this, "Trip " + scanned + " piece " + (piecesInitial - pieces) + " of " + t.pieces + " scanned", Toast.LENGTH_LONG).show();
    					}
    				} else {
    					Toast.makeText(this, "Trip " + scanned + " all pieces already scanned", Toast.LENGTH_LONG).show();
    					tools.beep();
    				}
    				// The count is written back even when no piece was counted.
    				t.piecesOrig = "" + pieces;
    			}
    		}
    		
    		// On a match, the adapter is refilled from filtered in the same order. The panel is
    		// shown, and its button reads "COMPLETE" for the location branch of
    		// handleBatchOrClaim.
    		if(tripIndex >= 0){
    			final Trip changed = filtered.get(tripIndex);
    			tools.log(true, "Main.filterTrips tripIndex >= 0 and = " + tripIndex + " on trip " + changed.tripId);
    			
    			runOnUiThread(new Runnable(){
		            public void run(){
		            	try {
		            		tripAdapter.clear();
		            		for(Trip t : filtered){
		            			tripAdapter.add(t);
		            			
		            			tools.log(true, "Main.filterTrips tripAdapter cleared and readding " + t.tripId);
		            		}
		            		
			            } catch (Exception e){
			            	tools.log(true, "tripsChanged problem: " + e.getMessage());
			            	Toast.makeText(HelloWorldActivity.this, "tripsChanged problem: " + e.getMessage(), Toast.LENGTH_LONG).show();
			            	e.printStackTrace();
			            }
		            	
		            	try {
			            	LinearLayout ll = (LinearLayout)findViewById(R.id.batch_fl);
			            	if(ll.getVisibility() != View.VISIBLE) ll.setVisibility(View.VISIBLE);
			        		Button b = (Button)findViewById(R.id.batch_button);
			        		b.setText("COMPLETE");
		        	
			        		batchButtonEnable(true);
		            	} catch (Exception se){
							se.printStackTrace();
						}
		            }
		        });
    			
    			
    		} else {
    			Toast.makeText(this, "Trip not found: " + scanned, Toast.LENGTH_LONG).show();
    			beep();
    		}
    	} else {
	    	// New text becomes the search, and a null argument reapplies the current search.
	    	if(text != null){
	    		searchText = text;
	    		tools.log(true, "Main.filterTrips on " + text);
	    	}
	    	else text = searchText;
	    	
	    	// A new list is made on each pass, so the working set of an earlier location mode is
	    	// dropped.
	    	filtered = new ArrayList<Trip>();
	    	batchRequirementsMet = true;
	    	for(Trip t : tools.SORTED){
	    		t.tripModified = false;
	    		// A trip is kept when visibility is ALL, or when it is NEW and the trip is unread,
	    		// PU and the trip is DISPATCHED, or DEL and the trip is PICKED_UP. The search text
	    		// is uppercased before it is looked for in matchString.
	    		if(!(tools.TRIP_VISIBILITY_CURRENT != BBTools.TRIP_VISIBILITY_ALL && (
    					(tools.TRIP_VISIBILITY_CURRENT == BBTools.TRIP_VISIBILITY_NEW && t.read) || 
    					(tools.TRIP_VISIBILITY_CURRENT == BBTools.TRIP_VISIBILITY_PU && t.status != Trip.DISPATCHED) || 
    					(tools.TRIP_VISIBILITY_CURRENT == BBTools.TRIP_VISIBILITY_DEL && t.status != Trip.PICKED_UP)))){
				    	if(text != null && t.matchString.indexOf(text.toUpperCase()) == -1) continue;
				    	
				    	filtered.add(t);
	    		}
	    	}
	    	
	    	Collections.sort(filtered, tripSortComparator);
	    	
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			try{
		    			// When exactly one trip's ID equals the search text, its details open
		    			// directly and the search is cleared. The title and list are not rebuilt
		    			// in that case.
		    			if(searchText != null && !searchText.equals("") && filtered.size() == 1 && filtered.get(0).tripId.equals(searchText)){
		    				launchDetailsWindow(filtered.get(0), null);//launch trip window, skip filtering
		    	    		
		    	    		searchText = null;//clear the search
		    			} else {
				    		setTitle("IDS Droid v" + tools.versionMajor + "." + tools.versionMinor + 
				    				((searchText == null) ? " - " + filtered.size() + " trips" : " (" + filtered.size() + " results for " + searchText + ")"));
				    		
				        	tripAdapter.clear();
				        	String firstDest = null;
				        	// Batch eligibility is checked only while a search has results and
				        	// skip-pieces mode is on. Once it turns false, it stays false for the
				        	// rest of the loop.
				        	boolean searching = searchText != null && filtered.size() > 0;
				        	batchRequirementsMet = true;
				        	for(Trip t : filtered){
				        		tripAdapter.add(t);
				        		
				        		if(!batchRequirementsMet || !searching || !tools.barcodeAdvancedBatchDeliverSkipPieces) continue;
				        		
				        		String des = t.doCompany;
				        		// Only the text before "(" is compared, so "Main Office (Dock 2)"
				        		// becomes "Main Office ".
				        		if(des.indexOf("(") != -1){
				            		des = des.substring(0, des.indexOf("("));
				            		tools.log(true, "batchRequirementsMet: trimmed " + t.doCompany + " to " + des);
				            	}
				            	
				        		if(firstDest == null) firstDest = des;
				        		else batchRequirementsMet = t.status == Trip.PICKED_UP && des.equalsIgnoreCase(firstDest);
				        	}
				        	
				        	try {
				        		// inBatchMode decides whether the panel shows. While it is true,
				        		// scans go to addClaimScan and this method returns early.
				        		inBatchMode = tools.barcodeAdvancedBatchDeliverSkipPieces && searching && batchRequirementsMet;
				            	LinearLayout ll = (LinearLayout)findViewById(R.id.batch_fl);
				            	ll.setVisibility((inBatchMode) ? View.VISIBLE : View.GONE);
				        		Button b = (Button)findViewById(R.id.batch_button);
				        		b.setText((!inClaimMode) ? "BATCH" : (inPickupMode) ? "Pickup" : "Claim");
				            } catch (Exception se){
								se.printStackTrace();
							}
		    			}
	        		} catch (Exception e){
	        			tools.log(true, "tripsChanged problem: " + e.getMessage());
	        			e.printStackTrace();
	        		}
	    		}
	    	});
    	}
    }

    /**
     * Runs the tools login and trip load on a background thread.
     */
    public void loginLoadTrips(){
    	Thread th = new Thread(){
    		public void run(){
    			tools.log(true, "main.loginLoadTrips");
    			tools.loginLoadTrips();
    		}
    	};
    	th.start();
	}
	
	/**
	 * Tells the adapter its data changed, on the UI thread.
	 */
	public void tripsChanged(){
		this.runOnUiThread(new Runnable(){
            public void run(){
            	try{
            		tripAdapter.notifyDataSetChanged();
	            } catch (Exception e){
	            	tools.log(true, "tripsChanged problem: " + e.getMessage());
	            	e.printStackTrace();
	            }
            }
        });
	}
	
	class TripSortComparator implements Comparator {
		/**
		 * Compares the primary sort column without case, and uses the secondary column only on a
		 * tie. The values are strings, so numbers sort as text: status "10" comes before "2". A
		 * null or non-Trip argument makes it return -1.
		 */
		public int compare(Object o1, Object o2){
			if(o1 == null || !(o1 instanceof Trip) || o2 == null || !(o2 instanceof Trip)) return -1;
			
			String sortString1 = getSortItem((Trip)o1, SORT_PRIMARY) ;
	        String sortString2 = getSortItem((Trip)o2, SORT_PRIMARY) ;
	        
	        String sortStringA1 = getSortItem((Trip)o1, SORT_SECONDARY) ;
	        String sortStringA2 = getSortItem((Trip)o2, SORT_SECONDARY) ;
	        
	        int final_result = sortString1.compareToIgnoreCase(sortString2);
	        
	        tools.log(true, "Primary sort result: " + final_result + " comparing " + sortString1 + " to " + sortString2);
	        if (final_result == 0) final_result = sortStringA1.compareToIgnoreCase(sortStringA2);
	        
	        return final_result;
	    }
		
		/**
		 * An unknown column gives "". The company column uses the pickup company for dispatched
		 * trips and the delivery company otherwise. The viewed column gives "1" for unread and "2"
		 * for read, so new trips sort first.
		 */
		public String getSortItem(Trip t, int column){
			String s = "";
			switch(column){
	            case SORT_STATUS: s = checkNull(t.status + ""); break;
	            case SORT_ID: s = checkNull(t.tripId); break;
	            case SORT_DUE: s = checkNull(t.dueByTime); break;
	            case SORT_ACCOUNT_ID: s = checkNull(t.accountId); break;
	            case SORT_ACCOUNT_NAME: s = checkNull(t.accountName); break;
	            case SORT_COMPANY: s = checkNull((t.status == Trip.DISPATCHED) ? t.puCompany : t.doCompany); break;
	            case SORT_REFERENCE: s = checkNull(t.clientRef); break;
	            case SORT_VIEWED: s = (t.read) ? "2" : "1"; break;//push new to top
	            case SORT_MANUAL: s = checkNull(t.sortOrder); break;
	        }
			
			return s;
		}
		
		public String checkNull(String s){ return (s == null) ? "" : s ; }
	}
	
	//test function
	public void addDummySorts(){
		Thread th = new Thread(){
			public void run(){
				try{
					Thread.sleep(10000);
				} catch (Exception e){}
				
				filterTrips("Arthur");
				setStatus("Filter set to: Arthur");
				
				//let it sets a filter
				try{
					Thread.sleep(10000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_PU);
				setStatus("Visibility set to: Pickups Only");
				
				//check vis
				try{
					Thread.sleep(5000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_DEL);
				setStatus("Visibility set to: Deliveries Only");
				
				//check vis
				try{
					Thread.sleep(5000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_ALL);
				setStatus("Visibility set to: ALL");
				
				for(int i = 0; i < SORTS.length; i++){
					SORT_PRIMARY = i;
					
					for(int j = 0; j < SORTS.length; j++){
						try{
							Thread.sleep(5000);
						} catch (Exception e){}
						
						SORT_SECONDARY = j;
						
						tools.log(true, "Sort changed to " + SORTS[SORT_PRIMARY] + ", " + SORTS[SORT_SECONDARY]);
						Toast.makeText(HelloWorldActivity.this, "Sort changed to " + SORTS[SORT_PRIMARY] + ", " + SORTS[SORT_SECONDARY], Toast.LENGTH_LONG).show();
						
						filterTrips(null);
					}
				}
			}
		};
		th.start();
	}
	
	//test function
	public void addDummyTrips(){
		// Creates 10 trips, one per second, with even indexes DISPATCHED and odd ones PICKED_UP,
		// and adds each to tools.SORTED and the adapter on the UI thread. The filter "333" equals
		// the street number built for index 3. It then steps through the visibilities.
		Thread th = new Thread(){
			public void run(){
				for(int i = 0 ; i < 10; i++){
					final Trip trip = new Trip(System.currentTimeMillis() + "", "PU " + i + " Company", "Del " + i + " Company", (i % 2 == 0) ? Trip.DISPATCHED : Trip.PICKED_UP);
					trip.puStreet = i + "" + i + "" + i + " PU Butcher St";
					trip.doStreet = i + "" + i + "" + i + " DEL Butcher St";
					trip.pieces = i + "";
					trip.weight = i*10.0f + "";
					trip.packageType = "env";
					trip.serviceLevel = "rush";
					trip.dueByTime = i + "" + i + ":" + i + "" + i; 
					trip.createFilters();
					
					runOnUiThread(new Runnable(){
						public void run(){
							tools.SORTED.add(trip);
							tripAdapter.add(trip);
							tools.log(true, "Added " + trip.tripId);
						}
					});
					
					try{
						Thread.sleep(1000);
					} catch (Exception e){}
				}
				
				setStatus("Added dummy trips");
				
				//will delay by two seconds
				try{
					Thread.sleep(2000);
				} catch (Exception e){}
				
				filterTrips("333");
				
				//let it sets a filter
				try{
					Thread.sleep(5000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_PU);
				
				//check vis
				try{
					Thread.sleep(5000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_DEL);
				
				//check vis
				try{
					Thread.sleep(5000);
				} catch (Exception e){}
				
				setTripVisibility(BBTools.TRIP_VISIBILITY_ALL);
			}
		};
		
		th.start();
	}
	
	//test function
	public void setStatus(String s){
		tools.log(true, s);
	}

	//LIST VIEW CALLBACKS
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// In claim mode a tap asks to remove the claim. Otherwise an unread trip is marked read,
		// reported through tools.setRead, and its details are opened.
		if(inClaimMode){
			removeClaimScanAsk(position);
			
		} else {
			Trip trip = trips.get(position);
			if(!trip.read){
				trip.read = true;
				tools.setRead(trip);
			}
			launchDetailsWindow(trip, null);
		}
	}
	
	/**
	 * lastTrip is kept so onActivityResult can attach a photo and reopen the details. The trip
	 * goes in the intent as an extra, and pic only sets a flag there.
	 */
	public void launchDetailsWindow(Trip trip, Bitmap pic){
	    if(tools != null && tools.log != null && trip != null) tools.log.info("IDS launching details window for " + trip.tripId);
	    lastTrip = trip;
	    Intent i = new Intent(getApplicationContext(), SignatureActivity.class);
    	i.putExtra("tripId",trip.tripId);
    	i.putExtra("trip", trip);
    	if(pic != null){
    		i.putExtra("bitmap", Boolean.TRUE);
    	}
    	startActivity(i);
	}

	//SPINNER CALLBACKS
	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

	/**
	 * Reads all three spinners whatever the source, because their positions are the visibility and
	 * sort codes themselves. It then refilters with the current search.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		if(visibilitySpinner != null){
			tools.TRIP_VISIBILITY_CURRENT = visibilitySpinner.getSelectedItemPosition();
    	}
    	if(sortASpinner != null && sortASpinner.getSelectedItemPosition() >= 0){
    		SORT_PRIMARY = sortASpinner.getSelectedItemPosition();
    	}
	    if(sortBSpinner != null && sortBSpinner.getSelectedItemPosition() >= 0){
    		SORT_SECONDARY = sortBSpinner.getSelectedItemPosition();
    	}
	        
	    tools.log(true, "Sort changed to " + SORTS[SORT_PRIMARY] + ", " + SORTS[SORT_SECONDARY]);
		Toast.makeText(this, "Sort changed to " + SORTS[SORT_PRIMARY] + ", " + SORTS[SORT_SECONDARY], Toast.LENGTH_LONG).show();
		
		filterTrips(null);
	}
	
	/**
	 * Yes opens the download link for the server's version in a browser and then calls finish,
	 * which ends the process. No only closes the dialog.
	 */
	public void askUpgrade(){
		DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
		        	int serMajor = tools.serverVersionMajor;
					int serMinor = tools.serverVersionMinor;
					
					Uri uriUrl = Uri.parse("https://www.courier-downloads.example/droid/IDSDroid." + serMajor + "." + serMinor + ".apk");
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
					
		            finish();
		            
		            break;
		        }
		        dialog.dismiss();
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("New verion available:\nAvailable: " + tools.serverVersionMajor + "." + tools.serverVersionMinor 
						+ "\nInstalled: " + tools.versionMajor + "." + tools.versionMinor + "\nUpgrade now?")
			   .setTitle("Updates Available")
			   .setPositiveButton("Yes", oc)
			   .setNegativeButton("No", oc)
			   .show();
	}
	
	/**
	 * Yes leaves claim mode if it is on, and otherwise finishes the app. Hide sends the app to the
	 * background except in claim mode. Cancel and a back press only close the dialog.
	 */
	public void askExit(String message, String title){
		DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	if(inClaimMode) setClaimMode(false);
		        	else finish();
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		        	if(!inClaimMode) hide();
		            break;
		        }
		        dialog.dismiss();
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setTitle(title)
			   .setPositiveButton("Yes", oc)
			   .setNegativeButton("Hide", oc)
			   .setCancelable(true)
			   .setNeutralButton("Cancel", oc)
			   .show();
	}
	
	//IMAGE CAPTURE
	private File createImageFile(File media) throws IOException {
		// Creates the folder if it is missing. createTempFile adds random characters between the
		// timestamp prefix and ".jpg", so two photos taken in the same second still get different
		// names.
		if(!media.exists()) media.mkdirs();
		
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "ids_img_" + timeStamp;
		File image = File.createTempFile(imageFileName,  /* prefix */".jpg",/* suffix */media/* directory */);
		
		return image;
	}
	
    /**
     * Tries the public Pictures folder first, then the app's private files folder. The chosen path
     * is stored in tools for onActivityResult. If both attempts fail, the camera is not started.
     */
    public void takePic(){
    	Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	
    	File f = null;
    	try {
			f = createImageFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    	} catch (Exception e){
			try {
				f = createImageFile(this.getBaseContext().getFilesDir());
			} catch (Exception e2){
				tools.logError("Main.takePic error: ", e2);
				error("Picture Error: " + e2.getMessage());
			}
		}
    	
    	if(f != null){
	    	Uri u = Uri.fromFile(f);
	        i.putExtra(MediaStore.EXTRA_OUTPUT, u);
	        
	        tools.setCurrentBitmapPath(f.getAbsolutePath());
	        startActivityForResult(i, PIC);
    	}
    }
    
	//activity lifecycle
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// A PIC result sets podFilename on lastTrip only when the result is RESULT_OK, but reopens
    	// the details either way. Any other result that is not cancelled is parsed as a scanner
    	// result.
    	tools.log(false, "DroidMain.onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
    	if(requestCode == PIC){
    		if (resultCode == RESULT_OK) {
        		if(tools.getCurrentBitmapPath() != null && lastTrip != null){
        			lastTrip.podFilename = tools.getCurrentBitmapPath();
        		}
	        }
    		if(lastTrip != null) launchDetailsWindow(lastTrip, null);
    		
    	} else if (resultCode != RESULT_CANCELED){
	    	IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			  if (scanningResult != null && scanningResult.getContents() != null) {
			    String scanContent = scanningResult.getContents();
			    
			    if(inClaimMode){
			    	// In claim mode the scanner is restarted at once, so claims can be scanned one
			    	// after another, and the result is then added as a claim. Otherwise it goes to
			    	// filterTrips.
			    	handleScan(null);
			    	
					addClaimScan(scanContent);
					error("Added Claim: " + scanContent);
			    } else {
			    	filterTrips(scanContent);
			    	error("Filtering on Barcode: " + scanContent);
			    }
			  }
    	}
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent unless getIntent() will return the old one
        
        
		// The scan extras from the new intent are only shown in a toast here; the registered
		// receiver is what routes scans.
		String scan = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
		String labelType = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
		Toast.makeText(this, "HWA Scan type " + labelType + ", value: " + scan, Toast.LENGTH_LONG).show();
    }
    
    ////////////////////
    // SERVICE INTERFACE
    static ToolsService toolsService = null;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            
        	// An existing toolsService is kept. Only the first connection takes the service from
        	// the binder.
        	if(toolsService == null){
	            ToolsService.LocalBinder binder = (ToolsService.LocalBinder) service;
	            toolsService = binder.getService();
        	}
            
            if(toolsService != null){
				try {
					System.err.println("onServiceConnected.toolsService != null, getting tools ...");
					
					// Tools come from the service, or are created and stored there, so later
					// activities in this process share the same instance.
					tools = toolsService.getTools();
					if(tools == null){
						System.err.println("onServiceConnected.Tools null, creating ...");
						
						tools = new BBTools42(HelloWorldActivity.this.getApplicationContext(), proxy);
						
						System.err.println("onServiceConnected.ToolsService.setTools ...");
						toolsService.setTools(tools);
					}
					
					System.err.println("onServiceConnected.Tools.proxy = ...");
					// This sets main on BBTools42's static proxy, not on this activity's proxy
					// field.
					BBTools42.proxy.main = HelloWorldActivity.this;
				} catch (Exception e){}
			}
            
            // launch builds views, so it is posted to the UI thread. It receives the
            // savedInstanceState field.
            HelloWorldActivity.this.runOnUiThread(new Runnable(){
    			public void run(){
    				launch(savedInstanceState);
    			}
    		});
         }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
}
