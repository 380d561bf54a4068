/*
 * Runs a long-lived Android service that the app either starts or binds to. The first start puts
 * the service in the foreground with a notification that cannot be cleared and takes a partial
 * wake lock. Once a tools object arrives through setTools, the service registers a single GPS
 * listener. That listener writes each fix into the tools object and appends a time-stamped
 * position to BBTools42.LOCATIONS. The tools object and the listener live in static fields, so
 * they outlive any one service instance. stop() undoes the listener, the foreground state and the
 * wake lock before ending the service, and onDestroy runs it too.
 */
package com.renronor.droid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Date;

public class ToolsService extends Service {

    private static ToolsWindowProxy proxy = null;

    //tools for incoming data
    private static BBTools42 tools = null;

    /**
     * Static, so it survives a new service instance; while it is non-null startGPS registers
     * nothing, and stop() sets it back to null so GPS can be registered again.
     */
    public static LocationListener locationListener = null;

    //binding stuff
    private IBinder binder = new LocalBinder();
    /**
     * Set on the first startTools call and cleared in stop(), so the notification and wake lock
     * are set up once per run however often the service is started or bound.
     */
    private boolean isRunning = false;

    //wake lock stuff
    PowerManager m_powerManager = null;
    /**
     * Acquired once in startTools and held until stop() releases it and sets it to null.
     */
    PowerManager.WakeLock m_wakeLock = null;
    
    /**
     * called when something starts the service.  The start stuff needs 
     * to check if the service is already running and do the right thing
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // startTools does not read its four arguments, so nulls are passed from both start paths.
        startTools(null, null, null, null);

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again with a null intent.
        return START_STICKY;
    }
    
    /**
     * binding also starts the service
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        
        // Binding runs the same setup, so a client that only binds still gets the foreground state
        // and wake lock; isRunning makes repeated calls do nothing.
        startTools(null, null, null, null);

        // The client casts this to LocalBinder and calls getService to reach this instance, for
        // example to call setTools.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the proxy's static window reference so tool callbacks stop reaching the unbound
        // activity. Returning true makes the system call onRebind on a later bind.
        if (tools != null) {
            if (BBTools42.proxy != null) {
                ToolsWindowProxy.main = null;
            }
        }
        
        return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
    }
    
    @Override
    public void onDestroy() {
        // Releases the GPS listener, the foreground state and the wake lock also when the system
        // destroys the service without stop() having run.
        stop();
    }
    
    /**
     * puts the service in the foreground with a notification that cannot be cleared
     * and holds a partial wake lock, only the first time it is called
     */
   private void startTools(final String carrier, final String user, final String pass, final String server) {
       
       if (!isRunning) {
           isRunning = true;
           Notification notification = new Notification(R.drawable.id_icon_48, "IDS ToolService launching",
                   System.currentTimeMillis());

            
            Intent notificationIntent = new Intent(ToolsService.this, HelloWorldActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(ToolsService.this, 0,
                    notificationIntent, 0);
            
            notification.setLatestEventInfo(ToolsService.this, "IDS ToolService", "running", pendingIntent);
            // FLAG_NO_CLEAR stops the user from clearing the notification while the service runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // The notification is shown under id 1337; the same id is removed by
            // stopForeground(true) in stop().
            startForeground(1337, notification);

           if (m_powerManager == null) {
               m_powerManager = (PowerManager) getSystemService(POWER_SERVICE);
           }

           // A partial wake lock keeps the CPU running with the screen off, so GPS updates and
           // logging continue.
           if (m_wakeLock == null) {
               m_wakeLock = m_powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Keep background services running");
               m_wakeLock.acquire();
           }
       }
   }    	
   
   public void stop() {
       // Teardown runs in this order: GPS listener, foreground state, wake lock, then stopSelf.
       // Each step has its own try, so a failure in one step does not skip the next.
       try {
    	   if (locationListener != null) {
               
    		   LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    		   if (locationManager != null) {
    	           locationManager.removeUpdates(locationListener);
    		   }
    		   locationListener = null;
    	   }
       } catch (final Exception e) {
           tools.log(true, "IDS.finish error closing GPS listener: " + e.getMessage());
           e.printStackTrace();
       }
       
       try {
           if (tools != null) {
                tools.log(false, "IDS ToolsService exit called at " + new Date());
           }
           stopForeground(true);
       } catch (final Exception ioe) {
       }
       
       try {
    	   isRunning = false;
    	   if (m_wakeLock != null) {
    		   m_wakeLock.release();
    		   m_wakeLock = null;
    	   }
       } catch (final Exception ioe) {
       }
       
       // stopSelf leads to onDestroy, which calls stop() again; on that pass the listener and wake
       // lock are already null, so only the log and stopForeground repeat.
       super.stopSelf();
   }
   

   public void startGPS() {
	   
	   if (locationListener == null) {
		   
           try {
               LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

               if (locationManager != null) {

            	   // Each fix is stored as strings in drlat and drlong and also queued with the
            	   // current time in milliseconds.
            	   locationListener = new LocationListener() {
                          
                          public void onLocationChanged(Location location) {
                        	  
                              tools.drlat = "" + location.getLatitude();
                              tools.drlong = "" + location.getLongitude();

                              //keep a time stamped position for the upload
                              BBTools42.LOCATIONS.add(tools.new GpsLocation(System.currentTimeMillis(), tools.drlat, tools.drlong));
                              tools.log(true, "GetLocation GPS onLocationChanged: " + tools.drlat + ", " + tools.drlong);
                          }

                          public void onStatusChanged(String provider, int status, Bundle extras) {
                              tools.log(false, "GPS status: onStatusChanged, provider: " + provider + ", status: " + status);
                          }

                          public void onProviderEnabled(String provider) {
                              tools.log(false, "GPS status: onProviderEnabled, provider: " + provider);
                          }

                          public void onProviderDisabled(String provider) {
                              tools.log(false, "GPS status: onProviderDisabled, provider: " + provider);
                          }
                      };
                      
                      // A minimum distance of 0 delivers a fix every GPS_POLL_PERIOD milliseconds
                      // even when the device has not moved.
                      locationManager.requestLocationUpdates("gps", tools.GPS_POLL_PERIOD, 0.0f, locationListener);
                      tools.log(true, "GetLocation GPS: created listener with gps params: " + "gps, " + tools.GPS_POLL_PERIOD);
            	   
               }
            	             
           } catch (Exception gpsException) {
                tools.log(false, "GPS start error: " + gpsException.getMessage());
                tools.logError("GPS start error: " + gpsException.getMessage(), gpsException);
           }
	   }
	   
   }

   /**
    * The static field is shared with every service instance. A null argument stores null and
    * starts nothing, while a non-null one gets the application context and GPS.
    */
   public void setTools(final BBTools42 newTools) {
       ToolsService.tools = newTools;
       if (tools != null) {
    	   tools.context = this.getApplicationContext();
           startGPS();
       }
   }
   
   public BBTools42 getTools() {
       return tools;
   }
   
   /**
    * The binder is used within the app's process and simply hands back this service instance.
    */
   public class LocalBinder extends Binder {
       ToolsService getService() {
           return ToolsService.this;
       }
   }

}
