/*
 * Opens the USB device named by the launch intent: the activity hands itself to a
 * NotificationClient, then asks it for the device with the given product and vendor IDs.
 */
package eu.evmenia.kdrive_usb_comm;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.example.notification.NotificationClient;

// The app's start: sets NotificationClient going, as the native code does in the full app.
public class MainActivity extends Activity
{

    NotificationClient m_client;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_client = new NotificationClient();
        m_client.onCreate(this);
        // A missing extra becomes -1, and that value is passed straight to tryOpenDevice.
        m_client.tryOpenDevice(getIntent().getIntExtra("productID", -1),
                               getIntent().getIntExtra("vendorID", -1));
    }
}
