package com.zalremex.applock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalremex.applock.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import webservice.WebService;

/**
 * The start, not a test: plays the host's part under Robolectric. It starts the web-service
 * stand-in on the port of Utility.URL, launches the app as the home screen would and prints the
 * screen that opens. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebService service = WebService.start(URI.create(Utility.URL).getPort());
        try {
            Activity screen = LaunchTest.launchFromHome();
            System.out.println("Screen: " + screen.getClass().getName() + " " + screen.getIntent().getExtras());
            print(screen.getWindow().getDecorView());
        } finally {
            service.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
