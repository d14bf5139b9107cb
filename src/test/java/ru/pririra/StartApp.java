/*
 * The start: Robolectric stands in for the phone. It builds MainActivity as the launcher would and
 * prints every text on the screen from top to bottom. -Dallow first grants the four runtime
 * permissions (a user tapping Allow); -Dring=NUMBER first rings the phone with that caller through
 * sendBroadcast and runs the main looper past the dial delay. Run: mvn -q test -Dtest=StartApp
 */
package ru.pririra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("allow") != null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE);
        }
        String ring = System.getProperty("ring");
        if (ring != null) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ring));
            shadowOf(Looper.getMainLooper()).idle(); // delivers the broadcast, which schedules the dial
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        print(activity.getWindow().getDecorView());
        // The log lines go to the local service from background threads; let them finish.
        Thread.sleep(1000);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(e.length() > 0 ? "[" + e.getText() + "]" : "[" + e.getHint() + "] (empty)");
        } else if (v instanceof Button) {
            System.out.println("<" + ((Button) v).getText() + ">");
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
