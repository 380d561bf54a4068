/*
 * Passes callbacks from the tools code on to the activity held in the static field main. Every
 * forwarding method checks that main is not null and catches any exception, which it logs to
 * System.err or through err(), so no failure in the window reaches the caller. Each trip-list and
 * search update, as well as showCorrectListScreen, comes down to asking the window to filter its
 * trips again. The claim getters return an empty string when there is no window or the window
 * throws. Some callbacks are empty. The constructor sets main when given a non-null window, and
 * ToolsService.onUnbind clears it.
 */
package com.renronor.droid;

import java.util.ArrayList;

/**
 * the plays the part of the View in the MVC model (with maybe some controller stuff
 * snuck in the back door), and has all the callbacks from the tools.  e.g. when we get 
 * a new trip list from the server.
 */
public class ToolsWindowProxy {

    /**
     * Used only by err() for logging; when it is null, err() only prints the stack trace.
     */
    public static BBTools tools = null;

    //the real window we are feeding off
    public static HelloWorldActivity main = null;
    
    public ToolsWindowProxy(final HelloWorldActivity window) {
        super();
        // A null window leaves the previously stored window in place rather than clearing it.
        if (window != null) {
            ToolsWindowProxy.main = window;
        }
    }
    
    /**
     * reloads the list on the window
     */
    public void showCorrectListScreen() {
        // Reloading the list is done by filtering the trips again on the window.
        filterTrips();
    }
    
    public void beep() { 
        
        try {
        	if (main != null) {
        		main.beep();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.beep error: " + e.getMessage());
        }
        
    }
    
    /**
     * so the window can synch the collections again (in case users make updates to the trips in their queries)
     */
    public void tripList_tripUpdated(final Trip trip) {
        
        // A null trip is ignored and causes no refresh.
        if (trip != null) {
            System.err.println("Proxy.tripList_tripUpdated, updated Trip: " + trip.tripId);
            filterTrips();
        }
    }
    
    public void error(final String msg) {
        
        try {
        	if (main != null) {
        		main.error(msg);
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.error error: " + e.getMessage());
        }
    }
    
    public void setConnected() {
        
        try {
        	if (main != null) {
        		main.setConnected();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.error setConnected: " + e.getMessage());
        }
    }
    
    /**
     * Neither the new list nor doAlert is read; the window filters again from its own data.
     */
    public void tripList_setTrips(final ArrayList newTrips, final boolean doAlert) {
        //brute force for now
        filterTrips();
    } 
    
    public void tripSearch_setTrips(final ArrayList newTrips, final boolean doAlert) {
        filterTrips();
    } 

    
    public void tripSearch_tripUpdated(final Trip trip) {
    }
    
    private void filterTrips() {
        
        try {
        	if (main != null) {
        		// A null argument is passed to the window's filterTrips.
        		main.filterTrips(null);
        	}
        } catch (final Exception e) { 
            err("Proxy.filterTrips error: " + e.getMessage(), e);
        }
        
    }
    
    public void takePic() {
        
        try {
        	if (main != null) {
        		main.takePic();
        	}
        } catch (final Exception e) { 
            err("Proxy.takePic error: " + e.getMessage(), e);
        }
        
    }
    
    /**
     * err must not be null, since its stack trace is printed before anything else.
     */
    public void err(final String msg, final Exception err) {
        err.printStackTrace();
        if (tools != null) {
            tools.logError(msg, err);
        }
    }
    
    public void showChatScreen() { 
    }
    
    public void chatScreen_setUsers() {
    }
    
    public void chatScreen_addMessage(final boolean alertSound, final String fromUser, final String message) {
        // Chat messages appear as errors on the window. For example, user A sending "hi" shows "A>
        // hi", and an empty user shows only "hi". fromUser must not be null.
        error((fromUser.equals("") ? "" : fromUser + "> ") + message);
    }
    
    public void tripSearch_loginComplete(final boolean loggedIn, final String message) {
        
        try {
        	if (main != null) {
        		main.loginComplete(loggedIn, message);
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.tripSearch_loginComplete error: " + e.getMessage());
        }
    }

    public void tripCreation_clearAll() {
    }
    
    public String tripCreation_getTripsCreated() {
        
        // No created trips are tracked here, so this is always empty.
        return "";
    }
    
    public void claimScreen_claimResponse(final String msg, final String data) {
        
        try {
        	if (main != null) {
        		main.claimResponse(msg, data);
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.claimResponse error: " + e.getMessage());
        }
    }    
    
    public String claimScreen_getClaimAction() {
        
        try {
        	if (main != null) {
        		return main.getClaimAction();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimAction error: " + e.getMessage());
        }    	
        // An empty string is returned both when there is no window and when the window throws.
        return "";
    }
    
    public String claimScreen_getClaimLocation() {
        
        try {
        	if (main != null) {
        		return main.getClaimLocation();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimLocation error: " + e.getMessage());
        }    	
        return "";
    }

    public String claimScreen_getClaimTrips() {
        
        try {
        	if (main != null) {
        		return main.getClaimTrips();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimTrips error: " + e.getMessage());
        }    	
        return "";
    }
    
    public String claimScreen_getClaimSigName() {
        
        try {
        	if (main != null) {
        		return main.getClaimSigName();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimSigName error: " + e.getMessage());
        }    	
        return "";
    }

    public String claimScreen_getClaimSigFileName() {
        
        try {
        	if (main != null) {
        		return main.getClaimSigFileName();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimSigFileName error: " + e.getMessage());
        }    	
        return "";
    }    
    
    public String claimScreen_getClaimSigWidth() {
        
        try {
        	if (main != null) {
        		// The number is turned into text, so a width of 320 comes back as "320".
        		return "" + main.getClaimSigWidth();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimSigWidth error: " + e.getMessage());
        }    	
        return "";
    }    

    public String claimScreen_getClaimSigHeight() {
        
        try {
        	if (main != null) {
        		return "" + main.getClaimSigHeight();
        	}
        } catch (final Exception e) { 
            System.err.println("Proxy.getClaimSigHeight error: " + e.getMessage());
        }    	
        return "";
    }    
    
}
