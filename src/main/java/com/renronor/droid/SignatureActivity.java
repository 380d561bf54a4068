/*
 * Shows one delivery trip's pickup and delivery details in portrait with a signature pad, and
 * moves the trip through its pickup and delivery steps. onCreate reads the Trip passed as the
 * "trip" extra, fills the text fields and restores any saved signature and photo thumbnail;
 * tapping either address opens dial() to map or call that side. handleContinueAction and
 * handleBackAction both look the trip up again through BBTools42 by tripId, copy this screen's
 * arrival data and edited fields onto the result, and then continue with that object as t. onPause
 * runs handleBackAction with a null view, so edits are written back whenever the screen is left. A
 * Handler loop calls mView.fade() every FADE_DELAY ms while fading is on.
 */
package com.renronor.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

/**
 * Expects a Trip under the "trip" extra; without one, onCreate finishes before any layout is set.
 */
public class SignatureActivity extends Activity {
	private static final boolean TEST_PICTURE = false;
		
	PaintView mView;

	/**
	 * Replaces the stored intent so later getIntent() calls return this one, then shows the two
	 * scanner extras in a long toast; an absent extra is printed as "null" by string
	 * concatenation.
	 */
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		String scanType = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
		String scanBarcode = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
		Toast.makeText(this, "SIG Scan type " + scanType + ", value: " + scanBarcode, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Set once in onCreate from BBTools42.getInstance() and used for trip lookup, completion,
	 * logging and the photo path.
	 */
	BBTools42 tools = null;
	/**
	 * The trip shown; the continue and back handlers replace it with the trip returned by
	 * tools.getTrip for the same id.
	 */
	Trip t = null;
	
    static final int BACKGROUND_COLOR = 0xff000000;
    
    /**
     * Milliseconds between fade steps, passed to sendMessageDelayed, so fading runs about ten
     * times a second.
     */
    private static final int FADE_DELAY = 100;

    // Message for the handler
    private static final int MSG_FADE = 1;

    // Menu items for clearing the screen and taking a picture
    private static final int CLEAR_ID = Menu.FIRST;
    private static final int PIC_ID = Menu.FIRST + 1;

    static final int[] COLORS = { Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };
    /**
     * mColorIndex and mFading survive recreation through the "color" and "fading" keys of the
     * saved state bundle; onResume restarts the fade loop when mFading is true.
     */
    int mColorIndex;
    boolean mFading;
    
    /**
     * Requests portrait again on each configuration change delivered here, matching the
     * orientation set in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public void setContentView(View view) {
    	super.setContentView(view);
    }
        
    /**
     * Loaded in onCreate and set as backgrounds of the pickup and delivery number fields.
     */
    Drawable leftPickupImage = null;
    Drawable leftDeliveryImage = null;
    
    /** Offer to map the address or dial the contact of the pickup or delivery **/
	public void dial(final boolean pickup){
		// The flag picks the side: true for pickup, false for delivery; with no trip loaded no
		// dialog is shown.
		if(t != null){
	     // One listener serves all three buttons and branches on the button code in which.
	     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	     		String addy = null;
	         	switch (which){
	         	case DialogInterface.BUTTON_POSITIVE:

	         		try{
		         		// map address
	         			if(t != null)
	         				addy = pickup ? t.puStreet + "," + t.puCity + "," + t.puProvince : t.doStreet + "," + t.doCity + "," + t.doProvince;
		         		// The address is street, city and province joined by commas, e.g. "12 Main
		         		// St,Ottawa,ON", which is URL-encoded into a geo query at 0,0 so the map
		         		// app searches by text.
		         		if(addy != null && !addy.equals("") && !addy.equals(" ")){
		        			System.err.println("mapping " + (pickup ? "pickup" : "delivery") + " addy: " + addy);
		        			final Intent callIntent = new Intent(Intent.ACTION_VIEW);
		        		    callIntent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(addy)));
		        		    startActivity(callIntent);
		     	         }
		         		else
		         			return;   // nothing to map, leave the dialog open
		            	}
		        		catch (ActivityNotFoundException e) 
	        			{ 
	        			}
		        		// Reached after a map launch, or when no app handles the intent, since
		        		// that exception is ignored.
		        		break;

	         	// Cancel only falls through to the dismiss below.
	         	case DialogInterface.BUTTON_NEGATIVE:
	                break;

	         	case DialogInterface.BUTTON_NEUTRAL:
	         		try{
			         	String number = null;
		         		if(t != null)               // make sure not null value
		         			number = pickup ? t.puPhone : t.doPhone;
		         		if(number != null && !number.equals("") && !number.equals(" ")){
			                System.err.println("dialing " + (pickup ? "pickup" : "delivery") + " number: " + number);
	        		        // ACTION_CALL starts the call directly instead of showing the dialer
	        		        // with the number filled in.
	        		        final Intent callIntent = new Intent(Intent.ACTION_CALL);
	        		        callIntent.setData(Uri.parse("tel:"+ number));
	        		        startActivity(callIntent);
	         	         }
		         		else
		         			return;   // nothing to dial, leave the dialog open
	         		}
	        		catch (ActivityNotFoundException e) 
        			{ 
        			}
	        		break;
	         	}
	            // Runs after each break, so after Map, Cancel or Dial when something was launched
	            // or attempted.
	            dialog.dismiss();
	         }
	     };

	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     // The message names the chosen side's company, e.g. "Action for Acme".
	     String comp = t != null ? "for " + (pickup ? t.puCompany : t.doCompany) : "";
	     builder.setMessage("Action " + comp).setTitle("View " + (pickup ? "Pickup" : "Delivery")).setPositiveButton("Map", dialogClickListener)
	         .setNegativeButton("Cancel", dialogClickListener)
	         .setNeutralButton("Dial", dialogClickListener).show();
		}
	}


	   /**
	    * Hands the bitmap to mView through setBitmap; mView must have non-zero width and height,
	    * since the integer divisions below throw ArithmeticException on zero.
	    */
	   private void setPic(Bitmap bm) {
		    int targetW = mView.getWidth();
		    int targetH = mView.getHeight();

		    /* Get the size of the image */
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    bmOptions.inJustDecodeBounds = true;
		    
		    int photoW = bm.getWidth();
		    int photoH = bm.getHeight();
		    
		    /* Figure out which way needs to be reduced less */
		    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

		    /* Set bitmap options to scale the image decode target */
		    bmOptions.inJustDecodeBounds = false;
		    bmOptions.inSampleSize = scaleFactor;
		    bmOptions.inPurgeable = true;

		    /* Hand the Bitmap to the paint view */
		    mView.setBitmap(bm);
	   }
	   
    /**
     * Each MSG_FADE fades mView once and queues the next, so once started the loop repeats every
     * FADE_DELAY ms until stopFading removes the pending message.
     */
    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FADE: {
                mView.fade();
                scheduleFade();
                break;
            }
            default:
                super.handleMessage(msg);
            }
        }
    };

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

 	    tools = BBTools42.getInstance();
 	    
 	    Intent intent = getIntent();     
	    t = (Trip)intent.getSerializableExtra("trip");      
	    
	    // Without a trip there is nothing to show, so the screen closes before the layout is
	    // inflated.
	    if(t == null){
	    	finish();
	    	return;
	    }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
    	setContentView(R.layout.signature_screen);
		
    	leftPickupImage = getResources().getDrawable(R.drawable.left_pickup);
    	leftDeliveryImage = getResources().getDrawable(R.drawable.left_delivery);
            
        // The signature pad from the layout; every handler and the menu use it through this field.
        mView = (PaintView)findViewById(R.id.mView);
        mView.requestFocus();
        
        // A restored instance takes its fade flag and color index from the bundle written in
        // onSaveInstanceState; a fresh start begins with fading off and the first color.
        if (savedInstanceState != null) {
            mFading = savedInstanceState.getBoolean("fading", true);
            mColorIndex = savedInstanceState.getInt("color", 0);
        } else { 
            mFading = false;
            mColorIndex = 0;
        }
    
     		setTitle("Viewing Trip: " + t.tripId + " for " + t.accountId);
     		// Blue title while the trip is still DISPATCHED, red for any other status.
     		setTitleColor(t.status == Trip.DISPATCHED ? Color.BLUE : Color.RED);
     		
    		if(t != null){ 

     			// pickup is true only while the status is DISPATCHED; the wait-time lines are
     			// added to the delivery text only after that.
     			boolean pickup = t.status == Trip.DISPATCHED;
     			// The suite is prefixed with a space only when present, e.g. suite "4B" gives "4B
     			// 12 Main St, Ottawa, ...".
     			String puString = (t.puSuite != null && !t.puSuite.equals("") ? t.puSuite + " " : "" ) + t.puStreet + ", " + t.puCity + ", " + 
     								t.puProvince + ", " + t.puCountry + ", " + t.puPostal + "\nNotes: " + t.puNotes + "\nContact: " + t.puName + ", " + t.puPhone;
     			String doString = (t.doSuite != null && !t.doSuite.equals("") ? t.doSuite + " " : "" ) +  t.doStreet + ", " + t.doCity + ", " + 
     								t.doProvince + ", " + t.doCountry + ", " + t.doPostal + "\nNotes: " + t.doNotes + "\nContact: " + t.doName + ", " + t.doPhone;
     		
     			if(t.requiresWaitTimes && !pickup){
     				// durations are in whole minutes, rounded up
     				doString += "\n\n" + "Pickup Arrival: " + (t.arrivedAtPickupTime != 0 ? t.arrivedAtPickupTimeFormatted : "-");
     				// For example, 90,000 ms between arrival and pickup gives (90000 + 59999) /
     				// 60000 = 2 min(s), and 120,000 ms gives 2.
     				doString += "\n" + "Pickup Duration: " + (t.pickedUpTime != 0 ? (t.pickedUpTime - t.arrivedAtPickupTime + 59999L)/60000L : "-") + " min(s)";
     				
     				// Delivery arrival shows only after pickup and when the arrival time differs
     				// from the delivered time; its duration counts from arrival up to now, rounded
     				// up to whole minutes.
     				doString += "\n\n" + "Delivery Arrival: " + (t.status >= Trip.PICKED_UP && t.arrivedAtDeliveryTime != 0 && t.arrivedAtDeliveryTime != t.deliveredTime ? t.arrivedAtDeliveryTimeFormatted : "-");
     				doString += "\n" + "Delivery Duration: " + (t.status >= Trip.PICKED_UP && t.arrivedAtDeliveryTime != 0 && t.arrivedAtDeliveryTime != t.deliveredTime ? (System.currentTimeMillis() - t.arrivedAtDeliveryTime + 59999L)/60000L : "-") + " min(s)";
     			}
     			
     			// Pickup block; tapping its address opens dial(true), and the delivery block below
     			// mirrors it with dial(false).
     			setText((TextView)findViewById(R.id.tripDetailItemName), t.puCompany);
     			setText((TextView)findViewById(R.id.tripDetailItemAddress), puString);
     			setText((TextView)findViewById(R.id.tripDetailItemNumber), "", leftPickupImage);
     			findViewById(R.id.tripDetailItemAddress).setOnClickListener(new View.OnClickListener() {
     				@Override
     				public void onClick(View v) {
     					dial(true);
     				}
     			});
     			setText((TextView)findViewById(R.id.tripDetailService), t.serviceLevel, null);
     			// Pieces prefix the package type unless null or "0", e.g. "3" and "Box" give "3
     			// Box", while "0" gives just "Box".
     			setText((TextView)findViewById(R.id.tripDetailPackage), (t.pieces != null && !t.pieces.equals("0")  ? t.pieces + " " : "" ) + t.packageType, null);
     			// The decimal part of the weight is cut off, e.g. "12.75" shows "12lbs".
     			setText((TextView)findViewById(R.id.tripDetailWeight), (t.weight != null && t.weight.indexOf(".") != -1 ? t.weight.substring(0, t.weight.indexOf(".")) : t.weight) + "lbs", null);     			
     			setText((TextView)findViewById(R.id.tripDetailDue), "Ready: " + t.readyTime, null);
     			
      			setText((TextView)findViewById(R.id.tripDetailOtherItemName), t.doCompany);
     			setText((TextView)findViewById(R.id.tripDetailOtherItemAddress), doString);                 
     			setText((TextView)findViewById(R.id.tripDetailOtherItemNumber), "", leftDeliveryImage);
     			findViewById(R.id.tripDetailOtherItemAddress).setOnClickListener(new View.OnClickListener() {
     				@Override
     				public void onClick(View v) {
     					dial(false);
     				}
     			});
     			// shorten customerId if greater than 10 characters
     			setText((TextView)findViewById(R.id.tripDetailOtherService), (t.accountId == null || t.accountId.length()<=10 ? t.accountId :
     																			(t.accountId.substring(0,3) + "..." + t.accountId.substring(t.accountId.length()-4))), null);
     			setText((TextView)findViewById(R.id.tripDetailOtherPackage), t.accountName, null);
     			setText((TextView)findViewById(R.id.tripDetailOtherWeight), t.clientRef, null);
     			setText((TextView)findViewById(R.id.tripDetailOtherDue), "Due: " + t.dueByTime, null);
     			
     			// e.g. a dispatched trip needing wait times whose pickup arrival is not yet
     			// recorded reads "Arv PU", and " PU" once it is.
     			setText((TextView)findViewById(R.id.action_button), t.status == Trip.DISPATCHED ? (t.requiresWaitTimes && !t.arrivedAtPickup ? "Arv " : " ") + "PU" : (t.requiresWaitTimes && !t.arrivedAtDelivery ? "Arv " : " ") + "DEL", null);
     			
     			// Any status beyond PICKED_UP disables the action button, so handleContinueAction
     			// can't be triggered from it.
     			if(t.status > Trip.PICKED_UP){
     				findViewById(R.id.action_button).setEnabled(false);
     			}
     			

     			// Editable fields take a value only when it is real text: null, empty, a single
     			// space or the word "null" count as absent, and pieces and weight then default to
     			// "1".
     			setText((TextView)findViewById(R.id.palletsField), (t.pallets != null && !t.pallets.equals("") && !t.pallets.equals(" ") && !t.pallets.equals("null") ? "Pallets: " + t.pallets : ""), null);
     			setText((TextView)findViewById(R.id.podField), (t.podName != null && !t.podName.equals("") && !t.podName.equals(" ") && !t.podName.equals("null") ? t.podName : ""), null);
     			setText((TextView)findViewById(R.id.refField), (t.barcodes != null && !t.barcodes.equals("") && !t.barcodes.equals(" ") && !t.barcodes.equals("null") ? t.barcodes : ""), null);
     			setText((TextView)findViewById(R.id.pcsField), (t.pieces != null && !t.pieces.equals("") && !t.pieces.equals(" ") && !t.pieces.equals("null") ? t.pieces : "1"), null);
     			setText((TextView)findViewById(R.id.wgtField), (t.weight != null && !t.weight.equals("") && !t.weight.equals(" ") && !t.weight.equals("null") ? t.weight : "1"), null);
     			
    			// Reference, pieces and weight are shown only when BBTools42.modifyPiecesAndWeight
    			// is set; hidden fields are still read back by both handlers.
    			findViewById(R.id.refField).setVisibility(BBTools42.modifyPiecesAndWeight ? View.VISIBLE : View.GONE);
    			findViewById(R.id.pcsField).setVisibility(BBTools42.modifyPiecesAndWeight ? View.VISIBLE : View.GONE);
    			findViewById(R.id.wgtField).setVisibility(BBTools42.modifyPiecesAndWeight ? View.VISIBLE : View.GONE);
     			
     			
     			/** Reset Signature if there was one ..  */
     			if(t.signatureMoveString != null && !t.signatureMoveString.equals("") && !t.signatureMoveString.equals(" ") && !t.signatureMoveString.equals("null")){
     				// Restores a signature already stored on the trip so it shows on the pad
     				// again.
     				mView.setSignatureString(t.signatureMoveString);
     			}
     			
    		}
        // Moves focus from mView, which took it above, to the back button.
        findViewById(R.id.back_button).requestFocus();
        
	    // podFilename only decides whether to try; the image itself is read from
	    // tools.getCurrentBitmapPath().
	    if(t.podFilename != null && !t.podFilename.equals("") && !t.podFilename.equals(" ")){    // Reset bit map thumbnail if applicable
	    	File f = new File(tools.getCurrentBitmapPath());  
	    	if(f.exists()){   // check for file
	    		// onCreate already runs on the UI thread, so runOnUiThread executes this at once.
	    		runOnUiThread(new Runnable(){
	    			@Override
	    			public void run(){
	    				try{
	    					BitmapFactory.Options opt = new BitmapFactory.Options();
	    					// A sample size of 4 decodes a quarter of each dimension, one
	    					// sixteenth of the pixels; decode errors are ignored and leave the
	    					// view as it was.
	    					opt.inSampleSize = 4;
	    					Bitmap picBitmap = BitmapFactory.decodeFile(tools.getCurrentBitmapPath(), opt);
	    					ImageView picView = (ImageView)findViewById(R.id.picView);
	    					picView.setImageBitmap(picBitmap);
	    				}
	    				catch(Exception e){
	    				}
	    		}});
	    	}
	    }

    }
    
    /**
     * Copies onto latest the values this screen may change: arrival flags and times, photo
     * filename, pieces, weight and reference. The formatted arrival times, status, POD name and
     * signature are not copied; both callers set those on latest after switching t to it.
     */
    public void syncLatestTripDetails(Trip latest, Trip t){
    	
    	latest.arrivedAtPickup = t.arrivedAtPickup;					// set flag if arrived at  pickup
    	latest.arrivedAtPickupTime = t.arrivedAtPickupTime;					// time trip arrived at pickup
    	latest.arrivedAtDelivery = t.arrivedAtDelivery;					// set flag if arrived at delivery
    	latest.arrivedAtDeliveryTime = t.arrivedAtDeliveryTime;					// time trip arrived at delivery
    	latest.podFilename = t.podFilename;

    	latest.pieces = t.pieces;
    	latest.weight = t.weight;
    	latest.barcodes = t.barcodes;  // reference
    
    }
    
    /**
     * Advances the trip one step per tap. When wait times are required the first tap records
     * arrival and the next completes the stage; otherwise each tap completes the stage at once,
     * passing the signature size, or 0 by 0 without a signature, and closing the screen.
     */
    public void handleContinueAction(View view){  // Continue Delivery button AKA Action
    	   // get latest trip info and update
    		Trip latest = tools.getTrip(t.tripId);
    		// When the lookup returns null, t becomes null and the screen closes without storing
    		// the edits.
    		if(latest != null)
    			syncLatestTripDetails(latest, t);
    		t = latest;
    	
        	if(t == null){
        		tools.log(false, "Null Trip, can't continue.");
         		finish();    // so exit......
         		return;
        	}
        	
        	/** Mark Delivered when validated and marked **/
        	t.podName = ((EditText)findViewById(R.id.podField)).getText().toString();  // pod name
        	if(t.podName.equals(""))
        		t.podName = null;
        	
    		// No signature on the pad clears any earlier one from the trip.
    		t.signatureMoveString = mView.hasSig() ? mView.getSig() : null;   // get signature properties from view and set in trip
        	
        	// An empty reference is stored as null.
        	t.barcodes = ((EditText)findViewById(R.id.refField)).getText().toString().length() > 0 ? ((EditText)findViewById(R.id.refField)).getText().toString() : null;;  // reference
        	try{String pStr = ((EditText)findViewById(R.id.pcsField)).getText().toString();
        		// Pieces are kept only if the text parses as an int, e.g. "3" is kept while "3.5"
        		// or "" leave the old value; the text is stored, not the parsed number.
        		Integer.parseInt(pStr);
        		t.pieces = pStr;
        	}
        	catch(Exception e){
        	}
        	try{String wStr = ((EditText)findViewById(R.id.wgtField)).getText().toString();
        		// The same check for weight: "12.5" is kept as typed, "abc" leaves the old value.
        		Float.parseFloat(wStr);    // try to parse to see if actually a number ....
        		t.weight = wStr;
        	}
        	catch(Exception e){
        	}
        	
       		
			// A status below PICKED_UP means the trip is still at the pickup stage.
			if(t.status < Trip.PICKED_UP){  //	not listed as delivered yet 
				if(t.requiresWaitTimes && !t.arrivedAtPickup){
					t.arrivedAtPickup = true;
					t.arrivedAtPickupTime = System.currentTimeMillis();
					t.arrivedAtPickupTimeFormatted = Trip.timeFormat.format(new Date(t.arrivedAtPickupTime));
					tools.log(true, "Trip " + t.tripId + " pickup arrive time set to " + t.arrivedAtPickupTime);
				}
				else{
					t.status = Trip.PICKED_UP;
					// Completion uses the recorded pickup arrival time, which stays 0 when no
					// arrival was recorded.
					tools.completePickup(t, t.arrivedAtPickupTime, t.podName, t.signatureMoveString, t.signatureMoveString != null ? mView.getSigWidth() : 0, t.signatureMoveString != null ? mView.getSigHeight() : 0);
					finish();
				}
			}  // end if not delivered
			else{ 
				if(t.requiresWaitTimes && !t.arrivedAtDelivery){
					t.arrivedAtDelivery = true;
					t.arrivedAtDeliveryTime = System.currentTimeMillis();
					t.arrivedAtDeliveryTimeFormatted = Trip.timeFormat.format(new Date(t.arrivedAtDeliveryTime));
					tools.log(true, "Trip " + t.tripId + " delivery arrive time set to " + t.arrivedAtDeliveryTime);
					findViewById(R.id.tripDetailOtherItemAddress).invalidate();
				}
				else{
					// Completing delivery sets VERIFIED directly and passes true as the last
					// argument to completeDelivery.
					t.status = Trip.VERIFIED;
					tools.log(true, "Trip " + t.tripId + " delivery POD set to " + t.podName);
					tools.completeDelivery(t, t.arrivedAtDeliveryTime, t.podName, t.signatureMoveString, t.signatureMoveString != null ? mView.getSigWidth() : 0, t.signatureMoveString != null ? mView.getSigHeight() : 0, true);
					finish();
				}
			}

			// Relabels the button for the next tap, e.g. "Arv PU" becomes " PU" right after the
			// pickup arrival is recorded.
			setText((TextView)findViewById(R.id.action_button), t.status == Trip.DISPATCHED ? (t.requiresWaitTimes && !t.arrivedAtPickup ? "Arv " : " ") + "PU" : (t.requiresWaitTimes && !t.arrivedAtDelivery ? "Arv " : " ") + "DEL", null);
			tools.log(false, "Viewing Trip Continue ...: " + t.tripId + ", arrive times: " + t.requiresWaitTimes +
     				", arrived pickup: " + t.arrivedAtPickup + ", arrived delivery: " + t.arrivedAtDelivery);

    	

    }
    
    public void handlePicAction(View view){  // picture button
    }
    
    /**
     * Writes the screen's edits onto the trip returned by the lookup. Parsed numbers are stored in
     * normalized form, e.g. weight "12" becomes "12.0" and pieces "007" becomes "7". The signature
     * is overwritten only when mView has one, so an empty pad keeps the earlier signature.
     */
    public void handleBackAction(View view){  // Return with Trip 
	   // get latest trip info and update
		Trip latest = t == null ? null : tools.getTrip(t.tripId);
		// If either t or the lookup is null, the error is logged and the screen stays open, even
		// when the back button was pressed.
		if(latest == null || t == null){
     		tools.logError("TripDetails.handleBack operation on NULL (or missing in main) trip: " + (t == null ? null : t.tripId), null);     		
     		return;
		}
		syncLatestTripDetails(latest, t);
		t = latest;
    	t.podName = ((EditText)findViewById(R.id.podField)).getText().toString();
    	if(t.podName.equals(""))
    		t.podName = null;
    	t.barcodes = ((EditText)findViewById(R.id.refField)).getText().toString().length() > 0 ? ((EditText)findViewById(R.id.refField)).getText().toString() : null;;  // reference
    	try{t.pieces = "" + Integer.parseInt(((EditText)findViewById(R.id.pcsField)).getText().toString());
    	}
    	catch(Exception e){
    	}
		try{t.weight = "" + Float.parseFloat(((EditText)findViewById(R.id.wgtField)).getText().toString());
    	}
    	catch(Exception e){
    	}
    	if(mView.hasSig()){
    		t.signatureMoveString = mView.getSig();
    	}

    	// From onPause there is no view: the edits are kept and the screen stays open.
     	if(view != null) finish();
    	
    }
    
    /**
     * Same as the three-argument form with no background.
     */
    private void setText(TextView field, String text){
    	setText(field, text, null);
    }
    
    /**
     * Null text shows as empty; a null field is skipped, so an id missing from the layout does not
     * throw.
     */
    private void setText(TextView field, String text, Drawable bg){
    	if(field != null){
    		field.setText(text == null ? "" : text);
    		if(bg != null)
    			field.setBackgroundDrawable(bg);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds only the Pic item to the menu.
        menu.add(0, PIC_ID, 0, "Pic");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Clears the signature pad.
        case CLEAR_ID:
            mView.clear();
            return true;
        case PIC_ID:
            tools.takePic();
            // The main screen opens the trip again with its photo when the camera returns.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts fading when it was on before the activity was recreated.
        if (mFading) {
            startFading();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back.
        outState.putBoolean("fading", mFading);
        outState.putInt("color", mColorIndex);
    }
    
    @Override
    protected void onPause() {
    	// Leaving the screen for any reason writes the field edits back the same way the back
    	// button does, without closing the screen. This also runs after handleContinueAction
    	// calls finish(), so the stored trip is fetched and synced a second time.
    	handleBackAction(null);  // mimic back button
        super.onPause();
    }
    
    void startFading() {
        // Removing any pending message first keeps at most one fade message queued.
        mHandler.removeMessages(MSG_FADE);
        scheduleFade();
    }
    
    void stopFading() {
        // Removing the pending message ends the loop, since each step queues the next one.
        mHandler.removeMessages(MSG_FADE);
    }
    
    void scheduleFade() {
        // obtainMessage reuses a pooled Message; handleMessage calls this again after each fade.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FADE), FADE_DELAY);
    }
}
