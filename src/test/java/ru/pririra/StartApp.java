/*
 * The start: Robolectric stands in for the phone. It builds MainActivity as the launcher would and
 * prints every text on the screen from top to bottom. -Dallow first grants the four runtime
 * permissions (a user tapping Allow); -Dring=NUMBER first rings the phone with that caller through
 * sendBroadcast and runs the main looper past the dial delay. Run: mvn -q test -Dtest=StartApp
 */
package ru.pririra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp extends PhoneTest {

    @Test
    public void start() throws Exception {
        if (System.getProperty("allow") != null) grant(PERMS);
        String number = System.getProperty("ring");
        if (number != null) {
            ring(number);
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
        for (TextView t : texts(open().getWindow().getDecorView())) {
            if (t instanceof EditText) {
                System.out.println(t.length() > 0 ? "[" + t.getText() + "]" : "[" + t.getHint() + "] (empty)");
            } else {
                System.out.println(t instanceof Button ? "<" + t.getText() + ">" : t.getText());
            }
        }
        // The log lines go to the local service from background threads; let them finish.
        Thread.sleep(1000);
    }
}
