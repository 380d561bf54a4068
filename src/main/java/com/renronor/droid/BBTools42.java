/*
 * Runs a background thread that polls a GPS log file in the app's files directory every 30
 * seconds. Each pass parses "time|lat|long" lines into the bounded LOCATIONS list, keeps the
 * latest latitude/longitude pair and then truncates the file. The constructor publishes the
 * instance as the static self and starts the thread. getLocation hands the pair out as a
 * query-string fragment, and stopGps ends polling. The pair is shared between the poll thread and
 * callers under this object's lock, and the remaining overrides return fixed values or do nothing.
 */
package com.renronor.droid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Serializable;
import java.text.ParsePosition;
import java.util.ArrayList;

/**
 * Implements Serializable so an instance can be passed as an intent extra, which is how
 * LoginActivity receives it.
 */
public class BBTools42 extends BBTools implements Serializable
{
   public BBTools42(Context ctx, ToolsWindowProxy proxy)
   {
      super(ctx, proxy);
      // self is static and reassigned on every construction, so getInstance returns the newest
      // instance, or null before any exists.
      self = this;
      gpsThread = new GpsUpdateThread();
      gpsThread.start();
   }
   
   public static BBTools42 getInstance()
   {
      return BBTools42.self;
   }
   
   public void requestPermissions()
   {
   }
   
   public String toolsVersion()
   {
      return "4.2";
   }
   
   public void beep(String s)
   {
   }
   
   public boolean inRange()
   {
      return true;
   }
   
   public boolean is42OrHigher()
   {
      return true;
   }
   
   public String getFeatureString()
   {
      return "WINMO UNKNOWN 42";
   }
   
   GpsUpdateThread gpsThread = null;
   /**
    * Milliseconds slept between passes; 30000 is 30 seconds.
    */
   long GPS_POLL_PERIOD = 30000;
   public synchronized String getLocation(long dtg)
   {
      // dtg is not used. The fragment carries whatever the poll thread last read, or "0.0" when
      // the last pass found no entry. The pair is read and written under this object's lock.
      return "&lat=" + drlat + "&long=" + drlong;
   }
   
   public void stopGps()
   {
      if (this.gpsThread != null)
         this.gpsThread.disarm();
   }

   public void stopCamera()
   {
   }

   private class GpsUpdateThread extends Thread
   {
      boolean quit = false;
      public void run()
      {
         while (!quit)
         {
            try
            {
               synchronized (BBTools42.this)
               {
                  // The reset happens before the file is read, so a caller between the reset and
                  // the first parsed line sees "0.0" even when the log has entries.
                  drlong = "0.0";
                  drlat = "0.0";
               }
               File f = new File(context.getFilesDir(), "gps_log.txt");
               if (f != null && f.exists())
               {
                  BufferedReader bs = new BufferedReader(new FileReader(f));
                  String s = null;
                  while (null != (s = bs.readLine()))
                  {
                     // Lines starting with "#" and blank lines are ignored.
                     if (!s.startsWith("#") && !s.equals(""))
                     {
                        System.err.println("Read GPS log: " + s);
                        // The oldest entry is dropped before the line is parsed, so the list
                        // levels off at one more than MAX_LOCATIONS, and a line that is then
                        // skipped still costs an entry.
                        if (LOCATIONS.size() > MAX_LOCATIONS)
                        {
                           LOCATIONS.remove(0);
                        }
                        // Lines are "time|lat|long". A short or unparseable line is skipped, so
                        // the file is still emptied after the pass.
                        try
                        {
                           ArrayList vals = split(s, "|");
                           LOCATIONS.add(new GpsLocation(sf.parse((String)vals.get(0), new ParsePosition(0)).getTime(), (String)vals.get(1), (String)vals.get(2)));
                           synchronized (BBTools42.this)
                           {
                              // Overwritten for each line, so after a pass the pair holds the last
                              // line that parsed.
                              drlat = (String)vals.get(1);
                              drlong = (String)vals.get(2);
                           }
                        }
                        catch (Exception bad)
                        {
                           System.err.println("Skipping GPS log line: " + s);
                        }
                     }
                  }
                  bs.close();
               }
               // Runs even when the file was absent, in which case opening it for output creates
               // it empty; failures here are ignored and the loop goes on to sleep.
               try
               {
                  // clear out the file.
                  FileOutputStream fos = new FileOutputStream(f);
                  fos.write("".getBytes());
                  fos.close();
               }
               catch (Exception e)
               {
               }
            }
            catch (Exception el)
            {
               System.err.println("Error reading GPS log: " + el.getMessage());
               el.printStackTrace();
            }
            try
            {
               // The lock held is the thread's own, not the outer object's, so getLocation is not
               // blocked while this sleeps.
               synchronized(this)
               {
                  sleep(GPS_POLL_PERIOD);
               }
            }
            catch (InterruptedException ie)
            {
            }
         }
      }
      /**
       * interrupt wakes a sleeping thread at once so it sees quit without waiting out the period;
       * a pass already running finishes first.
       */
      public void disarm()
      {
         this.quit = true;
         interrupt();
      }
   }
   
   boolean injectPermission = true;
   public static BBTools42 self = null;
}
