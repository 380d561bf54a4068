/*
 * Holds one delivery job: its pickup and delivery addresses, piece counts, status code, arrival
 * and delivery times, proof-of-delivery data and charges. Two trips are the same when their ids
 * match, except that two trips with blank ids are compared by delivery company. createFilters must
 * be called after the fields change to rebuild the upper-case strings used for text and barcode
 * matching. The fields are public and written directly by other code.
 */
package com.renronor.droid;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Trip implements Serializable {
    
    
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * TripListAdapter shows DISPATCHED trips as pickups and any status above DELIVERED as
     * verified.
     */
    public final static int DISPATCHED = 3;
    public final static int PICKED_UP = 4;
    public final static int DELIVERED = 5;
   
    public final static int VERIFIED = 6;
    
	public Trip(final String tripId, final String coPU, final String coDO) {
		// Both shorter constructors give status DISPATCHED, and the one-argument form uses empty
		// company names.
		this(tripId, coPU, coDO, DISPATCHED);
	}

	public Trip(final String tripId) {
		this(tripId, "", "", DISPATCHED);
	}
	
	public Trip(final String tripId, final String coPU, final String coDO, final int status) {
		this.tripId = tripId;
		this.puCompany = coPU;
		this.doCompany = coDO;
		this.status = status;
	}
	
	/**
	 * tripId must not be null, since it is dereferenced for both trips. A blank id compared with a
	 * non-blank one falls through to the id comparison and is never equal.
	 */
	public boolean equals(final Object other) {
		boolean equal = false;
		if (other instanceof Trip) {
			Trip otherTrip = (Trip) other;
			
			//trips without an id are compared by delivery company
			if ((tripId.equals("")) && (otherTrip.tripId.equals(""))) {
			    equal = (doCompany.equals(otherTrip.doCompany));
			} else {
				equal = (tripId.equals(otherTrip.tripId));
			}
		}
		return equal;
	}
	
	public int hashCode() {
		// This agrees with equals: trips with equal ids hash alike, and all blank-id trips share
		// the hash of the empty string.
		return tripId.hashCode();
	}

    public String tripId;
    
    public String serviceLevel = "";

    public String packageType = "";
    public String readyTime = "00:00";
    
    /**
     * Held as text; TripListAdapter parses pieces and piecesOrig as integers and shows the
     * difference when they differ.
     */
    public String pieces = "0";
    public String piecesOrig = "0";
    public String weight = "0";
    
    public String accountId;

    public String puCompany;
    public String puSuite = "";
    public String puStreet = "";
    public String puCity = "";
    public String puProvince = "";
    public String puCountry = "";
    public String puPostal = "";
    public String puName = "";
    public String puPhone = "";
    public String puNotes = "";
    
    public String doCompany;
    public String doSuite = "";
    public String doStreet = "";
    public String doCity = "";
    public String doProvince = "";  
    public String doCountry = "";
    public String doPostal = "";
    public String doName = "";
    public String doPhone = "";
    public String doNotes = "";
    
    public String podName = "";
    
    public int status = 0;
    public int statusOrig = 0;
    public boolean requiresWaitTimes = false;
    
    public boolean arrivedAtPickup = false;
    public long arrivedAtPickupTime = 0;
    public boolean arrivedAtDelivery = false;
    public long arrivedAtDeliveryTime = 0; 
    public long pickedUpTime = 0; 
    public long deliveredTime = 0;

    public String arrivedAtPickupTimeFormatted = "-";
    public String arrivedAtDeliveryTimeFormatted = "-";
    
    public String dueByTime = "00:00";

    /**
     * Null fields are concatenated by createFilters as the text "null", which becomes "NULL" after
     * upper-casing.
     */
    public String barcodes = null;
    public String podFilename = null;
    public String signatureMoveString = null;
    
    public String pallets = null;
    
    public String clientRef = "";
    public String matchString = "";
    public String accountName = null;
    
    public boolean received = false;
    
    public boolean read = false;

    public String lastModified = "";

    public HashMap chargeData = new HashMap();

    public String sortOrder = "";
    
    public String delBarcode = "";

    public String barcodeMatchString = "";
    
    /**
     * Package-private; TripListAdapter colours a modified trip green with a glow.
     */
    boolean tripModified = false;
    
    /**
     * builds the upper case strings used for searching and barcode matching
     */
    public void createFilters() {
    	
    	// Joins the fields with "||", so tripId "t1" with null barcodes starts the string as
    	// "t1||null||...", upper-cased below to "T1||NULL||...".
    	matchString = tripId + "||" + barcodes + "||" + podName + "||" + accountId + "||" + puCompany + "||" + doCompany + "||" +
                      puName + "||" + doName + "||" + puStreet + "||" + doStreet + "||" + puPhone + "||" + doPhone + "||" +
                      puNotes + "||" + doNotes + "||" + serviceLevel + "||" + packageType + "||" + clientRef + "||" + delBarcode;

        matchString = matchString.toUpperCase();
        
        // Holds a narrower set of fields: id, barcodes, delivery company and name, client
        // reference and delivery barcode.
        barcodeMatchString = tripId + "||" + barcodes + "||" + doCompany + "||" + doName  + "||" + clientRef + "||" + delBarcode;
        barcodeMatchString = barcodeMatchString.toUpperCase();
    }
    
}
