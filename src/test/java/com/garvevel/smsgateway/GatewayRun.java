package com.garvevel.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start on this machine, where Robolectric stands in for the phone: `mvn -q test -Dtest=GatewayRun`.
 * Starts MainActivity, runs its main looper and prints what its screen shows, until Ctrl+C.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRun {

    @Test
    public void run() throws InterruptedException {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Robolectric SIM");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int shown = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = screen.getText().toString();
            System.out.print(text.substring(shown));
            System.out.flush();
            shown = text.length();
            Thread.sleep(200);
        }
    }
}
