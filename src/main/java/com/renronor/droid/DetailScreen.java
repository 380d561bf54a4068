/*
 * Activity that shows the trip detail layout and, when a new intent reaches it while running,
 * shows a long toast with the scan label type and value read from two string extras.
 */
package com.renronor.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class DetailScreen extends Activity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.trip_detail_screen);
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      // Stored so a later getIntent returns this newest intent; a missing extra shows as "null" in
      // the toast.
      setIntent(intent);
      String scanValue = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
      String type= intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
      Toast.makeText(this, "DET Scan type " + type + ", value: "+scanValue, Toast.LENGTH_LONG).show();
   }

}
