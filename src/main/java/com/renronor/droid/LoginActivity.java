/*
 * Activity for the login form: it takes a BBTools42 from the "tools" intent extra, and handleLogin
 * copies the entered account, user and password into it before asking it to load trips.
 */
package com.renronor.droid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class LoginActivity extends Activity
{

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.login);
      accountField  = (EditText) findViewById(R.id.account_edit);
      usernameField = (EditText) findViewById(R.id.username_edit);
      passwordField = (EditText) findViewById(R.id.password_edit);
      // The cast throws if the extra is a different type; an absent extra leaves tools null.
      tools = (BBTools42)this.getIntent().getSerializableExtra("tools");
   }
   
   
   public void handleLogin(View v)
   {
      String account = accountField.getText().toString();
      String user = usernameField.getText().toString();
      // Only account and user are logged, never the password.
      System.err.println("Logging in with " + account + "/" + user);
      // The main layout is shown before the null check, so it appears even when tools is null and
      // no trips are loaded.
      setContentView(R.layout.main);
      if (tools != null)
      {
         tools.accountId = account;
         tools.userId = user;
         tools.pass = passwordField.getText().toString();
         tools.loginLoadTrips();
      }
   }

   EditText accountField;
   EditText usernameField;
   EditText passwordField;
   
   BBTools tools = null;
}
