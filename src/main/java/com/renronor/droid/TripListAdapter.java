/*
 * Renders each Trip as a row of a list. A DISPATCHED trip shows its pickup company and address;
 * any other status shows the delivery side and an icon that distinguishes delivered-or-earlier
 * from verified. getView formats the piece counts, the weight and the due time. It then colours
 * the name by focus state, read state and modified state, in that order, so a later rule overrides
 * an earlier one. Rows are recycled through convertView, so every field that changes is set again
 * on each call.
 */
package com.renronor.droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TripListAdapter extends ArrayAdapter<Trip> {
    
	private Drawable leftPickupImage = null;
	private Drawable leftDeliveryImage = null;
	private Drawable leftVerifiedImage = null;
	
	private LayoutInflater inflater;
	 
	int defaultBG = Color.WHITE;
	
	/**
	 * The same list given to ArrayAdapter, so rows are read from the adapter's own backing list.
	 */
	private ArrayList<Trip> trips;
	
	public TripListAdapter(final Context context, final ArrayList<Trip> objects, final Drawable leftPickupImage,
			                                                                     final Drawable leftDeliveryImage,
			                                                                     final Drawable leftVerifiedImage) {
	    super(context, R.layout.trip_list_item, objects);
        inflater = LayoutInflater.from(context);
		this.trips = objects;
		
		this.leftPickupImage = leftPickupImage;
		this.leftDeliveryImage = leftDeliveryImage;
		this.leftVerifiedImage = leftVerifiedImage;
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
        
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.trip_list_item, null);
        }
        
		// A null entry returns the view unchanged, with whatever a recycled row last showed.
		final Trip trip = trips.get(position);
		
		if (trip != null) {

            boolean pickup = (trip.status == Trip.DISPATCHED);
            
            String nameText = "";
            String addressText = "";
            
            if (pickup) {
            	nameText = trip.puCompany;
            	// The comma is added only for a non-empty street: "12 Main" and "Town" give "12
            	// Main, Town", while a null or empty street gives "Town".
            	addressText = (trip.puStreet == null ? "" : trip.puStreet) + ((!((trip.puStreet == null) || trip.puStreet.equals(""))) ? ", " : "") + trip.puCity;
            } else {
            	nameText = trip.doCompany;
            	addressText = (trip.doStreet == null ? "" : trip.doStreet) + ((!((trip.doStreet == null) || trip.doStreet.equals(""))) ? ", " : "") + trip.doCity;
            }
            
            setText((TextView)view.findViewById(R.id.tripListItemName), nameText);
            
            setText((TextView)view.findViewById(R.id.tripListItemAddress), addressText);
            
            // The number field loses its text and gets an icon: DISPATCHED gives pickup, status
            // above DELIVERED (such as VERIFIED) gives verified, and anything else, including 0,
            // gives delivery.
            setText((TextView)view.findViewById(R.id.tripListItemNumber), "", (pickup ? leftPickupImage : (trip.status > Trip.DELIVERED ? leftVerifiedImage : leftDeliveryImage)));
            
            String numFor = "";
            if ((trip.pieces != null) && (!trip.pieces.equals("0"))) {
                numFor = trip.pieces + " ";
            }

            // For example, piecesOrig "2" and pieces "5" give "3 of 5 ". Text that is not a number
            // leaves the simpler piece count from above.
            try {
                int orig = Integer.parseInt(trip.piecesOrig);
                int scans = Integer.parseInt(trip.pieces);
                if (scans != orig) {
                    numFor = (scans - orig) + " of " + trip.pieces + " ";
                }
            } catch (Exception scnErr) {
            }
            
            setText((TextView)view.findViewById(R.id.tripListService), trip.serviceLevel, null);
            // The trip id is shown only when pieces is null or "0". For example, packageType "Box"
            // and id "T9" give "Box T9".
            setText((TextView)view.findViewById(R.id.tripListPackage), numFor + trip.packageType + ((trip.pieces != null) && (!trip.pieces.equals("0")) ? "" : " " + trip.tripId), null);
            // The weight is cut at the decimal point, not rounded, so "12.7" shows "12lbs"; a null
            // weight or "0" shows nothing.
            setText((TextView)view.findViewById(R.id.tripListWeight), (trip.weight != null) && (!trip.weight.equals("0")) ? (trip.weight.indexOf(".") != -1 ? trip.weight.substring(0, trip.weight.indexOf(".")) : trip.weight) + "lbs" : "", null);

            // "00:00" is the default due time and is shown as blank.
            setText((TextView)view.findViewById(R.id.tripListDue), ((trip.dueByTime != null) && (!trip.dueByTime.equals("00:00")) ? trip.dueByTime : ""), null);
            
            TextView item = (TextView) view.findViewById(R.id.tripListItemName);
            int fontColor;
            if (item.isSelected() || item.isFocused() || item.isPressed()) {
                fontColor = Color.BLACK;
            } else {
                fontColor = Color.WHITE;
            }
            
            //unread trips are coloured by pickup or delivery
            if (!trip.read) {
                if (pickup) {
                    fontColor = Color.parseColor("#97CBFF");
                } else { //delivery
                    fontColor = Color.parseColor("#FFAEAE");
                }
            }
            
            // A modified trip overrides every other colour; otherwise the shadow is cleared
            // because a recycled row may still carry the glow.
            if (trip.tripModified) {
            	
            	fontColor = Color.GREEN;
            	item.setShadowLayer(16.0f, 2, 2, Color.GREEN);
            } else {
            	item.setShadowLayer(0, 0, 0, 0);
            }
            
            item.setTextColor(fontColor);
		}

    	return view;
	}
	
	private void setText(final TextView toChange, final String textToSet) {
	    setText(toChange, textToSet, null);
	}
	
	/**
	 * Null text becomes empty. A null drawable leaves the existing background, which on a recycled
	 * row may be the previous trip's icon.
	 */
	private void setText(final TextView toChange, final String textToSet, final Drawable dToSet) {
	    if (toChange != null) {
	        toChange.setText((textToSet != null) ? textToSet : "");
	        
	        if (dToSet != null) {
	            toChange.setBackgroundDrawable(dToSet);
	        }
	    }
	}

}
