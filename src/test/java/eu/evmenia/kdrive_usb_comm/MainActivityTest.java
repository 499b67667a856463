/*
 * Checks under Robolectric that launching MainActivity with product and vendor extras makes its
 * client choose the named device among those plugged in. The client opens nothing until the
 * permission answer is delivered, and opens the device after a grant. The plug-in, answer and
 * state helpers come from NotificationClientTest.
 */
package eu.evmenia.kdrive_usb_comm;

import static org.junit.Assert.assertArrayEquals;
import static org.qtproject.example.notification.NotificationClientTest.answer;
import static org.qtproject.example.notification.NotificationClientTest.plugIn;
import static org.qtproject.example.notification.NotificationClientTest.state;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

    @Test
    public void startOpensTheDeviceThatTheIntentNames()
    {
        plugIn(0x10, 0x20);
        // The first device has the same vendor, so only the product ID tells the two apart.
        UsbDevice device = plugIn(0x30, 0x20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                                .putExtra("productID", 0x30)
                                .putExtra("vendorID", 0x20);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        // Right after create, the fd and both endpoints read -1, because no answer has come yet.
        assertArrayEquals(new int[] {-1, -1, -1}, state(activity.m_client));

        answer(device, true);
        // After the grant, the endpoints are the plugged-in 0x81 and 0x02 addresses.
        assertArrayEquals(new int[] {0, 0x81, 0x02}, state(activity.m_client));
    }
}
