package com.renronor.droid;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test; surefire runs it only when named): the app under Robolectric as Android
 * runs it, against the dispatch stand-in on this machine. Given a driver it logs in; it prints
 * what the screen shows and keeps the looper running for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.proxyTo(Integer.getInteger("dispatch.port", 8089));
        HelloWorldActivity main = Host.launch();
        show(main);
        if (System.getProperty("driver") != null) {
            Host.login(main, System.getProperty("account"), System.getProperty("driver"), System.getProperty("password"), -1);
            Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login Error")
                    || main.flipper.getDisplayedChild() == 0 && main.tripAdapter.getCount() > 0);
            show(main);
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
        CharSequence title = main.getTitle();
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(50);
            if (!main.getTitle().equals(title)) show(main);
            title = main.getTitle();
        }
    }

    static void show(HelloWorldActivity main) {
        System.out.println("Title: " + main.getTitle());
        System.out.println("Page: " + (main.flipper.getDisplayedChild() == 0 ? "trip list" : "login"));
        ListView list = main.tripList;
        for (int i = 0; i < main.tripAdapter.getCount(); i++) {
            android.view.View row = main.tripAdapter.getView(i, null, list);
            System.out.println("  " + text(row, R.id.tripListItemName) + " | " + text(row, R.id.tripListItemAddress) + " | "
                    + text(row, R.id.tripListPackage) + " | " + text(row, R.id.tripListWeight) + " | " + text(row, R.id.tripListDue));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
