/*
 * Holds the shared client state of a courier driver app and runs its exchange with the dispatch
 * server: trip lists, queued trip updates, GPS positions, chat messages, and signature and photo
 * uploads. loginLoadTrips fetches the trip list, applies the profile and carrier flags through
 * parseProfile, starts an IDSUpdateThread if none is running and passes the page to poll; the
 * thread then keeps calling poll on the profile's period. poll matches the server's
 * id|lastModified list against SORTED, fetches details for new or changed trips and inserts them
 * in comparator order through parseTrips and addSortedTrip. fetchPage sends the page requests and,
 * when asked, detaches the queued updates, positions and messages into the request, restoring them
 * on an IOException, while cacheTripUpdates mirrors what is still pending into a private file.
 * Most queues and settings are static, so all instances share them.
 */
package com.renronor.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Vibrator;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Instances share the static trip, update and position lists. Per-instance fields hold connection
 * flags, the image queue and version numbers, so the constructor only wires the context and the
 * proxy.
 */
public class BBTools implements Serializable {
	
/** log settings **/
	static boolean isSimulator = true;
	/**
	 * Static and set by the constructor only when a non-null proxy is passed. poll and
	 * loginLoadTrips call its methods directly, so an instance built with a proxy has to exist
	 * before they run.
	 */
	public static ToolsWindowProxy proxy = null;
	/**
	 * Created once by configureLog; while it is null, log() and logError() fall back to
	 * System.err.
	 */
	static Logger log = null;
	public static final int TRIP_VISIBILITY_ALL = 0;
	public static final int TRIP_VISIBILITY_PU = 1;
	public static final int TRIP_VISIBILITY_DEL = 2;
	public static final int TRIP_VISIBILITY_NEW = 3;
	public static int TRIP_VISIBILITY_CURRENT = TRIP_VISIBILITY_ALL;
	
/** misc **/
	static int MAX_LOCATIONS = 100;
	/**
	 * Queue of GpsLocation entries waiting to be sent. fetchPage takes this list and swaps in a
	 * fresh one before each upload, then merges it back on failure. MAX_LOCATIONS is only the
	 * initial capacity, not a limit on size.
	 */
	static ArrayList LOCATIONS = new ArrayList(MAX_LOCATIONS);
	
	static int width = 320;
	static int height = 240;
	
  /** trip data **/	
	static boolean loggedIn = false; 
	/**
	 * Pending IDSMessage trip updates. Callers append here; fetchPage takes the whole list and
	 * replaces it with a new one, so an update appended during a request lands in the new list and
	 * is merged behind the detached ones if the request fails.
	 */
	static ArrayList UPDATES = new ArrayList(30); 
	/**
	 * Trips currently known, kept in tripSortComparator order by addSortedTrip; poll removes trips
	 * the server no longer lists.
	 */
	static ArrayList<Trip> SORTED = new ArrayList<Trip>(300);
	/**
	 * Null until a poll finds a non-empty USERS= line; while it is null, fetchPage asks the server
	 * for the list with the loadUsers header.
	 */
	static ArrayList USERS = null;
	/**
	 * Outgoing IDSTextMessage items; fetchPage swaps the vector out and sends each item as m_<i>_
	 * headers.
	 */
	static Vector TEXT_MESSAGES = new Vector();
	/**
	 * Null until poll has parsed the CHARGES= line into this map keyed by charge id; while it is
	 * null, fetchPage sends loadCharges.
	 */
	static HashMap CHARGES_DEFS = null;
	/**
	 * Charge ids in the order the server listed them; parseTrips reads one charge_<id>= value per
	 * id when showCustomChargesOnDetailScreen is on.
	 */
	static ArrayList CHARGES = new ArrayList();
	
	/**
	 * Static, so one poller serves the whole process: loginLoadTrips starts one only while this is
	 * null, and stopUpdateThread disarms and clears it.
	 */
	public static IDSUpdateThread idsThread = null;
	
	/** server settings **/
	static boolean modifyPiecesAndWeight = false;
	/**
	 * Carrier flags set by parseProfile from carrierDefs; each stays false until the server sends
	 * a matching entry at its expected position.
	 */
	static boolean isFieldServicesAccount = false;
	static boolean showCustomChargesOnDetailScreen = false;
	static boolean manualTripSort = false;
	static boolean barcodeAdvancedScanPiecesIndividually = false;
	static boolean barcodeAdvancedBatchDeliverSkipPieces = false;
	static boolean advancedRequirePodName = false;
	static boolean advancedRequirePodSignature = false;
	
	/**
	 * Static, so the bitmap and path set through the accessors below are shared by every instance.
	 */
	public static Bitmap currentBitmap = null;
	public static String currentBitmapPath = null;
	
	/**
	 * Flat array of name and host entries. loadSettings builds the server URL from
	 * SERVERS[serverIndex], adding a fixed domain suffix only when that entry has no ':' port.
	 */
	protected final static String[] SERVERS = { 
		"drivers", "jbtest.courier.example:8080",
		"users", "203.0.113.25:8080", };
	
	/**
	 * Prefix joined to each private file name used here: the settings file, the cache file and
	 * downloaded files.
	 */
	static String IDS_PATH = "";
	
	static private long INPUT_WAIT_PERIOD = 1000;
	
	/** profile data **/
	protected static String profile = "";
	/**
	 * Comma list from the carrierDefs= line at login. parseProfile matches entry N against a fixed
	 * flag name, so the order of entries matters.
	 */
	protected static String carrierDefs = "";
	/**
	 * Hour window read from the profile. parseProfile treats the current hour as inside when
	 * hr_start <= hour < hr_end, so the defaults 0 and 24 cover the whole day.
	 */
	protected static int hr_start = 0;
	protected static int hr_end = 24;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, and matched as substrings of the upper-cased profile.
	 */
	public final static String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
	
	/** update/poll timers **/
	private static final long GPS_POLL_PERIOD = 30000; //how long to wait between gps pings
	private static final long BARCODE_WAIT_PERIOD = 250;  //how long to wait between barcode reads
	private static final long USER_INPUT_WAIT_PERIOD = 1000;
	private static long IDS_POLL_DEFAULT = 60000; //how long to wait between checking with the server
	private static long IDS_POLL_MIN = 15000; //how fast we're allowed to check with the server
	private static long IDS_POLL_MAX = 3600000;
	/**
	 * Poll timing in milliseconds. parseProfile sets IDS_POLL_PERIOD from the profile's first
	 * field in seconds and clamps it between IDS_POLL_MIN and IDS_POLL_MAX. For example, a profile
	 * starting "5," gives 5000 ms, raised to 15000. Outside the profile window it is forced to
	 * IDS_POLL_MAX, one hour.
	 */
	private static long IDS_POLL_PERIOD = IDS_POLL_DEFAULT; //how long to wait between checking with the server
	protected static String accountId = "";
	protected static String userId = "";
	protected static String pass = "";
	protected static String server = SERVERS[0];
	
	
	/** login colours **/
	Color BLUE;
	Color GREEN;
	Color RED;
	
	/** login data **/
	public boolean connected = false;
	/**
	 * Needed by beep, saveSettings, loadSettings and the cache methods; a null context passed to
	 * the constructor leaves it null.
	 */
	Context context = null;
	public boolean beepNeeded = false; //flag whether the app should beep
	/**
	 * When false, fetchPage sends signature moves inline as t_<i>_sig. When true, messages with a
	 * signature are queued in IMAGES after a successful request and sent later by uploadImages.
	 */
	public boolean uploadSigsSeperately = false;
	
	public boolean debugCache = false;
	
	/**
	 * Switch for both swapEndian helpers; when it is false they return their input unchanged.
	 */
	boolean swapEndian = true;
	
	/**
	 * Used both to write and to parse position timestamps in addLocation strings:
	 * month/day/two-digit year, then a 12-hour clock with an AM/PM marker.
	 */
	SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
	String drlong = "0.0";
	/**
	 * Last position as strings, set by addLocation and sent by getLocation; both stay "0.0" until
	 * the first position arrives.
	 */
	String drlat = "0.0";
	
	/**
	 * When true, each fetchPage that uploads positions first queues one at a fixed coordinate
	 * stamped with the current time.
	 */
	public boolean fakeGpsLocation = false;
	
	/**
	 * Filled by loadCachedTrips from the cache file: IDSTRIP|| lines go here and IDSIMAGE|| lines
	 * into cachedTripImages.
	 */
	Vector cachedTripUpdates = new Vector();
	Vector cachedTripImages = new Vector();
	
	String messageText = "";
	
	/**
	 * When set, the next fetchPage sends a logout header, and clears the flag once that request
	 * has a response.
	 */
	boolean loggingOut = false;
	
	boolean drawSigRealTime = true;
	boolean drawSigRealTimeSkipAlt = false;
	boolean useEmailTransport = false;
		
	String searchText = "";
	int lastFilterCode = 0;
	
	String previousSearchString = "";
	LinkedList lastScreens = new LinkedList();
	
	/**
	 * Replaced on every parseProfile call: the manual comparator when manualTripSort is on, the
	 * status and due-time comparator otherwise. Used by addSortedTrip and by the full sort that
	 * poll does on start-up.
	 */
	Comparator tripSortComparator = new TripSortComparator();
	
	int versionMajor = 1;
	int versionMinor = 54;
	int versionBuild = 1;
	int versionMajorUpdater = 1;
	int versionMinorUpdater = 11;
	int localGpsVersion = 0;
	
	/**
	 * Overwritten by checkMainVersion with the server's numbers; starting at the local values
	 * means no update is reported before a check.
	 */
	public int serverVersionMajor = versionMajor;
	public int serverVersionMinor = versionMinor;
	
	/**
	 * Sent as the v parameter or header on requests; built once from the numbers above, giving
	 * 1.54.1.D.
	 */
	String versionString = versionMajor+"."+versionMinor+"."+versionBuild+".D";
	
	String IDS_TITLE = "IDS Android Edition v "+versionString; 
	
	/**
	 * Set during poll's detail fetch and by IDSUpdateThread around its own poll call; the thread
	 * skips a cycle while it is true.
	 */
	boolean updating = false;
	/**
	 * Guard that makes parseTrips return at once when another parse is running; cleared in
	 * parseTrips' finally block.
	 */
	boolean parsing = false;
	boolean searching = false;
	
	/**
	 * Time of the last poll that got a usable trip list, in ms; getLastPoll and IDSUpdateThread
	 * measure from it. It is 0 until then, so the thread's first cycle polls unless an update is
	 * already running.
	 */
	long lastUpdate = 0;
		
	/**
	 * Per-instance queue of IDSMessage items with a signature or photo to upload; uploadImages
	 * swaps it for a new list and puts failures back.
	 */
	ArrayList IMAGES = new ArrayList(30);
	
	int YIELD_PERIOD = isSimulator ? 25 : 50;
	int YIELD_PERIOD_LONG = isSimulator ? 50 : 100;
		
	/** server defs **/				
	protected final String PAGE_DOWNLOAD = "www.courier.example/droid"; //download webserver
	protected final String PAGE_LIST = "bb_trip_list.jsp"; //trip list servlet
	protected final String PAGE_DETAILS = "bb_trip_details.jsp"; //trip details servlet
	protected final String PAGE_ADDRESS = "bb_address_find.jsp"; //address servlet
	protected final String PAGE_STATUS = "bb_trip_status.jsp";
	protected final String PAGE_ENV = "Env.jsp"; //env.jsp page
	protected final String PAGE_VERSIONS = "droid_version"; //version page for manual updates
	protected final String PAGE_VERSIONS_LAUNCHER = "droid_launcher_version"; //version page for launcher updates
	protected final String PAGE_VERSIONS_GPS = "droid_gps_version";
	protected final String PAGE_UPLOAD = "ImageUploader";
	protected final String PAGE_ADDRESSES = "ImageUploader";
	protected final String PAGE_LICENSE = "License.dll";
	protected final String CONF_FILE = "ids_droid.conf"; //name of local conf file
	/**
	 * Private file where cacheTripUpdates writes one line per pending update or image, read back
	 * by loadCachedTrips.
	 */
	protected final String CACHE_FILE = "ids_cache.conf"; //name of local cache file
	protected final String PAGE_INSTALL_PRE = "IDSDroid."; //prefix of download filename
	protected final String PAGE_INSTALL_POST = ".apk"; //suffix of download filename
	protected final String FN_LAUNCHER_JAR = "IDSUpdater.jar"; //filename to save the launcher as
	protected final String FN_GPS_EXE = "GpsSample.exe"; //filename to save the GPS exe as		
	
	/**
	 * Limits parseProfile's console dump of the flags to its first call.
	 */
	boolean firstParse = true;
	
	/**
	 * Stops a second uploadImages run from starting while one is in progress; cleared in its
	 * finally block.
	 */
	boolean uploadingImages = false;
	
