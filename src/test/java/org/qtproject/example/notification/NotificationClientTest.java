/*
 * Tests NotificationClient against Robolectric's USB service. Helpers plug in fake devices, send
 * the permission broadcast and read back the fd and endpoint state. The tests cover device
 * matching, a granted open, failed answers and closing. A shadow connection records release and
 * close so the close test can check them.
 */
package org.qtproject.example.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationClientTest.RecordingConnection.class)
public class NotificationClientTest
{

    // Robolectric's connection keeps no record of release and close; this one does.
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection
    {
        /**
         * Holds the last interface passed to releaseInterface. It is static because Robolectric
         * creates the shadow, so the test reads it through the class.
         */
        static UsbInterface m_released;

        static boolean m_closed;

        @Implementation
        protected boolean releaseInterface(UsbInterface intf)
        {
            m_released = intf;
            return true;
        }

        @Implementation
        protected void close()
        {
            m_closed = true;
        }
    }

    private NotificationClient m_client;

    @Before
    public void setUp()
    {
        // These recorded fields are static and would carry over between tests, so they are cleared
        // first.
        RecordingConnection.m_released = null;
        RecordingConnection.m_closed = false;
        m_client = new NotificationClient();
        m_client.onCreate(RuntimeEnvironment.getApplication());
    }

    // Plugs in a device of one interface with the given endpoints, as the system lists it.
    public static UsbDevice plugIn(int productId, int vendorId, UsbEndpoint... endpoints)
    {
        // The given endpoints are this interface's only ones, so passing none gives the
        // endpoint-less device used in the failed-answer test.
        UsbInterface intf = new UsbInterface(0, 0, null, 255, 0, 0);
        intf.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {intf});
        // The name holds both IDs in decimal, so each device gets its own name: product 0x30 with
        // vendor 0x20 gives /dev/bus/usb/48/32.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + productId + "/" + vendorId, vendorId, productId,
                                                 255, 0, 0, null, null, "1.0",
                                                 new UsbConfiguration[] {configuration}, null,
                                                 false, false, false, false, false)
                                   .build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        // The device is registered without permission, so opening it has to go through the
        // permission broadcast.
        shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    public static UsbDevice plugIn(int productId, int vendorId)
    {
        // 0x81 is an IN address and 0x02 an OUT address, both bulk (type 2) with 64-byte packets.
        // The tests expect these as the read and write endpoints.
        return plugIn(productId, vendorId, new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0));
    }

    // Sends the permission answer as the system does, and delivers it.
    public static void answer(UsbDevice device, boolean granted)
    {
        Intent intent = new Intent("com.android.example.USB_PERMISSION")
                                .putExtra(UsbManager.EXTRA_DEVICE, device)
                                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast is delivered only when the main looper runs, so idling here lets the
        // receiver finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int[] state(NotificationClient client)
    {
        // The order is fd, read endpoint, write endpoint, matching the arrays the tests compare
        // against.
        return new int[] {client.getDeviceFd(), client.getEpR(), client.getEpW()};
    }

    @Test
    public void tryOpenDeviceAsksPermissionOnlyForTheMatchingDevice()
    {
        plugIn(0x10, 0x20);
        plugIn(0x20, 0x10);

        // No device has product 0x10 with vendor 0x10, so the call returns -1 and the state stays
        // at 0.
        assertEquals(-1, m_client.tryOpenDevice(0x10, 0x10));
        assertArrayEquals(new int[] {0, 0, 0}, state(m_client));

        // This device matches, yet the call still returns -1, and the state turns to all -1 before
        // any answer.
        assertEquals(-1, m_client.tryOpenDevice(0x20, 0x10));
        assertArrayEquals(new int[] {-1, -1, -1}, state(m_client));
    }

    @Test
    public void grantedAnswerOpensTheDevice()
    {
        plugIn(0x10, 0x20);
        UsbDevice device = plugIn(0x30, 0x20);

        m_client.tryOpenDevice(0x30, 0x20);
        answer(device, true);

        assertArrayEquals(new int[] {0, 0x81, 0x02}, state(m_client));
    }

    @Test
    public void deniedEmptyOrFailedAnswersLeaveNoDeviceOpen()
    {
        UsbDevice device = plugIn(0x10, 0x20);
        UsbDevice bare = plugIn(0x30, 0x20, new UsbEndpoint[0]);

        m_client.tryOpenDevice(0x10, 0x20);
        answer(device, false);
        assertArrayEquals(new int[] {-1, -1, -1}, state(m_client));

        answer(null, true);
        assertArrayEquals(new int[] {-1, -1, -1}, state(m_client));

        m_client.tryOpenDevice(0x30, 0x20);
        // A grant for a device with no endpoints also leaves nothing open.
        answer(bare, true);
        assertArrayEquals(new int[] {-1, -1, -1}, state(m_client));
    }

    @Test
    public void closeDeviceReleasesAndClosesTheOpenedDevice()
    {
        UsbDevice device = plugIn(0x10, 0x20);
        m_client.tryOpenDevice(0x10, 0x20);
        answer(device, true);

        m_client.closeDevice();

        // The device has a single interface, so index 0 is the one the client must release.
        assertSame(device.getInterface(0), RecordingConnection.m_released);
        assertTrue(RecordingConnection.m_closed);
    }
}
