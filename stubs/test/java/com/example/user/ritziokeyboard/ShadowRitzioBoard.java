/*
 * Ritzio board stand-in: the USB key board is a device, not here. plugIn attaches a device with
 * the board's ids (one interface, bulk IN 0x81 and OUT 0x01) to Robolectric's UsbManager, and this
 * shadow of UsbDeviceConnection plays the board's side of the frame protocol
 * (DLE STX len payload cs DLE ETX, DLE doubled in the payload, cs the XOR of the payload):
 * 0x10 answers the keys held, 0x28 stores the lamps and answers ACK, a bad frame answers NAK.
 * Robolectric's own shadow sends every bulkTransfer out, so it can't answer reads.
 * Permissions shadows UsbManager as a device has it: openDevice gives null until permission is granted.
 */
package com.example.user.ritziokeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowRitzioBoard {
    private static volatile long keys = 0;
    private static volatile long lamps = 0;
    private static byte[] reply = null;

    /** Attaches the board to the UsbManager of context, with no keys held and all lamps off. */
    public static UsbDevice plugIn(Context context) {
        keys = 0;
        lamps = 0;
        UsbInterface intf = new UsbInterface(0, 0, "keys", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "board", 0, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", RitzioBoard.VENDOR_ID,
                RitzioBoard.PRODUCT_ID, 0, 0, 0, "Ritzio", "Ritzio board", "1.0",
                new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implements(UsbManager.class)
    public static class Permissions extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    /** The keys held down on the board, as the mask that command 0x10 answers. */
    public static void holdKeys(long mask) {
        keys = mask;
    }

    /** The next read answers these bytes as they are, whatever was sent. */
    public static synchronized void answerNext(byte[] raw) {
        reply = raw;
    }

    /** The lamp mask that the last command 0x28 set. */
    public static long lamps() {
        return lamps;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true, unlike a real UsbDeviceConnection, whose claim can fail and return false.
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (ShadowRitzioBoard.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (reply == null) {
                    reply = answer(buffer, length);
                }
                return length;
            }
            // A read with no answer waiting fails at once with -1 whatever the timeout, where a
            // real read waits up to timeout milliseconds for data.
            if (reply == null) {
                return -1;
            }
            int n = Math.min(reply.length, length);
            System.arraycopy(reply, 0, buffer, 0, n);
            reply = null;
            return n;
        }
    }

    private static byte[] answer(byte[] frame, int length) {
        byte[] payload = unframe(frame, length);
        if (payload == null || payload.length == 0) {
            return new byte[] {RitzioBoard.NAK};
        }
        if (payload[0] == 0x10) {
            long k = keys;
            return frame(new byte[] {0x10, (byte) k, (byte) (k >> 8), (byte) (k >> 16), (byte) (k >> 24)});
        }
        if (payload[0] == 0x28 && payload.length == 5) {
            lamps = (payload[1] & 0xFFL) | (payload[2] & 0xFFL) << 8 | (payload[3] & 0xFFL) << 16 | (payload[4] & 0xFFL) << 24;
            return new byte[] {RitzioBoard.ACK};
        }
        return new byte[] {RitzioBoard.NAK};
    }

    /** The payload of a well-formed frame, else null. */
    private static byte[] unframe(byte[] frame, int length) {
        if (length < 6 || frame[0] != RitzioBoard.DLE || frame[1] != RitzioBoard.STX) {
            return null;
        }
        int count = frame[2] & 0xFF;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int i = 3;
        byte cs = 0;
        while (payload.size() < count) {
            if (i >= length) {
                return null;
            }
            if (frame[i] == RitzioBoard.DLE) {
                if (++i >= length || frame[i] != RitzioBoard.DLE) {
                    return null;
                }
            }
            cs ^= frame[i];
            payload.write(frame[i++]);
        }
        if (i + 2 >= length || frame[i] != cs || frame[i + 1] != RitzioBoard.DLE || frame[i + 2] != RitzioBoard.ETX) {
            return null;
        }
        return payload.toByteArray();
    }

    private static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RitzioBoard.DLE);
        out.write(RitzioBoard.STX);
        out.write(payload.length);
        byte cs = 0;
        for (byte b : payload) {
            if (b == RitzioBoard.DLE) {
                out.write(RitzioBoard.DLE);
            }
            out.write(b);
            cs ^= b;
        }
        out.write(cs);
        out.write(RitzioBoard.DLE);
        out.write(RitzioBoard.ETX);
        return out.toByteArray();
    }
}