	/**
	 * Null arguments keep the current values. Because proxy is static, an instance built without a
	 * proxy still uses the one an earlier instance set, while its own context stays null.
	 * configureLog only sets up logging the first time.
	 */
	public BBTools(Context context, ToolsWindowProxy proxy) {
		if (context != null)
			this.context = context;
		if (proxy != null)
			BBTools.proxy = proxy;
		configureLog();
	}
		
	/**
	 * disarm sets the quit flag and interrupts the thread's sleep. The caller then blocks for two
	 * seconds; nothing joins the thread, so a poll still running can last beyond that pause.
	 */
	public void stopUpdateThread() {
		if (idsThread != null) {
			idsThread.disarm();
			idsThread = null;
			try { 
				Thread.sleep(2000); 
			} catch (InterruptedException ignore) {  }
		}
	}
	
	/**
	 * Runs only while log is null, so the log4j file appender is set up once per process:
	 * idsapp.log on external storage, INFO for the root, ERROR for org.apache, and a maximum file
	 * size of 2 MB (1024*1024*2 bytes). If setup throws, log stays null and output falls back to
	 * System.err.
	 */
	public void configureLog() {
		if (log == null) {
			try {
			final LogConfigurator logConfigurator = new LogConfigurator();
			logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + "idsapp.log");	
			logConfigurator.setRootLevel(Level.INFO);
			logConfigurator.setLevel("org.apache", Level.ERROR);
			logConfigurator.setFilePattern("%d %p [%C] %m%n");
			logConfigurator.setMaxFileSize(1024 * 1024 * 2);
			logConfigurator.configure();
			log = Logger.getLogger(BBTools.class);
			log.info("IDS started at " + new java.util.Date());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The simOnly flag is not consulted: every message goes to log4j at INFO, or to System.err
	 * before configureLog has succeeded.
	 */
	public void log(boolean simOnly, String msg) {
		if (log != null)
			log.info(msg);
		else
			System.err.println(msg);
	}
	
	public Bitmap getCurrentBitmap()
	{
		return currentBitmap;
	}
	
	public void setCurrentBitmap(Bitmap mBitmap)
	{
		currentBitmap = mBitmap;
	}
	
	public String getCurrentBitmapPath()
	{
		return currentBitmapPath;
	}
	
	public void setCurrentBitmapPath(String mPath)
	{
		currentBitmapPath = mPath;
	}
	
	public void logError(String msg, Exception e) {
		if (log != null)
			log.error(msg, e);
		else {
			System.err.println(msg);
			if (e != null) e.printStackTrace();
		}
	}
	
	/**
	 * Case-insensitive replace of each src in text with rep. Matches are found in lower-cased
	 * copies, but the kept pieces come from the original text, so case outside the matches is
	 * preserved. Searching resumes after each match, so replacements never overlap. Example:
	 * substitute("Ab||cd", "||", "\n") gives "Ab\ncd".
	 */
	public static String substitute( String text, String src, String rep ) {
		StringBuffer buff = new StringBuffer();
		
		int lastIndex = 0;
		String s = text.toLowerCase();
		String s1 = src.toLowerCase();
		int index;
		while( (index = s.indexOf( s1, lastIndex ) ) != -1 ) {
			buff.append( text.substring( lastIndex,index ) );
			buff.append( rep );
			index += s1.length();
			lastIndex = index;
		}
		buff.append( text.substring( lastIndex ) );
		return buff.toString();
	} 
	public String toolsVersion() {
		return "4.1";
	}
	/**
	 * Vibrates for a second, then plays three one-second beeps a second apart with a final
	 * vibration, releasing the ToneGenerator at the end. Each half has its own try, so a failure
	 * getting the vibrator, including a null context, is logged and the tones still play.
	 */
	public void beep() {
		Vibrator vibrator = null;
		try {
			vibrator =  (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			if( vibrator != null )
				vibrator.vibrate(1000);
		} catch( Exception ignore ) {
			log( true,"IDS.state.beep ERROR: "+ignore.getMessage());
		}
	
		try {
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			final Vibrator lastVibrator = vibrator;
			// The tones play on their own thread, so a beep from the UI thread does not hold it.
			if( toneGenerator != null ) new Thread() {
				public void run() {
					toneGenerator.startTone( ToneGenerator.TONE_PROP_BEEP, 1000);
					try { Thread.sleep(1000); } catch( Exception ignore ) { }
					toneGenerator.startTone( ToneGenerator.TONE_PROP_BEEP, 1000);
					try { Thread.sleep(1000); } catch( Exception ignore ) { }
					toneGenerator.startTone( ToneGenerator.TONE_PROP_BEEP, 1000);
					if( lastVibrator != null )
						lastVibrator.vibrate(1000);
					try { Thread.sleep(1000); } catch( Exception ignore ) { }
					toneGenerator.release();
				}
			}.start();
		} catch( Exception ignore ) {
			log( true, "IDS.state.beep ERROR: "+ignore.getMessage());
		}
		
	}
	/**
	 * Returns true, so in this class the out-of-range branches of poll and uploadImages are not
	 * taken.
	 */
	public boolean inRange() {
		return true;
	}
	public boolean is42OrHigher() {
		return false;
	}
	public String getFeatureString() {
		return "DROID UNKNOWN";
 	}
	public void startCamera() {
			
	}
	public void stopCamera() {
	}
	
	/**
	 * Returns the live static list, not a copy; fetchPage relies on this when it takes the list
	 * and then calls resetLocations.
	 */
	public ArrayList getLocations() {
		return LOCATIONS;
	}
	
	/**
	 * Splits on '|' and queues a GpsLocation built from the first three fields: the time parsed
	 * with sf in ms, then fields 1 and 2 as lat and lng, which also become the last known
	 * position. A trailing '|' only adds an ignored empty field. A time that does not match sf
	 * makes parse return null, and the getTime call throws.
	 */
	public void addLocation(String locFromAssistant) {
		log(true, "addLocation: "+locFromAssistant);
		ArrayList loc = split(locFromAssistant, "|");
		LOCATIONS.add(new GpsLocation(sf.parse((String)loc.get(0), new ParsePosition(0)).getTime(),(String)loc.get(1),(String)loc.get(2)));
		drlat = (String)loc.get(1);
		drlong = (String)loc.get(2);
	}
	
	/**
	 * Installs a new list instead of clearing the old one, so a list already taken through
	 * getLocations keeps its contents.
	 */
	public void resetLocations() {
		LOCATIONS = new ArrayList(MAX_LOCATIONS);
	}
	
	/**
	 * Installs locs as the queue and empties the previous list. fetchPage passes a merged list
	 * that already holds those entries, so clearing the old one loses nothing.
	 */
	public void setLocations(ArrayList locs) {
		ArrayList oldLocs = LOCATIONS;
		LOCATIONS = locs;
		
		if (oldLocs.size() > 0) {
			oldLocs.clear();
			oldLocs = null;
		}
	}
	
	/**
	 * Splits on a literal delimiter and keeps empty fields: "a||b||" on "||" gives [a, b, ""], and
	 * "" gives [""], so the result is never empty. lenDelim is 0 on the first pass so the first
	 * token starts at index 0; after that each token starts past the delimiter.
	 */
	public ArrayList split( String text, String delim ) {
		ArrayList list = new ArrayList();
		int end;
		int start = 0;
		int len = text.length();
		int lenDelim = 0;
		do {
			end = text.indexOf( delim, start+lenDelim );
			if (end == -1)
				end = len;
			String next = text.substring(start+lenDelim, end);
			list.add(next);
			lenDelim = delim.length();
			start = text.indexOf( delim, end );
		} while (start != -1);
		return list;
	}
	
	//returns the GPS location as a request parameter string
	public String getLocation(long gpsPeriod) {
		return "&lat="+drlat+"&long="+drlong;
	}
	
	public void stopGps() {
		
	}
	
	public void requestPermissions() {
		
	}
	
	/**
	 * Writes the current server, the given index, the account, the user and the password to the
	 * private conf file with Properties.store, replacing any earlier copy. The simulator log line
	 * leaves out the password. Failures are logged and swallowed.
	 */
	public void saveSettings(int serverIndex) {
		Properties p = new Properties();		
		//set values
		p.setProperty("server", server);
		p.setProperty("serverIndex", serverIndex+"");
		p.setProperty("accountId", accountId);
		p.setProperty("userId", userId);
		p.setProperty("pass", pass);
		if (isSimulator)
			log(true, "saveSettings: server="+server+", serverIndex="+serverIndex+", accountId="+accountId+", userId="+userId);
		try {
			FileOutputStream fos = context.openFileOutput(IDS_PATH+CONF_FILE,Context.MODE_PRIVATE);
			
			p.store(fos, "nada");
			fos.close();
		} catch (Exception e) {
			logError("saveSettings error: "+e.getMessage(), e);
		}	
	}
	/**
	 * Returns the stored server index, or 0 when there is no conf file; a missing file makes
	 * openFileInput throw, which leaves fis null. Keys absent from the file become null. server is
	 * then rebuilt from SERVERS[serverIndex]; if serverIndex is missing or unparsable, server
	 * keeps the raw stored value.
	 */
	public int loadSettings() {
		Properties p = new Properties();
		int serverIndex = 0; //default
		
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(IDS_PATH+CONF_FILE);
		} catch (Exception e) {}
		try {
			
			if (fis == null) {
				log(false, "loadSettings.no conf file exists, skipping");
				return serverIndex;
			}

			InputStreamReader isr = new InputStreamReader(fis);
			p.load(isr);					
			isr.close();
			//load the standard ones
			server = p.getProperty("server");
			accountId = p.getProperty("accountId");
			userId = p.getProperty("userId");
			pass = p.getProperty("pass");		
			
			try {
				serverIndex = Integer.parseInt(p.getProperty("serverIndex"));
				server = "http://" + SERVERS[serverIndex] + ((SERVERS[serverIndex].indexOf(":") != -1) ? "" : ".courier-host.example") + "/ids/test/";
			} catch (Exception e) {
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		if (isSimulator) {
			Set<String> keys = p.stringPropertyNames();
			for (String key : keys)
				log(true, "loadSettings final "+key+" = "+(key.equals("pass") ? "***" : p.get(key)));
			log(true, "loadSettings final: "+serverIndex+", server: "+server+", acc: "+accountId+", user: "+userId);
		}
		return serverIndex;
	}
		
	/**
	 * Reverses the byte order: 0x11223344 becomes 0x44332211.
	 */
	private int swapEndian(int value) {
		if (swapEndian) {
			int b1 = value & 0xff;
	    int b2 = (value >> 8) & 0xff;
	    int b3 = (value >> 16) & 0xff;
	    int b4 = (value >> 24) & 0xff;
	    return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
		} else
			return value;
	}
	
	/**
	 * Swaps the two bytes: 0x1234 becomes 0x3412. Masking with 0xff removes the sign extension, so
	 * (short)0x8001 becomes 0x0180.
	 */
	private short swapEndian(short value) {
		if (swapEndian) {
			int b1 = value & 0xff;
	    int b2 = (value >> 8) & 0xff;
	    return (short)(b1 << 8 | b2 << 0);
		} else
			return value;
	}
	
	//returns s followed by append, or blank if s is null or empty
	public String checkEmpty(String s, String append) {
		return (s == null || s.equals("")) ? "" : (s + append);
	}
	
	/**
	 * Keeps only letters and digits and cuts the result to 16 characters: "Suite 4-B, Main St."
	 * gives "Suite4BMainSt". parseTrips uses it to build the delBarcode match key from the
	 * delivery company; a null input throws.
	 */
	public String cleanForBarcode(String orig) {
		
		StringBuffer buff = new StringBuffer();
		for (int i=0; i<orig.length(); i++) {
			if (Character.isLetterOrDigit(orig.charAt(i)))
				buff.append(orig.charAt(i));
		}
		return buff.length() > 16 ? buff.substring(0,16) : buff.toString();	
	}

	/**
	 * Reads trip blocks from a details page with one key=value per line. Each "tripId=" starts a
	 * block, and every field is the first matching key at or after that point. A key missing from
	 * its own block is therefore read from a later trip's block, or becomes "" when no later block
	 * has it.
	 */
	public void parseTrips(String tripDetailsPage, int current, int total, boolean startingUp) {
		if (parsing) {
			if (this.isSimulator)
				log(true, "Already parsing, skipping parse ...");				
			return;
		}
		parsing = true;
    
		try {
			int index = -1;
			int last = 0;
			Trip t;
			int tripCount = 0;
			do {
				// Searching from index + 1 moves past the current "tripId=" to the next block. On
				// the error path, continue jumps to the loop test, which is still true, so parsing
				// goes on with the next trip.
				last = index + 1;
				index = tripDetailsPage.indexOf("tripId=", last);
				if (index != -1) {
				
					String tripId = chunk(tripDetailsPage, "tripId=", "\n", index);
					if (tripId.equals("-1")) {
						//this is an error condition
						this.alert("Problem with trip: "+chunk(tripDetailsPage, "err=", "\n", index));
						continue;
					}
					
					t = new Trip(tripId);
					
					t.serviceLevel = chunk(tripDetailsPage, "serviceLevel=", "\n", index);
					t.packageType = chunk(tripDetailsPage, "packageType=", "\n", index);
					t.readyTime = chunk(tripDetailsPage, "readyTime=", "\n", index);
					t.pieces = chunk(tripDetailsPage, "pieces=", "\n", index);
					t.piecesOrig = t.pieces;
					t.weight = chunk(tripDetailsPage, "weight=", "\n", index);
					
					//pickup details
					t.puCompany = chunk(tripDetailsPage, "puCompany=", "\n", index);
					t.puSuite = chunk(tripDetailsPage, "puSuite=", "\n", index);
					t.puStreet = chunk(tripDetailsPage, "puStreet=", "\n", index);
					t.puCity = chunk(tripDetailsPage, "puCity=", "\n", index);
					t.puProvince = chunk(tripDetailsPage, "puProvince=", "\n", index);
					t.puCountry = chunk(tripDetailsPage, "puCountry=", "\n", index);
					t.puPostal = chunk(tripDetailsPage, "puPostal=", "\n", index);
					t.puName = chunk(tripDetailsPage, "puName=", "\n", index);
					t.puPhone = chunk(tripDetailsPage, "puPhone=", "\n", index);
					t.puNotes = chunk(tripDetailsPage, "puNotes=", "\n", index);
					
					//delivery details
					t.doCompany = chunk(tripDetailsPage, "doCompany=", "\n", index);
					t.doSuite = chunk(tripDetailsPage, "doSuite=", "\n", index);
					t.doStreet = chunk(tripDetailsPage, "doStreet=", "\n", index);
					t.doCity = chunk(tripDetailsPage, "doCity=", "\n", index);
					t.doProvince = chunk(tripDetailsPage, "doProvince=", "\n", index);
					t.doCountry = chunk(tripDetailsPage, "doCountry=", "\n", index);
					t.doPostal = chunk(tripDetailsPage, "doPostal=", "\n", index);
					t.doName = chunk(tripDetailsPage, "doName=", "\n", index);
					t.doPhone = chunk(tripDetailsPage, "doPhone=", "\n", index);
					t.doNotes = chunk(tripDetailsPage, "doNotes=", "\n", index);
					
					// A status that is not an integer throws, and the outer catch silently drops
					// this trip and all after it; trips already added stay in SORTED.
					t.status = t.statusOrig = Integer.parseInt(chunk(tripDetailsPage, "status=", "\n", index));
					
					t.accountId = chunk(tripDetailsPage, "accountId=", "\n", index);
					
					t.requiresWaitTimes = chunk(tripDetailsPage, "requiresWaitTimes=", "\n", index).equals("Y");
					t.dueByTime = chunk(tripDetailsPage, "dueByTime=", "\n", index);
					t.pallets = chunk(tripDetailsPage, "pallets=", "\n", index);
					
					t.accountName = chunk(tripDetailsPage, "accountName=", "\n", index);
					String recBool = chunk(tripDetailsPage, "received=", "\n", index);
					
					// Any value not starting with f or F counts as true. chunk returns "" for an
					// absent key, so a trip without a received= line is marked received.
					t.received = recBool == null ? false : !recBool.toLowerCase().startsWith("f");
					String readBool = chunk(tripDetailsPage, "read=", "\n", index);
					t.read = readBool == null ? false : !readBool.toLowerCase().startsWith("f");
					
					t.lastModified = chunk(tripDetailsPage, "lastModified=", "\n", index);	
					t.clientRef = chunk(tripDetailsPage, "clientRef=", "\n", index);	
					t.sortOrder = chunk(tripDetailsPage, "sortOrder=", "\n", index);
					
					//barcode match string:
					t.delBarcode = this.cleanForBarcode(t.doCompany);
					
					//try to get pickup/delivery wait times
					try {	t.arrivedAtPickupTime = Long.parseLong(chunk(tripDetailsPage, "arrivedAtPickupTime=", "\n", index));
								// A missing or non-numeric time throws inside its own try, so this
								// parse leaves the field unset and skips its formatted copy.
								t.arrivedAtPickupTimeFormatted = Trip.timeFormat.format(new java.util.Date(t.arrivedAtPickupTime)); 
					} catch (Exception e) {   }
					try {	t.pickedUpTime = Long.parseLong(chunk(tripDetailsPage, "pickedUpTime=", "\n", index));   } catch (Exception e) {   }	
					try {	t.arrivedAtDeliveryTime = Long.parseLong(chunk(tripDetailsPage, "arrivedAtDeliveryTime=", "\n", index));
									t.arrivedAtDeliveryTimeFormatted = Trip.timeFormat.format(new java.util.Date(t.arrivedAtDeliveryTime));   } catch (Exception e) {   }
									
					// Upper-cased search keys joined with ||: matchString covers ids, names,
					// streets, phones, notes and service fields for free-text search, while
					// barcodeMatchString holds only the fields a scan should match.
					t.matchString = t.tripId+"||"+t.barcodes+"||"+t.podName+"||"+t.accountId+"||"+t.puCompany+"||"+t.doCompany+"||"+t.puName+"||"+t.doName+"||"+t.puStreet+"||"+t.doStreet+"||"+t.puPhone+"||"+t.doPhone+"||"+t.puNotes+"||"+t.doNotes+"||"+t.serviceLevel+"||"+t.packageType+"||"+t.clientRef+"||"+t.delBarcode;
					t.matchString = t.matchString.toUpperCase();
					t.barcodeMatchString = t.tripId+"||"+t.barcodes+"||"+t.doCompany+"||"+t.doName+"||"+t.clientRef+"||"+t.delBarcode;
					t.barcodeMatchString = t.barcodeMatchString.toUpperCase();
					
					// Charge values are read only when the carrier flag is set, one charge_<id>=
					// key per id in CHARGES, so the charge definitions have to be parsed before
					// the details page; poll does that earlier in the same call.
					if (showCustomChargesOnDetailScreen)
						for (int i=0; i<CHARGES.size(); i++) {
							String chargeId = (String)CHARGES.get(i);
							String chargeVal = chunk(tripDetailsPage, "charge_"+chargeId+"=", "\n", index);
							t.chargeData.put(chargeId, chargeVal);
						}
											
					tripCount++;
					
					log(false, "Parsed trip #"+(current+tripCount)+", "+tripId);
					// Inserted at its sorted position rather than appended, so SORTED stays
					// ordered while the batch is parsed; the progress status only changes every
					// tenth trip.
					addSortedTrip(SORTED, t);
					
					if (tripCount % 10 == 0) this.setStatus("Parsing trip "+(current+tripCount)+" of "+total);
				}
			} while (index != -1);	
			
			this.setStatus("Done parsing trips");
			
		} catch (Exception e) {
		} finally {
			parsing = false;
		}
	}
	
	/**
	 * Returns the text between the first begin at or after offset and the next end, running to the
	 * end of the text when no end follows, or "" when begin is absent. It never returns null.
	 * Example: chunk("tripId=42\nstatus=3\n", "status=", "\n", 0) gives "3".
	 */
	public String chunk(String text, String begin, String end, int offset) {
			int beginIndex = text.indexOf(begin, offset);
			if (beginIndex == -1) return "";
			beginIndex += begin.length();
			int endIndex = text.indexOf(end, beginIndex);
			if (endIndex == -1) endIndex = text.length();
			return text.substring(beginIndex, endIndex);
	}
	
	/**
	 * POSTs a file gzipped to a fixed uploader URL with account and user headers and an id header
	 * built from fn, the lower-cased account and user, and a yy-MM-dd_HH-mm-ss timestamp.
	 * accountId has to be non-null here, because it is lower-cased without a check. The response
	 * is read and dropped; an IOException is printed and rethrown.
	 */
	public boolean uploadFile(String fn, String path, String ext, boolean saveCompressed) throws Exception {
	  String url = "http://test2.courier.example:8080/ids/test/ImageUploader";
				
		log(true, "uploadFile sig: "+fn);
		OutputStream out = null;
			try {
				URL u = new URL(url);
				HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");			
				httpConn.setRequestProperty(BBTools.CONTENT_TYPE, BBTools.OBJ_CONTENT_TYPE);
				httpConn.setRequestProperty("a", this.accountId);
				httpConn.setRequestProperty("u", this.userId);
				
				// Example: fn "app", account "A7" and user "Drv" give an id starting
				// logs/app_a7_drv_, followed by the current time in the yy-MM-dd_HH-mm-ss pattern.
				httpConn.setRequestProperty("id", "logs/"+fn+"_"+this.accountId.toLowerCase()+"_"+(this.userId == null ? "UNKNOWN" : this.userId.toLowerCase())+"_"+(new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new java.util.Date())));
				
				httpConn.setRequestProperty("ext", ext);
				httpConn.setRequestProperty("saveCompressed", "false");
				httpConn.setAllowUserInteraction(false);
				httpConn.setUseCaches(false);
				FileInputStream in = null;
					File f = new File(path);
					in = new FileInputStream(f);
					//send the file gzipped
					httpConn.setRequestProperty("gzip", "true");
					httpConn.setRequestProperty("saveCompressed", "true");
					// Request headers can only be set before getOutputStream opens the body, so
					// gzip and saveCompressed are set just above it. Closing the GZIP stream
					// writes its trailer and closes the connection stream.
					out = new GZIPOutputStream(httpConn.getOutputStream());
					byte[] buf = new byte[4096];
					int bytesRead = 0;
					while ((bytesRead = in.read(buf)) != -1) {
						out.write(buf, 0, bytesRead);
					}	
					out.close();
					in.close();
					out = null;
				
				// get response
				InputStream input = httpConn.getInputStream();
				byte[] data = new byte[1024];
				StringBuffer raw = new StringBuffer();
				int len;
				while ((len = input.read(data)) != -1) {
					raw.append(new String(data, 0, len));
				}
				input.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
			finally {
				if (out != null) { try { out.close(); } catch (IOException ignore) {} }
			}
		return true;
 }

	/**
	 * Header name and MIME types. fetchPage posts form-encoded bodies, while the upload methods
	 * label their bodies as serialized Java objects.
	 */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String OBJ_CONTENT_TYPE = "application/x-java-serialized-object";
	public static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static final String HTML_CONTENT_TYPE = "text/html";
	public static final String PLAIN_CONTENT_TYPE = "text/plain";
	public static final String GIF_CONTENT_TYPE = "image/gif";
	public static final String JPG_CONTENT_TYPE = "image/jpeg";
	public static final String PDF_CONTENT_TYPE = "application/pdf";
	public static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public static final String ASX_CONTENT_TYPE = "video/x-ms-asf";
	/**
	 * Line prefixes in the cache file. After the prefix, a line holds toStorageString output, so
	 * splitting on || puts the prefix word at item 0 and the message fields from item 1 onward.
	 */
	public static final String KEY_CACHE_IMAGE = "IDSIMAGE||";
	public static final String KEY_CACHE_TRIP = "IDSTRIP||";
	
	/**
	 * Sends the signature move string as the request body, with credential headers, the trip id,
	 * ext, drawSigFromPoints=true and the canvas size as w and h; Content-Length is the byte count
	 * of the string. The rand header carries the current time in ms. The response is read fully
	 * and ignored; an IOException is printed and rethrown.
	 */
	public boolean uploadSigMoves(String url, String id, String sig, String ext, int sigWidth, int sigHeight) throws Exception {

		log(true, "Uploading sig: "+sig);
		OutputStream out = null;
			try {
				try {
					URL u = new URL(url);
					HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
					httpConn.setDoInput(true);
					httpConn.setDoOutput(true);
					
					byte[] bytes = sig.getBytes();
					
					httpConn.setRequestMethod("GET");
					httpConn.setRequestProperty(BBTools.CONTENT_TYPE, BBTools.OBJ_CONTENT_TYPE);
					httpConn.setRequestProperty("rand", ""+System.currentTimeMillis());
					httpConn.setRequestProperty("a", accountId == null ? "" : accountId);
					httpConn.setRequestProperty("u", userId == null ? "" : userId);
					httpConn.setRequestProperty("p", pass == null ? "" : pass);
					httpConn.setRequestProperty("v", versionString == null ? "" : versionString);
					httpConn.setRequestProperty("Content-Length", ""+bytes.length);
					httpConn.setRequestProperty("id", id);
					httpConn.setRequestProperty("ext", ext);
					
					httpConn.setRequestProperty("drawSigFromPoints", "true");
					
					httpConn.setRequestProperty("w", ""+sigWidth);
					httpConn.setRequestProperty("h", ""+sigHeight);
					
							out = httpConn.getOutputStream();
							out.write(bytes);
								out.flush();
								out.close();
								out = null;
					
					// get response
					InputStream input = httpConn.getInputStream();
					byte[] data = new byte[1024];
					StringBuffer raw = new StringBuffer();
					int len;
					while ((len = input.read(data)) != -1) {
						raw.append(new String(data, 0, len));
					}
					input.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					throw ioe;
				}
			} finally {
				if (out != null) { try { out.close(); } catch (IOException ignore) {} }
			}
		return true;
	 }
	
	/**
	 * POSTs raw bytes with the standard credential headers, then adds every entry of headers using
	 * toString on key and value, so a null value in the map throws. Extra headers are also printed
	 * to stdout. uploadImages uses it to send JPEG photos with id and ext headers.
	 */
	public boolean uploadUncompressed(String url, byte[] bytes, Map headers) throws Exception {

		log(false, "Uploading uncomressed");
		OutputStream out = null;
			try {
				try {
					URL u = new URL(url);
					HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
					httpConn.setDoInput(true);
					httpConn.setDoOutput(true);
					// binary:
					httpConn.setRequestMethod("POST");
					httpConn.setRequestProperty(BBTools.CONTENT_TYPE, BBTools.OBJ_CONTENT_TYPE);
					httpConn.setRequestProperty("rand", ""+System.currentTimeMillis());
					httpConn.setRequestProperty("a", accountId == null ? "" : accountId);
					httpConn.setRequestProperty("u", userId == null ? "" : userId);
					httpConn.setRequestProperty("p", pass == null ? "" : pass);
					httpConn.setRequestProperty("v", versionString == null ? "" : versionString);
					
					httpConn.setRequestProperty("Content-Length", ""+bytes.length);
					
					//put remaining headers here:
					Set keys = headers.keySet();
					for (Iterator iter=keys.iterator(); iter.hasNext(); ) {
						Object item = iter.next();
						System.out.println("Adding header: "+item+" = "+headers.get(item));
						httpConn.setRequestProperty(item.toString(), headers.get(item).toString());
					}
										
					out = httpConn.getOutputStream();
					out.write(bytes);
					out.flush();
					out.close();
					out = null;
					
					// get response
					InputStream input = httpConn.getInputStream();
					byte[] data = new byte[1024];
					StringBuffer raw = new StringBuffer();
					int len;
					while ((len = input.read(data)) != -1) {
						raw.append(new String(data, 0, len));
					}
					input.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					throw ioe;
				}
			} finally {
				if (out != null) { try { out.close(); } catch (IOException ignore) {} }
			}
		return true;
	 }
	
	/**
	 * In this class both setStatus and alert only write the text to the log.
	 */
	public void setStatus(String status) {
		log(true, status);
	}
	
	public void alert(String status) {
		log(true, status);
	}
	
	/**
	 * Whole seconds since the last successful poll, truncated: 61500 ms gives 61. Before the first
	 * poll, lastUpdate is 0, so it counts from the epoch.
	 */
	public int getLastPoll() {
		return (int)((System.currentTimeMillis() - lastUpdate) / 1000);
	}
	
	/**
	 * Applies the profile and carrier flags and reports whether now falls inside the polling
	 * window. The profile is comma-separated: the poll period in seconds, the start hour, the end
	 * hour, then text searched for day names. Example: "60,8,18,MON TUE" on a Tuesday at 10:00
	 * gives 60000 ms and true; at 19:00 it gives false with the period forced to IDS_POLL_MAX. A
	 * parse failure alerts and returns true, keeping the previous period.
	 */
	public boolean parseProfile() {
		boolean during = true;
		ArrayList v = split(profile, ",");
		try {
			IDS_POLL_PERIOD = Integer.parseInt((String)v.get(0)) * 1000L;
			hr_start = Integer.parseInt((String)v.get(1));
			hr_end = Integer.parseInt((String)v.get(2));
			
			// modifyPiecesAndWeight is tested against the start of the whole carrierDefs string,
			// which is entry 0. The other flags have to sit at their exact index in the comma
			// list; manualTripSort, for example, must be entry 3. Matching is a case-insensitive
			// prefix test, so "manualTripSort:TRUE" counts.
			modifyPiecesAndWeight = carrierDefs != null && carrierDefs.toUpperCase().startsWith("modifyPiecesAndWeight:true".toUpperCase());
			
			ArrayList carrierDefsList = split(carrierDefs, ",");
			isFieldServicesAccount = carrierDefsList.size() > 1 && carrierDefsList.get(1).toString().toUpperCase().startsWith("isFieldServicesAccount:true".toUpperCase());
			showCustomChargesOnDetailScreen = carrierDefsList.size() > 2 && carrierDefsList.get(2).toString().toUpperCase().startsWith("showCustomChargesOnDetailScreen:true".toUpperCase());
			
			manualTripSort = carrierDefsList.size() > 3 && carrierDefsList.get(3).toString().toUpperCase().startsWith("manualTripSort:true".toUpperCase());
			
			//barcode scans/delivery details
			barcodeAdvancedScanPiecesIndividually = carrierDefsList.size() > 4 && carrierDefsList.get(4).toString().toUpperCase().startsWith("barcodeAdvancedScanPiecesIndividually:true".toUpperCase());
			advancedRequirePodName = carrierDefsList.size() > 5 && carrierDefsList.get(5).toString().toUpperCase().startsWith("advancedRequirePodName:true".toUpperCase());
			advancedRequirePodSignature = carrierDefsList.size() > 6 && carrierDefsList.get(6).toString().toUpperCase().startsWith("advancedRequirePodSignature:true".toUpperCase());
			
			barcodeAdvancedBatchDeliverSkipPieces = carrierDefsList.size() > 7 && carrierDefsList.get(7).toString().toUpperCase().startsWith("barcodeAdvancedBatchDeliverSkipPieces:true".toUpperCase());
			
			// Rebuilt on each call, so switching manualTripSort changes the order used for later
			// inserts; entries already in SORTED are not re-sorted here.
			if (manualTripSort)
				tripSortComparator = new TripSortComparatorManual();
			else
				tripSortComparator = new TripSortComparator();
			
			if (isSimulator && firstParse) {				
				System.out.println("Server Prefs: ");
				System.out.println("modifyPiecesAndWeight: "+modifyPiecesAndWeight);
				System.out.println("isFieldServicesAccount: "+isFieldServicesAccount);
				System.out.println("showCustomChargesOnDetailScreen: "+showCustomChargesOnDetailScreen);
				System.out.println("manualTripSort: "+manualTripSort);
				System.out.println("barcodeAdvancedScanPiecesIndividually: "+barcodeAdvancedScanPiecesIndividually);
				System.out.println("manualTripSort: "+manualTripSort);
				
				System.out.println("advancedRequirePodName: "+advancedRequirePodName);
				System.out.println("advancedRequirePodSignature: "+advancedRequirePodSignature);
				
				System.out.println("barcodeAdvancedBatchDeliverSkipPieces: "+barcodeAdvancedBatchDeliverSkipPieces);
				
			}
			
			// Clamp: a 5-second profile becomes 15000 ms, and a 7200-second profile becomes
			// 3600000 ms.
			if (IDS_POLL_PERIOD < IDS_POLL_MIN) IDS_POLL_PERIOD = IDS_POLL_MIN;
			else if (IDS_POLL_PERIOD > IDS_POLL_MAX) IDS_POLL_PERIOD = IDS_POLL_MAX;
			
			Calendar c = Calendar.getInstance();
			int hr_current = c.get(Calendar.HOUR_OF_DAY); 
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 when indexing DAYS.
			String day_current = DAYS[c.get(Calendar.DAY_OF_WEEK)-1];
						
			// The end hour is exclusive, so a window of 8 to 18 polls from 08:00 through 17:59.
			// Day names are searched in the whole profile string, not only in its fourth field.
			during = hr_current >= hr_start && hr_current < hr_end && profile.toUpperCase().indexOf(day_current) != -1;
			if (!during) IDS_POLL_PERIOD = IDS_POLL_MAX;
		} catch (Exception e) {
			alert("Profile parse error: "+e.getMessage());
		}
		firstParse = false;
		return during;
	}	
	
	/**
	 * Called when parseProfile returns false; IDS_POLL_MAX/1000 shows as 3600 seconds.
	 */
	public void outOfProfileAlert() {
		alert("Error: out of profile bounds for "+userId+"\nDefaulting to "+IDS_POLL_MAX/1000 +" second updates" +
				"\nCurrently: "+ new Date().toString() +
				"\nProfile: "+profile);
	}
	
	/**
	 * Linear insertion: t goes before the first element it compares <= 0 against, so it lands
	 * ahead of existing equal trips, or at the end when there is none. Returns the index used.
	 * With statuses 1, 2, 2 already in the list, a new status-2 trip with the same due time goes
	 * in at index 1.
	 */
	public int addSortedTrip(List list, Trip t) {
		int index = -1;
		for (int i=0; i<list.size() && index == -1; i++)
			if (tripSortComparator.compare(t, list.get(i)) <= 0)
				index = i;
		if (index == -1) index = list.size();
		list.add(index,t);
		return index;
	}
	
	/**
	 * Matches by tripId rather than object identity and skips entries that are not Trips; the
	 * first match returns at once, and -1 means absent.
	 */
	public int indexOfTrip(List list, Trip t) {
		int index = -1;
		for (int i=0; i<list.size() && index == -1; i++)
			if (list.get(i) instanceof Trip && ((Trip)list.get(i)).tripId.equals(t.tripId))
				return i;
		return index;
	}
	
	/**
	 * Linear scan of SORTED by tripId; null when the id is not found.
	 */
	public Trip getTrip(String tripId) {
		for (int i=0; i<SORTED.size(); i++)
			if (SORTED.get(i).tripId.equals(tripId))
				return SORTED.get(i);
		return null;
	}
	
	public void pollInSeperateThread(final String tripListPage) {
		pollInSeperateThread(tripListPage, false, false);
	}
		
	/**
	 * Each call starts a new thread. A null page makes poll fetch the list itself, while
	 * loginLoadTrips passes the page it already has. Exceptions are printed and end that thread.
	 */
	public void pollInSeperateThread(final String tripListPage, final boolean includeClaims, final boolean includeCreatedTrips) {
		Thread th = new Thread() {
			public void run() {
				try {
					poll(tripListPage, includeClaims, includeCreatedTrips);
				} catch (Exception pe) {
					System.err.println("pollInSeperateThread.error during poll: "+pe.getMessage());
					pe.printStackTrace();
				}
			}
		};
		th.start();
	}
	
	public void poll(String tripListPage) {
		poll(tripListPage, false, false);
	}
	
	/**
	 * One sync cycle: get the trip list unless one was given, apply the claim reply, users,
	 * charges and chat messages it carries, then reconcile SORTED with the listed trips. The
	 * tripId= line is a comma list of id|lastModified. Trips that are new or whose stamp changed
	 * get their details in one request, and trips missing from the list are removed.
	 */
	public void poll(String tripListPage, boolean includeClaims, boolean includeCreatedTrips) {
		boolean newTrips = false;
		boolean removed = false;
		boolean skipBeep = false;  
		boolean startingUp = false;
		
		//is the location set?
		if (!inRange()) {
			log(true, "Not in range, skipping poll()");
			cacheTripUpdates();
			return;
		}

		String listUrl = server+PAGE_LIST + "?" +
			"a=" + accountId +
			"&u=" + userId +
			"&v=" + versionString +
			"&rand=" + System.currentTimeMillis() +
			"&trip=" +
			getLocation(GPS_POLL_PERIOD);
		
		// When the fetch fails, nothing is parsed and lastUpdate stays unchanged, so the update
		// thread tries again on its next cycle.
		if (tripListPage == null)
			try {
				tripListPage = fetchPage(listUrl, true, includeClaims, includeCreatedTrips);
			} catch (Exception e) {
				tripListPage = null;
				e.printStackTrace();
			}
		
		if (tripListPage == null)
			return;
		
		String claimMessage = chunk(tripListPage, "claimMessage=", "\n", 0);
		String claimGoodTrips = chunk(tripListPage, "claimGoodTrips=", "\n", 0);
		
		if (claimMessage != null && !claimMessage.equals(""))
			proxy.claimScreen_claimResponse(claimMessage, claimGoodTrips);
		
		String chunk = chunk(tripListPage, "tripId=", "\n", 0);
		// An empty tripId line means the page carried no list; returning here also leaves
		// lastUpdate unchanged.
		if (chunk == null || chunk.equals("") || chunk.equals(" ")) {
			log(true, "Chunk() tripId= is null or empty, most likely an error in fetch out of range");
			return;
		}
		
		// A tripId of -1 signals a server error whose text is on the err= line.
		boolean error = chunk.equals("-1");
		if (error) { 
			String msg = chunk(tripListPage, "err=", "\n", 0);
			log(true, "Error is: "+msg);
			alert("Error from server in poll(): "+msg);
			return;
		}

		// The profile is refreshed on each poll, so the update thread's next parseProfile picks up
		// changes.
		profile = chunk(tripListPage, "profile=", "\n", 0);								
				
		// Charges are parsed once per process. Each || entry is
		// id,label,chargeType,displayType,default, and entries with fewer than five fields are
		// skipped; "FUEL,Fuel,1,2,0" defines a percentage charge shown as a field. chunk returns
		// "" rather than null, so the map is created even without a CHARGES= line, and later
		// requests stop asking for charges.
		if (CHARGES_DEFS == null) {
			String chargeList = chunk(tripListPage, "CHARGES=", "\n", 0);
			if (chargeList != null) {
				if (isSimulator)
					log(true, "Parsing charges from: "+chargeList);
				CHARGES_DEFS = new HashMap();
				ArrayList tmpCharges = split(chargeList, "||");
				for (int i=0; i<tmpCharges.size(); i++) {
					ArrayList details = split((String)tmpCharges.get(i), ",");
					if (isSimulator)
						log(true, "Parsing details from: "+tmpCharges.get(i)+", # parsed: "+details.size());
					if (details.size() >= 5) {
						//String chargeId, String chargeLabel, int chargeType, int displayType,	String defaultValue, boolean required
						CustomTripCharge charge = new CustomTripCharge((String)details.get(0), (String)details.get(1), Integer.parseInt((String)details.get(2)), Integer.parseInt((String)details.get(3)), (String)details.get(4), false);
						CHARGES_DEFS.put(charge.chargeId, charge);
						CHARGES.add(charge.chargeId);
					}
				}	
			}
		}
		
		// get user from server
		if (USERS == null) {
			// Users are read only while USERS is null. A trailing empty entry left by a closing ||
			// is dropped, and when more than one user remains, a prompt entry goes first:
			// "ann||bob||" gives [<select user to chat>, ann, bob].
			String userList = chunk(tripListPage, "USERS=", "\n", 0);
			if (userList != null && !userList.equals("")) {
				if (isSimulator)
					log(true, "Parsing users from: "+userList);
				USERS = split(userList, "||");
				if (USERS.size() > 1 && ((String)USERS.get(USERS.size()-1)).equals("")) USERS.remove(USERS.size()-1);
				if (USERS.size() > 1) USERS.add(0, "<select user to chat>");
			}
			proxy.chatScreen_setUsers();
		}
		// get text messages from server
		String tm = chunk(tripListPage, "tm=", "\n", 0);
		// Incoming chat: || becomes a newline and every ':' becomes "> ". The text before the
		// first "> " is the sender and the rest is shown as the message: "bob:hi||bob:ok" gives
		// sender bob and the text "hi\nbob> ok".
		if (tm != null && !tm.equals("")) {
			if (isSimulator)
				log(true, "Got Text Messages: "+tm);
			tm = substitute(tm, "||", "\n");
			tm = substitute(tm, ":", "> ");
			String fromUser = "";
			int firstIndex = tm.indexOf("> ");
			if (firstIndex != -1) {
				fromUser = tm.substring(0, firstIndex);
				tm = tm.substring(firstIndex+"> ".length());	
			}
			
			proxy.chatScreen_addMessage(false, fromUser, tm);
			proxy.showChatScreen();
			beep();
		}

		ArrayList tripList = new ArrayList();
		// A tripId of "0" means no trips. Only then is SORTED cleared in one go and the list
		// screen refreshed.
		if (!chunk.equals("0")) {								
			tripList = split(chunk, ",");
			log(true, "Got "+tripList.size()+" trips: "+tripList);
		} else if (SORTED.size() != 0) {
			SORTED.clear();
			proxy.tripList_setTrips(SORTED, false);
			removed = true;
		}
		
		// Base details request: ids needing details are appended, each followed by a comma, and
		// the last comma is trimmed before the fetch.
		String requestUrl = server + PAGE_DETAILS + "?" +
		"a=" + accountId +
		"&u=" + userId +
		"&rand=" + System.currentTimeMillis() +
		"&trip=";


		// During the next loop, one scratch Trip serves as the lookup key, with only its tripId
		// changing; it is not added to SORTED.
		Trip t = new Trip("");
		int i;
		int count = 0;
		for (i=0; i < tripList.size(); i++) {
			
			ArrayList tripIdMod = split((String)tripList.get(i), "|");
			t.tripId = (String)tripIdMod.get(0);
			String lastMod = "";
			if (tripIdMod.size() > 1)
				lastMod = (String)tripIdMod.get(1);
			
			int index = indexOfTrip(SORTED, t);
			// Details are requested when SORTED.contains reports the trip absent, or when the
			// stored lastModified differs from the listed stamp. A changed existing trip also sets
			// skipBeep, which suppresses the beep for the whole poll.
			if (!SORTED.contains(t) || (SORTED.contains(t) && !SORTED.get(index).lastModified.equals(lastMod))) {
				requestUrl += t.tripId +",";
				newTrips = true;
				if (SORTED.contains(t) && !SORTED.get(index).lastModified.equals(lastMod)) 
					skipBeep = true;
			}
		}
	
		// Walks backwards so removals do not shift indexes still to be visited. A trip is kept
		// only when tripList holds exactly "id" (no stored stamp) or "id|stamp". Stored 17 with
		// stamp 5 is dropped when the server now lists 17|6, and parseTrips adds it back from the
		// fresh details.
		for (i=SORTED.size()-1; i>=0; i--) {
			t = SORTED.get(i);
			if (!tripList.contains(t.tripId+(t.lastModified.equals("") ? "" : "|"+t.lastModified))) {
				removed = true;
				log(true, "Flagging trip for removal: "+t.tripId+"|"+t.lastModified);
				SORTED.remove(i);
			}
		}
		

		if (newTrips) {
			try {
				setStatus("fetching new trip details ...");
				updating = true;
				
				// startingUp is true when SORTED was empty before the details came in; then the
				// whole list is sorted and the right list screen shown, instead of the refresh
				// further down.
				if (SORTED.size() == 0) startingUp = true;
				else startingUp = false;
				
				
				if (requestUrl.charAt(requestUrl.length()-1) == ',')
					requestUrl = requestUrl.substring(0, requestUrl.length()-1);
				if (isSimulator)
					log(true, "Fetching trip details using request url: "+requestUrl.replace("&p="+pass, "&p=***"));
				// Details are fetched without uploading queued data, so this request carries
				// locCount 0; count stays 0, so progress messages number trips from 1 within this
				// batch.
				String tripDetailsPage = fetchPage(requestUrl, false);
				parseTrips(tripDetailsPage, count, tripList.size(), startingUp);
				
				if (startingUp) {
					Collections.sort(SORTED, tripSortComparator);
					proxy.tripList_setTrips(SORTED, false);

					proxy.showCorrectListScreen();
				}
				
				setStatus("Done parsing "+SORTED.size()+" trips");
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				updating = false;
			}
		}
	
		// Beeps for additions or removals unless a changed trip was in this batch. The list screen
		// is refreshed here unless the start-up branch already did it.
		if (!skipBeep && (newTrips || removed))
				beep();
	
		if (!startingUp && (newTrips || removed)) {
			proxy.tripList_setTrips(SORTED, false);
		}
		
	log(false, "State: "+(UPDATES.size())+"(t), "+getLocations().size()+"(g), "+(IMAGES.size())+"(s) in Q, "+SORTED.size()+"(L)");
		// Set only after a poll that got a usable trip list, which is what the update thread's
		// elapsed-time check measures from.
		lastUpdate = System.currentTimeMillis();
	}
	
	//formats a string for form body, adding the = and & as needed
	public String addFormBodyEncoded(String key, String val) {
		// Nulls become empty strings, and each pair ends with '&': ("t_0_pn", "A B") gives
		// "t_0_pn=A+B&". The one-argument URLEncoder.encode uses the platform default charset.
		String s = "";
		try {
			s = URLEncoder.encode(key == null ? "" : key) +
				"=" + 
				URLEncoder.encode(val == null ? "" : val) + 
				"&"; 
		} catch (Exception ignore) { }
		return s;
	}
	
	public String fetchPage(String url, boolean updateTripsAndLocations) throws Exception {
		return fetchPage(url, updateTripsAndLocations, false, false);
	}
	
	/**
	 * Sends one POST to url and returns the response body. Credentials, version and state flags go
	 * as request headers. When updateTripsAndLocations is set, the queued positions, trip updates
	 * and chat messages are detached from their static queues, announced as counts, and the
	 * positions and updates written as a form body. After success, sent messages with photos or
	 * separate signatures are queued in IMAGES and uploadImages runs on a new thread.
	 */
	public String fetchPage(String url, boolean updateTripsAndLocations, boolean includeClaims, boolean includeCreatedTrips) throws Exception {
		
		// Spaces in the URL become '+', the form encoding of a space, for ids or names joined into
		// the query.
		url=url.replace(' ','+');
		  ArrayList tmpLocations = null;
			ArrayList tmpUpdates = null;
			Vector tmpTextMessages = null;
			
			// Starts a cache write of the current queue before anything is detached, so the cache
			// reflects the queue as it stood before this request.
			cacheTripUpdates();

			HttpURLConnection httpConn = null;
			try{
				httpConn = (HttpURLConnection)(new URL(url)).openConnection();  
				
    		httpConn.setDoInput(true);
    		httpConn.setUseCaches(false);
    		
    		httpConn.setDoOutput(true);
    		httpConn.setRequestMethod("POST");
    		httpConn.setRequestProperty(BBTools.CONTENT_TYPE, BBTools.FORM_CONTENT_TYPE);
    		httpConn.setRequestProperty("rand", ""+System.currentTimeMillis());
				httpConn.setRequestProperty("a", accountId == null ? "" : accountId);
				httpConn.setRequestProperty("u", userId == null ? "" : userId);
				httpConn.setRequestProperty("p", pass == null ? "" : pass);
				httpConn.setRequestProperty("v", versionString == null ? "" : versionString);
				httpConn.setRequestProperty("useLastUpdated", "true");
				
				// login=true goes on every request while loggedIn is false; loginLoadTrips sets
				// loggedIn after a list without error.
				if (!loggedIn) {
					log(false, "fetchPage.logging in");
					httpConn.setRequestProperty("login", "true");
				}
				
				if (loggingOut) {
					log(false, "fetchPage.logging out");
					httpConn.setRequestProperty("logout", "true");
				}
				
				if (USERS == null) {
					log(false, "fetchPage.requesting users");
					httpConn.setRequestProperty("loadUsers", "true");
				}
				if (CHARGES_DEFS == null) {
					log(false, "fetchPage.requesting charges");
					httpConn.setRequestProperty("loadCharges", "true");
				}
				
				// Claim data comes from the proxy's claim screen; poll reads the server's reply
				// from the claimMessage= and claimGoodTrips= lines.
				if (includeClaims) {
					httpConn.setRequestProperty("claimAction", proxy.claimScreen_getClaimAction());
					httpConn.setRequestProperty("claimLocation", proxy.claimScreen_getClaimLocation());
					httpConn.setRequestProperty("claimTrips", proxy.claimScreen_getClaimTrips());
					httpConn.setRequestProperty("claimSigFileName", proxy.claimScreen_getClaimSigFileName());
					httpConn.setRequestProperty("claimSigWidth", proxy.claimScreen_getClaimSigWidth());
					httpConn.setRequestProperty("claimSigHeight", proxy.claimScreen_getClaimSigHeight());
					httpConn.setRequestProperty("claimSigName", proxy.claimScreen_getClaimSigName());
					
				}
				
				if (includeCreatedTrips) {
					httpConn.setRequestProperty("tripsCreated", proxy.tripCreation_getTripsCreated());
				}
				
				// The queues are swapped for new lists rather than cleared, so updates or messages
				// added while the request runs go to the fresh queues.
				if (updateTripsAndLocations) {  
					
					if (this.fakeGpsLocation)
						this.addLocation(sf.format(new java.util.Date())+"|-114.003938|51.011617|");					
						
					tmpLocations = getLocations();
					resetLocations();
					httpConn.setRequestProperty("locCount", ""+tmpLocations.size());  
   					
					tmpUpdates = UPDATES;
					UPDATES = new ArrayList();
	   			httpConn.setRequestProperty("tripUpdateCount", ""+tmpUpdates.size());  
	   			
	   			tmpTextMessages = TEXT_MESSAGES;
	   			TEXT_MESSAGES = new Vector();
	   			
	   			httpConn.setRequestProperty("messageCount", ""+tmpTextMessages.size());
					// Chat messages go as headers m_<i>_time, _to and _msg, not in the body; a
					// null field is sent as the text "null".
					for (int i=0; i<tmpTextMessages.size(); i++) {
						IDSTextMessage msg = (IDSTextMessage)tmpTextMessages.elementAt(i);
						httpConn.setRequestProperty("m_"+(i)+"_time", ""+msg.time);
						httpConn.setRequestProperty("m_"+(i)+"_to", ""+msg.toUserId);
						httpConn.setRequestProperty("m_"+(i)+"_msg", ""+msg.message);
					}
				}
				
				else httpConn.setRequestProperty("locCount", "0");
		    
		    // All headers have to be set before this opens the output stream.
		    DataOutputStream outS = new DataOutputStream(httpConn.getOutputStream());
		    
		    
		    if (tmpLocations != null && tmpLocations.size() > 0)
		    	 for (int i=0; i<tmpLocations.size(); i++) {
		    		GpsLocation l = (GpsLocation)tmpLocations.get(i);
		    		outS.write((
		   					addFormBodyEncoded("loc_"+(i)+"_time", ""+l.time) +				    				 
		   					addFormBodyEncoded("loc_"+(i)+"_lat", l.lat+"") +
		   					addFormBodyEncoded("loc_"+(i)+"_lng", l.lng+"")
		    		).getBytes());		    		
		    	 }
		   
		    if (tmpUpdates != null && tmpUpdates.size() > 0)
				for (int i=0; i<tmpUpdates.size(); i++) {
					IDSMessage msg = (IDSMessage) tmpUpdates.get(i);

					// Each update adds t_<i>_ fields. The arrive time sent is the pickup arrival
					// when the trip's current status is PICKED_UP, and the delivery arrival
					// otherwise. An empty POD name or barcode list is sent as a single space.
					String enc = addFormBodyEncoded("t_"+(i)+"_time", ""+msg.time) +
					addFormBodyEncoded("t_"+i+"_status", ""+msg.status) + 
					addFormBodyEncoded("t_"+(i)+"_id", ""+msg.trip.tripId) +
  				addFormBodyEncoded("t_"+(i)+"_pcs", msg.trip.pieces) +
  				addFormBodyEncoded("t_"+(i)+"_wgt", msg.trip.weight) +
  				addFormBodyEncoded("t_"+i+"_arriveTime", ""+(msg.trip.status == Trip.PICKED_UP ? msg.trip.arrivedAtPickupTime : msg.trip.arrivedAtDeliveryTime)) +	  				
  				addFormBodyEncoded("t_"+i+"_pn", msg.trip.podName == null || msg.trip.podName.equals("") ? " " : msg.trip.podName) +
  				addFormBodyEncoded("t_"+i+"_bc", msg.trip.barcodes == null || msg.trip.barcodes.equals("") ? " " : msg.trip.barcodes); 
  				
  				if (!uploadSigsSeperately && msg.trip.signatureMoveString != null) {	  				
  				 enc += addFormBodyEncoded("t_"+i+"_sig", msg.trip.signatureMoveString) + 
								addFormBodyEncoded("t_"+i+"_sw", msg.sigWidth+"") + 
  							addFormBodyEncoded("t_"+i+"_sh", msg.sigHeight+"");
  				}
  				
					outS.write(enc.getBytes());
					log(true, "Trip Update encoded: "+enc);
				}
    		
		    outS.flush();
		    outS.close();
		    
				InputStream input = httpConn.getInputStream();
				byte[] data = new byte[1024];
				StringBuffer raw = new StringBuffer();
				int len;
				while ((len = input.read(data)) != -1) {
					raw.append(new String(data, 0, len));
				}
				String content = raw.toString();
				input.close();
				
				if (tmpUpdates != null)
					log(true, "Response: "+httpConn.getResponseCode()+", "+httpConn.getResponseMessage()+" while writing "+(tmpUpdates == null ? "" : ""+tmpUpdates.size())+" trip updates and "+(tmpLocations == null ? "" : ""+tmpLocations.size())+" GPS locations");
				// Messages are handed on only after the server answered: photos (podFilename set)
				// and, with uploadSigsSeperately, signed messages join IMAGES. Trips still in
				// SORTED are announced to the search and list screens; the others are only logged.
				if (updateTripsAndLocations && (tmpUpdates.size() > 0)) {
					for (int i=0; i<tmpUpdates.size(); i++) {
						IDSMessage msg = (IDSMessage) tmpUpdates.get(i);
						if (uploadSigsSeperately && msg.sig != null)
							IMAGES.add(msg);
						
						//populate images
						if (msg.trip.podFilename != null) {
							IMAGES.add(msg);
							
							log(false, "UpdateThread.adding image for trip "+msg.trip.tripId+": "+msg.trip.podFilename);
							
						}
						
						int index = indexOfTrip(SORTED, msg.trip);
						if (index >= 0 && index < SORTED.size()) {
							proxy.tripSearch_tripUpdated(msg.trip);
							proxy.tripList_tripUpdated(msg.trip);							
						} else 
							log(false, "ERROR: can't remove trip from SORTED, not present: "+msg.trip.tripId);
					}
					// Uploads run on their own thread so fetchPage can return the page without
					// waiting; uploadImages skips a run while another is active.
					if (IMAGES.size() > 0) {
						
						Thread th = new Thread() {
							public void run() {
								uploadImages();
							}
						};
						th.start();					
					}
				}
				
				if (includeCreatedTrips) {
					alert("Trips Submitted");
					proxy.tripCreation_clearAll();
				}
				// The logout flag is one-shot: it is cleared once a request carrying it gets a
				// response.
				if (loggingOut) loggingOut = false;
				
				setConnected(true);
				// Rewrites the cache now that the sent updates have left UPDATES, so it holds what
				// is still queued, including items just moved to IMAGES.
				if (updateTripsAndLocations) this.cacheTripUpdates();
				return content;
				
			} catch (IOException ioe) {
				setStatus("ERROR: range: "+ioe.getMessage());
				logError("ERROR: range: "+ioe.getMessage(), ioe);
				//put back whatever couldn't be sent
				if (tmpLocations != null) {
					for (int i=0; i<getLocations().size(); i++)
						tmpLocations.add(getLocations().get(i));
					setLocations(tmpLocations);
				}
				if (tmpUpdates != null) {
					for (int i=0; i<UPDATES.size(); i++)
						tmpUpdates.add(UPDATES.get(i));
					setTripUpdates(tmpUpdates);
					cacheTripUpdates();
				}
				if (tmpTextMessages != null) {
					for (int i=0; i<TEXT_MESSAGES.size(); i++)
						tmpTextMessages.addElement(TEXT_MESSAGES.elementAt(i));
					TEXT_MESSAGES = tmpTextMessages;
				}
				setConnected(false);	
				if (httpConn != null) 
					try { httpConn.disconnect(); } catch (Exception ignore) { }
				throw ioe;
			}
	}
	
	/**
	 * Stores the flag and notifies the proxy; proxy errors, including a null proxy, are caught and
	 * printed.
	 */
	public void setConnected(boolean connected) {
		try {
			this.connected = connected;
			proxy.setConnected();
		} catch (Exception proxyException) {
			System.err.println("Proxy.error setConnected: "+proxyException.getMessage());
		}
	}
	
	/**
	 * Same swap-and-clear as setLocations; clearing the old list is harmless because fetchPage has
	 * already copied its items into updates.
	 */
	public void setTripUpdates(ArrayList updates) {
		ArrayList oldUpdates = UPDATES;
		UPDATES = updates;
		
		if (oldUpdates.size() > 0) {
			oldUpdates.clear();
			oldUpdates = null;
		}
	}
	
	/**
	 * Copies UPDATES and IMAGES on a new thread and writes them as one file, one prefixed storage
	 * string per line, trips first and then images. Each call starts its own thread, and each
	 * rewrites the whole file, so the last write to finish determines the contents. Errors are
	 * only logged in simulator mode. With debugCache set, the file is read back afterwards.
	 */
	public void cacheTripUpdates() {
		Thread th = new Thread() {
			public void run() {
				try {
					StringBuffer cacheContent = new StringBuffer();
					ArrayList cachedUpdates = new ArrayList(UPDATES);
					ArrayList tmpImages = new ArrayList(IMAGES);
					
						int sigCount = 0;
							
						for (int i=0; i<cachedUpdates.size(); i++) {
							IDSMessage msg = (IDSMessage)cachedUpdates.get(i);
							String saveString = KEY_CACHE_TRIP+msg.toStorageString();
							cacheContent.append(saveString+"\n");
							sigCount += (msg.sig != null ? 1 : 0);
						}
						
						
						for (int i=0; i<tmpImages.size(); i++) {
							IDSMessage msg = (IDSMessage)tmpImages.get(i);
							String saveString = KEY_CACHE_IMAGE+msg.toStorageString();
							cacheContent.append(saveString+"\n");
						}
					writeFile(IDS_PATH+CACHE_FILE, cacheContent.toString());
					if (cachedUpdates.size() > 0)
						log(false, "cacheTripUpdates "+cachedUpdates.size()+" trips containing "+sigCount+" signatures and "+tmpImages.size()+" images");
				} catch (Exception e) {
					if (isSimulator) {
						log(true, "cacheTripUpdates() error: "+e.getMessage());
						e.printStackTrace();
					}
				}
 				//reload the cache to check what was written
				if (debugCache) loadCachedTrips(true);
			}
		};
		th.start();
	}
	
	/**
	 * Deletes the cache file if present; all errors, including a null context, are ignored.
	 */
	public void clearCachedTrips() {
		try {
			File f = context.getFileStreamPath(IDS_PATH+CACHE_FILE);
			if (f.exists()) {
				f.delete();	
			} 
				
		} catch (Exception ignore) { }
	}
	
	public void loadCachedTrips() {
		loadCachedTrips(false);
	}
	
	/**
	 * Rebuilds both cached vectors from the cache file: IDSTRIP|| lines become trip updates,
	 * IDSIMAGE|| lines become images, and other lines are skipped. A missing file leaves both
	 * empty. Only trip lines count toward the signature total. A malformed line throws, which ends
	 * the load with the items read so far. This method fills only these two vectors.
	 */
	public void loadCachedTrips(boolean debugPrint) {
		try {
			cachedTripUpdates = new Vector();
			cachedTripImages = new Vector();
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(IDS_PATH+CACHE_FILE);
			} catch (Exception e) {}
				if (fis != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(fis));
					String cachedItem;
					int sigCount = 0;
						while ((cachedItem = in.readLine()) != null) {
							IDSMessage msg = null;
							if (cachedItem.startsWith(KEY_CACHE_TRIP))
								cachedTripUpdates.addElement(msg = new IDSMessage().fromStorageString(cachedItem));
							else if (cachedItem.startsWith(KEY_CACHE_IMAGE))
								cachedTripImages.addElement(new IDSMessage().fromStorageString(cachedItem));
							if (msg != null) {
								sigCount += (msg.sig != null ? 1 : 0);
								log(false, "Loaded cached trip "+(msg.trip == null ? "FAILED" : msg.trip.tripId+", has sig? "+(msg.sig == null ? "NO" : "YES")));
							}
					}
					in.close();
					fis.close();
					log(false, "Loaded cached trip "+cachedTripUpdates.size()+" trip messages with "+sigCount+" signatures and "+cachedTripImages.size()+" images");
				}
		} catch (Exception e) {
			log(true, "loadCachedTrips() error: "+e.getMessage());
			if (isSimulator) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Reads a file by file-system path rather than through the context, decoding each 4096-byte
	 * chunk on its own. Returns null if the file cannot be opened, and whatever was read so far
	 * after a later error.
	 */
	public String readFile(String fn) {
		StringBuffer buff = new StringBuffer();
		FileInputStream fis = null;
		try {
			File f = new File(fn);
			try {
				fis = new FileInputStream(f);
			} catch (Exception filenotfound) {
				filenotfound.printStackTrace();
			}
			if (fis == null) {
				log(false, "readFile.no file exists, skipping");
				return null;
			}

			
			byte[] buf = new byte[4096];
			int n;
			while ((n = fis.read(buf)) != -1) {
				String output = new String(buf, 0, n);
				buff.append(output);
			}
			fis.close();
		} catch (Exception e) {
			log(true, "loadCachedTrips() error: "+e.getMessage());
			if (isSimulator) {
				e.printStackTrace();
			}
		}
		return buff.toString();
	}
	
  /**
   * Copies the stream into a private file in 4 KB blocks, replacing any existing file; exceptions
   * go to the caller.
   */
  private void writeFile(String filename, InputStream in) throws IOException {
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		byte[] buf = new byte[4096];
    int bytesRead;
    bytesRead = in.read(buf);
    while (bytesRead != -1) {
      out.write(buf, 0, bytesRead);
      bytesRead = in.read(buf);
    }
    out.close();
	}	
  
	/**
	 * Writes the whole string to a private file with the default charset, replacing any earlier
	 * content.
	 */
	private void writeFile(String filename, String content) throws IOException {
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		fos.write(content.getBytes());
		fos.close();
	}
	
	public void checkLicense() {
				
	}
	
	/**
	 * Fetches "major,minor" from the download host and parses each part as a float, so "1.0,55"
	 * works; the values are stored in serverVersionMajor and serverVersionMinor. Returns true only
	 * when the server is newer: 2,0 or 1,55 beat the local 1.54, while 1,54 does not. Because it
	 * goes through fetchPage, it also starts a cache write. Failures go to proxy.error and return
	 * false.
	 */
	public boolean checkMainVersion() {
		//interpreted as float
		String versionUrl = "http://"+PAGE_DOWNLOAD+"/"+PAGE_VERSIONS;
		String serverVersionString = "";
		try {
			serverVersionString = fetchPage(versionUrl, false);
			
			ArrayList versions = split(serverVersionString, ",");
			this.serverVersionMajor = (int)Float.parseFloat((String)versions.get(0));
			this.serverVersionMinor = (int)Float.parseFloat((String)versions.get(1));
			log(false, "checkMainVersion() local: "+versionMajor+"."+versionMinor+", server: "+serverVersionMajor+"."+this.serverVersionMinor);
			if (serverVersionMajor > versionMajor || serverVersionMajor == versionMajor && serverVersionMinor > versionMinor)
				return true;
			return false;
		} catch (Exception ve) {
			proxy.error("Couldn't fetch update availability: "+ve.getMessage());
		}
		return false;
	}
	
	/**
	 * Same comparison against versionMajorUpdater.versionMinorUpdater (1.11). The local variables
	 * shadow the serverVersion fields, so those keep checkMainVersion's values. ask returns true
	 * here, so a newer launcher is downloaded without a prompt.
	 */
	public void checkLauncherVersion() {
		//interpreted as float
		String versionUrl = "http://"+PAGE_DOWNLOAD+"/"+PAGE_VERSIONS_LAUNCHER;
		String serverLauncherVersionString = "";
		try {
			serverLauncherVersionString = fetchPage(versionUrl, false);			
			ArrayList versions = split(serverLauncherVersionString, ",");
			int serverVersionMajor = (int)Float.parseFloat((String)versions.get(0));
			int serverVersionMinor = (int)Float.parseFloat((String)versions.get(1));
			log(false, "checkLauncherVersion() local: "+versionMajorUpdater+"."+versionMinorUpdater+", server: "+serverVersionMajor+"."+serverVersionMinor);
			if (serverVersionMajor > versionMajorUpdater || serverVersionMajor == versionMajorUpdater && serverVersionMinor > versionMinorUpdater) {
				boolean answer = this.ask("New launcher version available, should I download it?");
				if (answer) {
					getFileToLocal("http://"+PAGE_DOWNLOAD+"/"+FN_LAUNCHER_JAR, IDS_PATH+FN_LAUNCHER_JAR);
					alert("Update downloaded, run IDSUpdater.jar in the same directoy as IDS");					
				}
			}
		} catch (Exception ve) {
			alert("Couldn't fetch update availability: "+ve.getMessage());
		}
	}
	
	/**
	 * The server sends a single integer. When it exceeds localGpsVersion, the file is downloaded
	 * and localGpsVersion raised, so later checks on this instance skip it until the number grows
	 * again; each new instance starts at 0.
	 */
	public void checkGPSVersion() {
		String versionUrl = "http://"+PAGE_DOWNLOAD+"/"+PAGE_VERSIONS_GPS;
		String serverGPSVersionString = "";
		int gpsVersion = 0;
		try {
		 serverGPSVersionString = fetchPage(versionUrl, false).trim();
		 gpsVersion = Integer.parseInt(serverGPSVersionString);
			log(false, "checkGPSVersion local version: "+localGpsVersion+", server version: "+gpsVersion);
			if (gpsVersion > localGpsVersion) {
				getFileToLocal("http://"+PAGE_DOWNLOAD+"/"+FN_GPS_EXE, IDS_PATH+FN_GPS_EXE);
				localGpsVersion = gpsVersion;
			}
		} catch (Exception ve) {
			log(false, "checkGPSVersion error parsing server version: "+serverGPSVersionString+", parsed: "+gpsVersion+", local version: "+gpsVersion+", error: "+ve.getMessage());
		}
	}
	
	/**
	 * Logs the response headers, then saves the body through writeFile. A missing Content-Length
	 * header makes Long.parseLong throw before anything is written.
	 */
	private void getFileToLocal(String urlStr, String filename) throws IOException {
		HttpURLConnection con = (HttpURLConnection)(new URL(urlStr)).openConnection();
		log(true, "Using url: "+urlStr);
		log(true, "\tType: "+con.getContentType());
		log(true, "\tDisposition: "+con.getHeaderField("Content-Disposition"));
		log(true, "\tsize: "+con.getHeaderField("Content-Length"));
		log(true, "\tdate: "+con.getHeaderField("Last-Modified"));
		long expected = Long.parseLong(con.getHeaderField("Content-Length"));
		writeFile(filename, con.getInputStream());
	}
	
	/**
	 * Answers yes unconditionally in this class.
	 */
	public boolean ask(String question) {
		return true;
	}
	
	/**
	 * Drains IMAGES: the queue is detached and replaced, then items are sent from last to first
	 * and removed as each one succeeds. Signature items go through uploadSigMoves unless
	 * useEmailTransport is set. Photo items are downsampled, compressed as JPEG at quality 50 and
	 * posted with uploadUncompressed. Items with neither are removed without sending. On the first
	 * failure, the unsent rest goes back ahead of anything queued meanwhile.
	 */
	public void uploadImages() {
		if (!inRange() || IMAGES.size() == 0)
			return;
  
  	if (uploadingImages) { setStatus("uploadImages(): already uploading, skipping ..."); return; }
  	uploadingImages = true;
		ArrayList tmpImages = IMAGES;
    IMAGES = new ArrayList(30);
      try {
        if (tmpImages.size() > 0) {
        	this.setStatus("Initiating image upload for "+tmpImages.size()+" sigs");
        	for (int i=tmpImages.size()-1; i>=0; i--) {
        		IDSMessage msg = (IDSMessage)tmpImages.get(i);
        		if (msg.sig != null) {
	        		// The trip id travels as the rand query parameter, and uploadSigMoves also
	        		// sends it as the id header.
	        		String url = server+PAGE_UPLOAD + "?" +
								"rand=" + msg.trip.tripId +
								"&ext=" + ".jsp";
	        		
	        		setStatus("Starting sig upload for "+msg.trip.tripId+" at url: "+url);
	        			
		  				if (!useEmailTransport && msg.sig != null)
		  					uploadSigMoves(url, msg.trip.tripId, msg.sig, "jpg", msg.sigWidth, msg.sigHeight);	  		
		  							  				
		  				setStatus("Completed upload for "+msg.trip.tripId);
        		} else if (msg.trip.podFilename != null) {
        			//downsample the photo to keep memory use down, at the cost of quality
        			BitmapFactory.Options opt = new BitmapFactory.Options();
        			// A sample size of 4 keeps every fourth pixel in each direction: a 2048x1536
        			// photo decodes to 512x384, one sixteenth of the pixels.
        			opt.inSampleSize = 4;
        			
        			// A file that cannot be decoded gives null, the compress call then throws, and
        			// the item goes back to the queue.
        			Bitmap picBitmap = BitmapFactory.decodeFile(msg.trip.podFilename, opt);
        			ByteArrayOutputStream bos = new ByteArrayOutputStream();
        			
        			picBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        			
        			byte[] bytes = bos.toByteArray();
        			
        			Map headers = new HashMap();
        			headers.put("id", msg.trip.tripId);
        			headers.put("ext", "jpg");
        			uploadUncompressed(server+PAGE_UPLOAD, bytes, headers);
        			// deleteOnExit only schedules deletion for when the VM shuts down; the photo
        			// file stays while the process runs.
        			new File(msg.trip.podFilename).deleteOnExit();
        		}
        		tmpImages.remove(i);
         	}	
          }
	      }
        catch (Exception e) {
        	//put the failed uploads back in the queue
        	if (tmpImages != null) {
        		for (int j=0; j<IMAGES.size(); j++)
        			tmpImages.add(IMAGES.get(j));
        		IMAGES = tmpImages;
        	}
        	logError(e.getMessage(), e);
        	alert("Image Upload error, "+IMAGES.size()+" now in queue: "+e.getMessage());
        } finally {
        	uploadingImages = false;
        }
        
  }
	
	/**
	 * Logs in by fetching the trip list with lat and long 0.0. A -1 tripId records the err= text
	 * and clears userId. Otherwise it stores profile and carrierDefs, sets loggedIn, and switches
	 * to a carrier server the page names if server does not already contain it. It then parses the
	 * profile, starts the update thread if none exists and polls the page on a new thread. The
	 * proxy gets the login result except on the no-contact and server-switch paths.
	 */
	public void loginLoadTrips() {
		String msg = "<no further information>";
		
		String listUrl = server + PAGE_LIST + "?" +
			"a=" + accountId +
			"&u=" + userId +
			"&v=" + versionString +
			"&lat=" + "0.0" +
			"&long=" + "0.0" +
			"&rand=" + System.currentTimeMillis() +
			"&trip=";
			
			log(true, "Logging in with details: "+listUrl.replace("&p="+pass, "&p=***")+", logged in: "+loggedIn);
			
			String tripListPage;
			try {
				tripListPage = fetchPage(listUrl, false);
			} catch (Exception e) {
				tripListPage = null;
				e.printStackTrace();
			}
			if (tripListPage == null) { //not in range
				log(true, "No trip page, perhaps out of range");
				proxy.error("Error: Couldn't contact server, perhaps out of range");

			} else {
					boolean error = chunk(tripListPage, "tripId=", "\n", 0).equals("-1");
					if (error) { 
						loggedIn = false;
						msg = chunk(tripListPage, "err=", "\n", 0);
						userId = null;
					} else {
						profile = chunk(tripListPage, "profile=", "\n", 0);								
						carrierDefs = chunk(tripListPage, "carrierDefs=", "\n", 0);
						String altServer = chunk(tripListPage, "carrierServer=", "\n", 0);
						if (!loggedIn) {
							log(true, "Got profile: "+profile);
							log(true, "Got carrierDefs: "+carrierDefs);
							log(true, "Got altServer: "+altServer);
						}
						
						loggedIn = true;

						//switch to the carrier's server and log in again
						if (altServer != null && server.indexOf(altServer) == -1) {
							alert("Using configured server: "+altServer);
							this.server = "http://"+altServer+"/ids/test/";
							this.loginLoadTrips();
							return;
						} else
							proxy.showCorrectListScreen();

						log(true, profile+", carrierDefs: "+carrierDefs);
						if (!parseProfile())
							outOfProfileAlert();		
						
						// idsThread is static, so a second login in the same process reuses the
						// running thread.
						if (idsThread == null) {
							idsThread = new IDSUpdateThread();
							idsThread.start();
						}

						pollInSeperateThread(tripListPage);
						
						log(true, "Login Complete 1");
					}	
					
					proxy.tripSearch_loginComplete(loggedIn, msg);
					log(true, "Login Complete 2");
			}					

	}
	
	/**
	 * Marks the trip read, replaces the SORTED entry with the same id by t, queues a read-receipt
	 * IDSMessage (status -1) and polls at once so the receipt is sent.
	 */
	public void setRead(Trip t) {
		if (t == null) return;
		t.read = true;
		int index = indexOfTrip(SORTED, t);
		if (index != -1)
			SORTED.set(index, t);
		
		UPDATES.add(new IDSMessage(System.currentTimeMillis(), t, true));
		
		proxy.tripList_tripUpdated(t);	
		
		pollInSeperateThread(null);
	}
	
	
	public IDSMessage completePickup(Trip t, long arriveTime, String podName, String signature, int sigWidth, int sigHeight) {
		return this.completePickup(t, arriveTime, podName, signature, sigWidth, sigHeight, true);
	}
	
	/**
	 * Moves the trip to at least PICKED_UP and never lowers its status. It records the POD name
	 * and signature when given, and with requiresWaitTimes it stamps the pickup arrival, using now
	 * when arriveTime is 0. It queues a PICKED_UP IDSMessage carrying the signature and canvas
	 * size. With pollImediately a poll sends it at once; otherwise it waits for the next poll.
	 * Returns the message, or null for a null trip.
	 */
	public IDSMessage completePickup(Trip t, long arriveTime, String podName, String signature, int sigWidth, int sigHeight, boolean pollImediately) {
		if (t == null) return null;
		int index = indexOfTrip(SORTED, t);
		if (index != -1)
			SORTED.set(index, t);

		if (t.status < Trip.PICKED_UP) t.status = Trip.PICKED_UP;
		if (podName != null) t.podName = podName;		
		if (signature != null) t.signatureMoveString = signature;
		if (t.requiresWaitTimes) t.arrivedAtPickupTime = arriveTime == 0 ? System.currentTimeMillis() : arriveTime;
		
		IDSMessage msg = new IDSMessage(System.currentTimeMillis(), t, Trip.PICKED_UP);
		if (signature != null) {
			msg.sig = signature;
			msg.sigWidth = sigWidth;
			msg.sigHeight = sigHeight;
		}
		
		log(true, "Trip "+t.tripId+" pickup POD set to "+t.podName+" pickup arrive time set to "+t.arrivedAtPickupTime+" pickup time set to "+msg.time);
		
		UPDATES.add(msg);
		if (pollImediately) {
			proxy.tripList_tripUpdated(t);	
			pollInSeperateThread(null);
		}
		return msg;
	}
	
	public IDSMessage completeDelivery(Trip t, long arriveTime, String podName, String signature, int sigWidth, int sigHeight) {
		return this.completeDelivery(t, arriveTime, podName, signature, sigWidth, sigHeight, true); 
	}
	
	/**
	 * Same steps as completePickup, with VERIFIED as the minimum status and the delivery arrival
	 * time stamped instead.
	 */
	public IDSMessage completeDelivery(Trip t, long arriveTime, String podName, String signature, int sigWidth, int sigHeight, boolean pollImediately) {
		if (t == null) return null;
		int index = indexOfTrip(SORTED, t);
		if (index != -1)
			SORTED.set(index, t);

		if (t.status < Trip.VERIFIED) t.status = Trip.VERIFIED;
		if (podName != null) t.podName = podName;
		if (signature != null) t.signatureMoveString = signature;
		if (t.requiresWaitTimes) t.arrivedAtDeliveryTime = arriveTime == 0 ? System.currentTimeMillis() : arriveTime;
		
		IDSMessage msg = new IDSMessage(System.currentTimeMillis(), t, Trip.VERIFIED);
		if (signature != null) {
			msg.sig = signature;
			msg.sigWidth = sigWidth;
			msg.sigHeight = sigHeight;
		}
		UPDATES.add(msg);
		
		log(false, "Update with image: "+msg.trip.podFilename);		
		if (pollImediately) {
			proxy.tripList_tripUpdated(t);	
			pollInSeperateThread(null);
		}
		return msg;
	}
	
	/**
	 * Hands this instance to the proxy before asking it for a photo.
	 */
	public void takePic() {
		proxy.tools = this;
		proxy.takePic();
	}
	
	/**
	 * Packs ARGB into one int with alpha in the top byte: Color(255, 0, 0) gives 0xFFFF0000. Each
	 * component is masked to 8 bits, so 256 wraps to 0.
	 */
	class Color {
	  int value = 0;
	  
	  Color(int r, int g, int b) {
	    this(r, g, b, 255);
	  }

	  Color(int r, int g, int b, int a) {
	    value = ((a & 0xFF) << 24) | 
	            ((r & 0xFF) << 16) | 
	            ((g & 0xFF) << 8)  | 
	            ((b & 0xFF) << 0);
	  }
	}

	class CommonAddress {
		String internalId;
		String companyName;
		String accountId;
		String address;
		
		CommonAddress(String internalId, String companyName, String accountId, String address) {
			this.internalId = internalId;
			this.companyName = companyName;
			this.accountId = accountId;
			this.address = address;
		}
		
		/**
		 * Renders one labelled field per line.
		 */
		public String toString() {
			return "Account: "+accountId+"\nCompany: "+companyName+"\nAddress: "+address+"\nID: "+internalId;
		}
	}

	/**
	 * Built by poll from each CHARGES= entry. chargeType and displayType hold the server's
	 * numbers, matched against the constants below, and required is false for charges built there.
	 */
	class CustomTripCharge implements Serializable {
		public CustomTripCharge() {
			
		}
		public static final int CHARGE_DISPLAY_NOTHING = 0;
		public static final int CHARGE_DISPLAY_CHECK = 1;
		public static final int CHARGE_DISPLAY_FIELD = 2;
		public static final int CHARGE_DISPLAY_CHECK_FIELD = 3;
		public static final int CHARGE_DISPLAY_TOTAL = 4;
		
		public static final int CHARGE_TYPE_FIXED = 0;
		public static final int CHARGE_TYPE_PERC = 1;
		public static final int CHARGE_TYPE_REF = 2;
		public static final int CHARGE_TYPE_FORMULA = 3;
		
		public int chargeType;
		public int displayType;
		public String defaultValue;
		
		public String chargeLabel;
		public String chargeId;
		
		public boolean required;
		
		public CustomTripCharge(String chargeId, String chargeLabel, int chargeType, int displayType, String defaultValue, boolean required) {
			this.chargeId = chargeId;
			this.chargeLabel = chargeLabel;
			this.defaultValue = defaultValue;
			this.chargeType = chargeType;
			this.displayType = displayType;
			this.required = required;
		}	
	}
	
	/**
	 * Loop: sleep IDS_POLL_PERIOD, rerun parseProfile (which can change the period), then poll
	 * when not quitting, no update is running and a full period has passed since lastUpdate.
	 * disarm interrupts the sleep, so the quit flag is seen without waiting out the period.
	 */
	public class IDSUpdateThread extends Thread {
		boolean quit = false;
		public void run() {
			while (!quit) {
				try {
					synchronized (this) {
						this.sleep(IDS_POLL_PERIOD);
					}
				} catch (InterruptedException ignore) { }
				
				try {
					if (!parseProfile())
						outOfProfileAlert();
					// Requiring a full period since lastUpdate skips a cycle when a poll started
					// elsewhere, for example by setRead, finished recently.
					if (!quit && !updating && System.currentTimeMillis() - lastUpdate > IDS_POLL_PERIOD) {
						updating = true;
						poll(null);
					}
				} catch (Exception ie) {
					ie.printStackTrace();
				} 
				updating = false;
			}
			log(true, "IDSUpdateThread.exiting ...");
		}
		public void disarm() {
			quit = true;
			this.interrupt();
			log(true, "IDSUpdateThread.disarm");
		}
	} //IDSUpdateThread

	//orders trips by status, then by due-by time
	class TripSortComparator implements Comparator {
		final int before;
		final int after;
		final int equal;
		
		TripSortComparator() {
			before = -1;
			after = 1;
			equal = 0;
		}
		
		/**
		 * Lower status sorts first. Equal statuses compare dueByTime as upper-cased text, so times
		 * follow string order: "09:30" comes before "10:00", but "9:30" comes after it. Arguments
		 * that are not Trips compare equal, and a null dueByTime throws.
		 */
		public int compare(Object one, Object two) {
			if (one == two) return 0;
			if (! (one instanceof Trip) || ! (two instanceof Trip)) return 0;
			Trip first = (Trip)one;
			Trip second = (Trip)two;

			return first.status < second.status ? before : (first.status == second.status ? first.dueByTime.toUpperCase().compareTo(second.dueByTime.toUpperCase()) : after);
	  } //compare
	
	}
	
	class TripSortComparatorManual implements Comparator {
		final int before;
		final int after;
		final int equal;
		
		TripSortComparatorManual() {
			before = -1;
			after = 1;
			equal = 0;
		}
		
		public int compare(Object one, Object two) {
			if (one == two) return 0;
			if (! (one instanceof Trip) || ! (two instanceof Trip)) return 0;
			Trip first = (Trip)one;
			Trip second = (Trip)two;
			return compareSortIndex(first.sortOrder, second.sortOrder);
	  } //compare
		
		//used in manual sort mode, empty sort orders go last
		public int compareSortIndex(String a, String b) {
			// Strings of equal length compare case-insensitively. Otherwise an empty side sorts
			// last through MAX_VALUE or MIN_VALUE. For other lengths the first differing position
			// decides, and if first is a prefix of second, the next character of second decides.
			// Example: "1+" against "1" gives -1, and "1" against "1+" gives 1.
			String first = a == null ? "" : a;
			String second = b == null ? "" : b;
			if (first.length() == second.length())
				return String.CASE_INSENSITIVE_ORDER.compare(first, second);
			else if (first.equals("")) 
				return Integer.MAX_VALUE;
			else if (second.equals(""))
 				return Integer.MIN_VALUE;					
			
			//compare char by char, at the first difference a '+' in first sorts it earlier
			for (int i=0; i<first.length(); i++) {
				if (i < second.length() && first.charAt(i) == second.charAt(i))
					continue;
				return (first.charAt(i) == '+') ? -1 : 1;
			}
			return (second.charAt(first.length()) == '+') ? 1 : -1;
		}
		
		
	}
	
	/**
	 * One queued position: epoch-ms time plus the coordinates kept as the strings received;
	 * fetchPage sends them unchanged.
	 */
	public class GpsLocation {
		public long time;
		public String lat;
		public String lng;
		public GpsLocation(long time, String lat, String lng) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
		}
	}
	
	/**
	 * One queued change for a trip: a status update, a read receipt (status -1), or a signature or
	 * photo upload. It holds a reference to the Trip itself, so later edits to that trip show in
	 * what is sent.
	 */
	class IDSMessage {
		String sig = null;
		boolean readReceipt = false;
		int sigWidth = 0;
		int sigHeight = 0;
		long time;
		Trip trip;
		int status;
		Bitmap bitmap = null;
		IDSMessage() { }
		IDSMessage(long time, Trip trip, int status) {
			this.time = time;
			this.trip = trip;
			this.status = status;
		}
		IDSMessage(long time, Trip trip, int status, String sig, int sigWidth, int sigHeight) {
			this.time = time;
			this.trip = trip;
			this.status = status;
			this.sig = sig;
			this.sigWidth = sigWidth;
			this.sigHeight = sigHeight;
		}
		IDSMessage(long time, Trip trip, boolean readReceipt) {
			this.time = time;
			this.trip = trip;
			this.readReceipt = readReceipt;
			status = -1;
		}
		
		/**
		 * Serialises to ||-separated text ending in ||, with 15 fields when trip is set: time,
		 * status, readReceipt, then trip id, pieces, weight, barcodes, the two arrival times, POD
		 * name and file, and trip status, then the signature width, height and moves. Null values
		 * are written as "null".
		 */
		public String toStorageString() {
			StringBuffer buff = new StringBuffer();
			buff.append(time+"||");
			buff.append(status+"||");
			buff.append(readReceipt+"||");
			if (trip != null) {
				buff.append(trip.tripId+"||");
				buff.append(trip.pieces+"||");
				buff.append(trip.weight+"||");
				buff.append(trip.barcodes+"||");
				
				buff.append(trip.arrivedAtPickupTime+"||");
				buff.append(trip.arrivedAtDeliveryTime+"||");
				buff.append(trip.podName+"||");
				buff.append(trip.podFilename+"||");
				
				buff.append(trip.status+"||");
			}
			buff.append(sigWidth+"||");
			buff.append(sigHeight+"||");
			buff.append(sig+"||");
			
			return buff.toString();		
		}
		
		/**
		 * Reads a cache line that still has its key prefix, so fields start at item 1, and item
		 * i+1 holds the i-th field written by toStorageString. A line with fewer items throws. The
		 * signature is copied back onto trip.signatureMoveString, so fetchPage can send it inline
		 * again.
		 */
		public IDSMessage fromStorageString(String stored) {
			ArrayList items = split(stored, "||");
			for (int i=0;i<items.size(); i++)
				log(true, "IDSMessage parsing item "+i+": "+items.get(i));
			time = parseLong(items.get(1));
			status =  parseInt(items.get(2));
			readReceipt = parseBoolean(items.get(3));
			trip = new Trip(parseString(items.get(4)));           
			trip.pieces = parseString(items.get(5));
			trip.piecesOrig = trip.pieces;
			trip.weight = parseString(items.get(6));
			trip.barcodes = parseString(items.get(7));
			
			trip.arrivedAtPickupTime = parseLong(items.get(8));
			trip.arrivedAtDeliveryTime = parseLong(items.get(9));
			trip.podName = parseString(items.get(10));
			trip.podFilename = parseString(items.get(11));			
			trip.status = trip.statusOrig = parseInt(items.get(12));
			sigWidth =  parseInt(items.get(13));
			sigHeight =  parseInt(items.get(14));
			sig = parseString(items.get(15));
			
			trip.signatureMoveString = sig;
			
			log(true, "IDSMessage created with details: "+toStorageString()+(sig != null ? " and signature "+sig+" of size"+sig.length() : ""));
			return this;
		}
		//catch null strings
		public String parseString(Object origs) {
			// Turns the text "null", in any case, back into null; any other text, including empty,
			// is kept.
			String orig = (String)origs;
			if (orig != null && orig.equalsIgnoreCase("null"))
				orig = null;
			return orig;
		}
		/**
		 * parseInt and parseLong below fall back to 0 for missing or malformed text.
		 */
		public int parseInt(Object origs) {
			String orig = (String)origs;
			int def = 0;
			try {
				def = Integer.parseInt(orig);
			} catch (Exception ignore) { }
			return def;
		}
		public long parseLong(Object origs) {
			String orig = (String)origs;
			long def = 0;
			try {
				def = Long.parseLong(orig);
			} catch (Exception ignore) { }
			return def;
		}
		
		/**
		 * True only for "true", ignoring case; anything else, including null, is false.
		 */
		public boolean parseBoolean(Object origs) {
			String orig = (String)origs;
			boolean def = false;
			try {
				if (orig != null && orig.equalsIgnoreCase("true")) return true;
			} catch (Exception ignore) { return def; }
			return false;
		}
	}
	
	/**
	 * Outgoing chat message queued in TEXT_MESSAGES; fetchPage sends its time, recipient and text
	 * as m_<i>_ headers.
	 */
	class IDSTextMessage {
		IDSTextMessage(long time, String toUserId, String message) {
			this.time = time;
			this.toUserId = toUserId;
			this.message = message;
		}
		String toUserId;
		long time;
		String message;
	}
}
