/*
 * Finds a USB device by product and vendor ID and asks the user for permission to use it. When
 * permission is granted, it opens the device, claims interface 0 and publishes the connection's
 * file descriptor and the read and write endpoint addresses for callers to poll. onCreate must run
 * before tryOpenDevice, because it fetches the UsbManager and registers the receiver that handles
 * the permission reply. That receiver calls openDevice asynchronously. closeDevice uses the
 * connection and interface that openDevice stored.
 */
package org.qtproject.example.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class NotificationClient
{

    /**
     * Each constructor call overwrites this, so it holds the most recently created instance.
     */
    private static NotificationClient m_instance;

    private Context _context;

    /**
     * Static and fetched only while null, so later instances reuse the first manager obtained.
     */
    private static UsbManager m_usbManager;

    /**
     * Maps a device ID to the file descriptor of its opened connection; reopening the same device
     * overwrites its entry.
     */
    private HashMap<Integer, Integer> connectedDevices;

    private int _productId;

    private int _vendorId;

    /**
     * These three public fields start at the int default of 0, and tryOpenDevice sets them to -1
     * on a match. A poller can treat -1 as an open that is still pending or was refused.
     */
    public int usbDeviceFd;

    public int usbEpW;

    public int usbEpR;

    /**
     * The same string builds both the PendingIntent and the IntentFilter, so replies to
     * requestPermission reach mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static PendingIntent mPermissionIntent;

    private UsbDeviceConnection connection;

    private UsbInterface intf;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts with any other action are ignored.
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice device = intent
                                           .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // If permission is denied or no device is attached, nothing is opened and the
                    // published fields keep their -1 values.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                                               false))
                    {
                        if (device != null)
                        {
                            //call method to set up device communication
                            openDevice(device);
                        }
                    }
                }
            }
        }
    };

    public NotificationClient()
    {
        Log.d("LOG", "Instance created");

        connectedDevices = new HashMap<Integer, Integer>();

        m_instance = this;
    }

    public void onCreate(Context context)
    {

        _context = context;

        Log.d("LOG", "onCreate detected");

        if (m_usbManager == null)
            m_usbManager = (UsbManager)_context.getSystemService(Context.USB_SERVICE);

        // Request code 0 and flags 0; a later onCreate replaces the static intent used by
        // tryOpenDevice.
        mPermissionIntent = PendingIntent
                                    .getBroadcast(_context,
                                                  0,
                                                  new Intent(ACTION_USB_PERMISSION),
                                                  0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        _context.registerReceiver(mUsbReceiver, filter);

    }

    //Requests permission for the first matching device; the device is opened
    //asynchronously once permission is granted, so this always returns -1
    public int tryOpenDevice(int productID,
                             int vendorID)
    {
        Log.d("LOG", "Try open device");

        HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        //look for matching devices
        while (deviceIterator.hasNext())
        {
            device = deviceIterator.next();
            Log.d("LOG", "Iterating devices:" + device.getDeviceName() + " - product ID:"
                                 + Integer.toHexString(device.getProductId())
                                 + " - vendor ID:"
                                 + Integer.toHexString(device.getVendorId()));

            // Only the first matching device gets a permission request, because the loop breaks
            // after it.
            if (device.getProductId() == productID && device.getVendorId() == vendorID)
            {
                Log.d("LOG", "Found matching device");

                usbDeviceFd = -1;
                usbEpW = -1;
                usbEpR = -1;

                // This returns at once; the user's answer arrives later as an
                // ACTION_USB_PERMISSION broadcast.
                m_usbManager.requestPermission(device, mPermissionIntent);
                break;
            }
        }

        return -1;
    }

    public void openDevice(UsbDevice device)
    {
        try
        {

            // Any failure from here on, such as a missing endpoint index or a null connection,
            // lands in the catch below, and usbDeviceFd is left at -1.
            connection = m_usbManager.openDevice(device);

            intf = device.getInterface(0);

            connection.claimInterface(intf, true); //interface must be claimed before any endpoints can be used

            UsbEndpoint tmpEp = intf.getEndpoint(0); //endpoint for read
            usbEpR = tmpEp.getAddress(); //Address of endpoint for read

            tmpEp = intf.getEndpoint(1); //endpoint for write
            usbEpW = tmpEp.getAddress(); //Address of endpoint for write

            // The descriptor stays valid only while this connection is open; closeDevice closes
            // it.
            int fileDeviceFd = connection.getFileDescriptor();

            Log.d("LOG",
                  "device " + device.getDeviceName() + "File descriptor ="
                          + fileDeviceFd + "Endpoint count = " + intf.getEndpointCount());

            // The descriptor is published only after both endpoint addresses are set, so a poller
            // that sees it can read both endpoints.
            usbDeviceFd = fileDeviceFd;

            Log.d("LOG", "inserting device with id: " + device.getDeviceId()
                                 + " and file descriptor: "
                                 + connection.getFileDescriptor());

            connectedDevices.put(device.getDeviceId(), fileDeviceFd);

        }
        catch (Exception e)
        {
            Log.d("LOG", "open device failed: " + e);
            usbEpR = -1; //the read endpoint may be set before the failure
        }
    }

    public int getDeviceFd()
    {
        return usbDeviceFd;
    }

    public int getEpR()
    {
        return usbEpR;
    }

    public int getEpW()
    {
        return usbEpW;
    }

    public void closeDevice()
    {

        Log.d("LOG", "release connection interface");
        // The interface is released before the connection is closed, which is the reverse of the
        // order used in openDevice.
        connection.releaseInterface(intf);
        Log.d("LOG", "close interface");
        connection.close();
    }
}
