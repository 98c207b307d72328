/*
 * Drives a USB key-and-lamp board over a bulk interface. Each request is framed as DLE STX … DLE
 * ETX, with byte stuffing and an XOR checksum. openBoard must succeed first: it finds the device
 * by vendor and product ID, opens it, records the IN and OUT endpoints and sets isOpen, which each
 * lamp and key method checks before talking to the device. Each of those methods builds a short
 * payload with a constant leading byte, sends it through sendData and reads one reply through
 * recvData, which unstuffs the reply payload into a caller buffer. Failures are kept as text in
 * error, which getError returns.
 */
package com.example.user.ritziokeyboard;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class RitzioBoard  { // USB
    /**
     * Last failure message. Each setError overwrites it and nothing clears it, so it only means
     * something right after a call has reported failure.
     */
    private String error;
    private UsbManager manager;
    public static final int VENDOR_ID = 0x16C0;
    public static final int PRODUCT_ID = 0x06EA;
    public UsbInterface inter_face;
    public UsbEndpoint endpoint_read;
    public UsbEndpoint endpoint_write;
    public UsbDeviceConnection connection;
    /**
     * Milliseconds passed to every bulkTransfer, for reads and writes alike.
     */
    public static final int TIMEOUT = 1000;
    public static final byte STX = 0x02;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final int ERROR = -1;
    public static final byte DLE = 0x10;
    public static final byte ETX = 0x03;
    /**
     * Package-visible so RitzioBoardService can read it. Only openBoard sets it, and nothing in
     * this class resets it.
     */
    boolean isOpen = false;

    public String getError(){
        return error;
    }

    public RitzioBoard(UsbManager usb_manager) {
        manager = usb_manager;
    }

    private void setError(String er){
        error = er;
    }
    /**
     * Returns true only after the interface is claimed; isOpen gates every lamp and key command.
     * requestPermission only prompts, and its result arrives later through permissionIntent.
     */
    public boolean openBoard(PendingIntent permissionIntent) {
        HashMap<String,UsbDevice> deviceList = manager.getDeviceList();
        // A failed open or a failed claim on a matching device returns false at once, without
        // trying any further matching devices.
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                manager.requestPermission(device, permissionIntent);
                int interfaces_count = device.getInterfaceCount();
                for(int j=0;j<interfaces_count;j++) {
                    UsbInterface intf = device.getInterface(j);
                    int endpoint_c = intf.getEndpointCount();
                    // The device's first interface with exactly two endpoints is used. Which
                    // endpoint reads and which writes is decided by direction, not by index.
                    if (endpoint_c == 2 ) { // 2 is for the required endpoints
                        connection = manager.openDevice(device);
                        // null until the user has granted the permission asked for above.
                        if(connection == null)
                            return false;
                        inter_face = device.getInterface(j);
                        for (int endp_index = 0; endp_index < endpoint_c; endp_index++) {
                            UsbEndpoint endpoint = intf.getEndpoint(endp_index);
                            switch (endpoint.getDirection()) {
                                case UsbConstants.USB_DIR_IN:
                                    endpoint_read = endpoint;
                                    break;
                                case UsbConstants.USB_DIR_OUT:
                                    endpoint_write = endpoint;
                                    break;
                            }
                        }
                        // With force set to true, Android detaches any kernel driver bound to the
                        // interface before claiming it.
                        boolean claim_success = connection.claimInterface(inter_face, true);// to claim exclusive access
                        if(!claim_success) {
                            // Closing here keeps a failed claim from leaving the device open.
                            connection.close();
                            return false;
                        }
                        isOpen = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int sendData (byte[] data) {
        int i;
        byte[] packet = new byte[100];
        int len=0;

        // Frame layout: DLE STX, the unescaped payload length, the payload with each DLE doubled,
        // the XOR checksum, then DLE ETX. Example: {0x28,0x10,0,0,0} becomes 10 02 05 28 10 10 00
        // 00 00 38 10 03, which is twelve bytes, and the checksum is 0x28^0x10 = 0x38.
        packet[len++]=DLE;
        packet[len++]=STX;
        // This is the count before stuffing, so the receiver must undouble DLEs to reach this many
        // payload bytes.
        packet[len++]=(byte)data.length;
        for(i=0;i<data.length;i++)
        {
            if(data[i]==DLE) {
                packet[len++]=DLE;
            }
            packet[len++]=data[i];
        }
        // The checksum XORs the raw payload bytes, not the stuffed ones. data must hold at least
        // one byte, because data[0] seeds the checksum.
        byte cs = data[0];
        for(i=1;i<data.length;i++)
            cs=(byte)(cs^data[i]);
        packet[len++]=cs;
        packet[len++]=DLE;
        packet[len++]=ETX;
        // Returns the byte count that bulkTransfer reports, or a negative value on failure.
        // Callers treat any value above zero as sent.
        return connection.bulkTransfer(endpoint_write, packet, len, TIMEOUT);

    }
    /**
     * Reads one reply of up to 100 bytes and returns 1 for a bare ACK, or ERROR for a NAK or any
     * framing fault. Otherwise it returns the header's payload length, with the unstuffed payload
     * copied into data from index 0. The caller's buffer size is the largest length accepted.
     */
    public int recvData (byte[] data) {
        byte[] recv_buf = new byte[100];
        int result, ret;
        // A count of zero or below means nothing arrived within TIMEOUT.
        ret = connection.bulkTransfer(endpoint_read, recv_buf, 100, TIMEOUT);
        if(ret>0)
        {
            if(recv_buf[0]==ACK)
            {
                result=1;// Only ACK
            }
            else if(recv_buf[0]==NAK)
            {
                setError("NAK received");
                result=ERROR;// Only NAK
            }
            else if(ret>=2&&recv_buf[0]==DLE)
            {
                if(ret>=3&&recv_buf[1]==STX)
                {
                    // recv_buf[2] is a signed byte, so a length above 127 reads as negative and
                    // fails the check below.
                    result=recv_buf[2];//count of data in packet
                    if(result<0||result>data.length)
                    {
                        setError("incorrect data length");
                        return ERROR;
                    }
                    byte byte_b;
                    int i=3, k=0;
                    // A DLE inside the payload escapes the byte after it, which is copied as is. i
                    // walks the raw buffer and k the decoded output, so the loop stops after
                    // exactly result decoded bytes.
                    do{ //cycle for decode packet
                        if(i>=ret||k>=data.length)
                        {
                            setError("packet is too short");
                            return ERROR;
                        }
                        byte_b=recv_buf[i];
                        if(byte_b==DLE)
                        {
                            if(++i>=ret)
                            {
                                setError("packet is too short");
                                return ERROR;
                            }
                            byte_b=recv_buf[i];
                            data[k++]=byte_b;

                        }else {data[k++]=byte_b;}
                        i++;
                    }while(k<result);
                    // The checksum, DLE and ETX must follow the payload, so index i+2 has to lie
                    // inside the bytes read. Example: payload {0x11,0x05} arrives as 10 02 02 11
                    // 05 14 10 03, so ret is 8. The loop ends with i at 5, and 7 is below 8.
                    if(i+2>=ret)
                    {
                        setError("packet is too short");
                        return ERROR;
                    }
                    //Here is cs byte
                    byte cs=recv_buf[i];
                    // The checksum is recomputed over the decoded bytes, the same way sendData
                    // builds it.
                    byte cs1 = data[0];
                    for(int j=1;j<result;j++)
                        cs1 = (byte)(cs1^data[j]);
                    if(cs!=cs1)
                    {
                        setError("incorrect checksum");
                        result=ERROR;
                    }else
                    {
                        i++;
                        if(recv_buf[i]==DLE) {
                            if(recv_buf[i + 1]==ETX) {}
                                // get OK

                            else{
                                setError("no ETX at end");// err
                                result=ERROR;
                            }
                        }else {
                            setError("can't read last DLE");// err
                            result=ERROR;
                        }
                    }
                }else {
                    setError("Can't get STX");// err
                    result=ERROR;
                }
            }  else {
                setError("Can't get first DLE");
                result=ERROR;
            }

        }else {
            setError("can't write");
            result=ERROR;
        }
        return result;
    }

    /**
     * Sends the leading byte and the low 32 bits of lamps, least significant byte first;
     * 0x80000001 goes out as 01 00 00 80. Returns true only when the board is open, the send
     * succeeds and recvData returns a positive value.
     */
    boolean setAllLamps(long lamps){
        boolean rez = false;
        if(isOpen){
            byte[] data = new byte[]{0x28,0,0,0,0};
            data[1] = (byte)(0xFF & lamps);
            data[2] = (byte)(lamps >> 8);
            data[3] = (byte)(lamps >> 16);
            data[4] = (byte)(lamps >> 24);
            int snd = sendData (data);
            if(snd>0) {
                byte[] recvbuf = new byte[100];
                int rec = recvData(recvbuf);
                if(rec>0)
                    rez = true;
            }
        }
        return rez;
    }

    /**
     * Expects a five-byte reply whose bytes 1 to 4 hold the mask, least significant first; byte 0
     * is not used. Returns 0 if the board is not open or the send fails, and -1 for any other
     * length, including a recvData ERROR.
     */
    long getAllLamps(){
        long rez = 0;
        if(isOpen){
            byte[] data = new byte[]{0x20};
            int snd = sendData (data);
            if(snd>0) {
                byte[] recvbuf = new byte[100];
                int rec = recvData(recvbuf);
                if(rec!=5){
                    setError("Incorrect data length");
                    rez = -1;
                }else{
                    // The long cast on the top byte keeps bit 31 from making the result negative.
                    // Bytes 01 00 00 80 give 0x80000001, which is 2147483649.
                    rez = ((long)(recvbuf[4] & 0xFF)<<24)+((recvbuf[3] & 0xFF)<<16)+((recvbuf[2] & 0xFF)<<8)+(recvbuf[1] & 0xFF);
                }
            }
        }
        return rez;
    }

    boolean setLamp(int nlamp, long mode){
        boolean rez = false;
        if(isOpen){
            byte[] data = new byte[]{0x29,0,0,0};
            // Only the low 8 bits of nlamp and the low 16 bits of mode are sent, with mode's low
            // byte first.
            data[1] = (byte)nlamp;
            data[2] = (byte)(0xFF & mode);
            data[3] = (byte)(mode >> 8);
            int snd = sendData (data);
            if(snd>0) {
                byte[] recvbuf = new byte[100];
                int rec = recvData(recvbuf);
                if(rec>0)
                    rez = true;
            }
        }
        return rez;
    }

    /**
     * The reply must be four bytes long; the lamp's mode is in bytes 2 and 3, low byte first, so
     * it ranges from 0 to 65535. Returns 0 if the board is not open or the send fails, and -1 on a
     * length mismatch.
     */
    int getLamp(int nlamp){
        int rez = 0;
        if(isOpen){
            byte[] data = new byte[]{0x21,0};
            data[1] = (byte)nlamp;
            int snd = sendData (data);
            if(snd>0) {
                byte[] recvbuf = new byte[100];
                int rec = recvData(recvbuf);
                if(rec!=4){
                    setError("Incorrect data length");
                    rez = -1;
                }else{
                    rez = ((recvbuf[3] & 0xFF)<<8)+(recvbuf[2] & 0xFF);
                }
            }
        }
        return rez;
    }

    /**
     * Unlike the other getters, this returns -1 both when the board is not open and for any failed
     * or malformed reply, while a failed send yields 0. When recvData itself fails, its own
     * message stays in error.
     */
    long getAllKeys() {
        long rez = -1;
        if(!isOpen) setError("Device is not opened");
        else {
            byte[] data = new byte[]{0x10};
            int snd = sendData(data);
            if (snd<=0) rez=0;
            else {
                byte[] recvbuf = new byte[100];
                int len = recvData(recvbuf);
                if (len>=1) {
                    if (len != 5) {
                        setError("Incorrect data length:" + len);
                    } else {
                        Log.e("RitzioBoard", "Keys :" + Integer.toHexString(recvbuf[1]) + " " + Integer.toHexString(recvbuf[2]) + " " + Integer.toHexString(recvbuf[3]) + " " + Integer.toHexString(recvbuf[4]));
                        // Assembled like getAllLamps, with byte 1 holding the lowest eight keys.
                        rez = ((long)(recvbuf[4] & 0xFF) << 24 | (recvbuf[3] & 0xFF) << 16 | (recvbuf[2] & 0xFF) << 8 | (recvbuf[1] & 0xFF));
                    }
                }
            }
        }
        return rez;
    }
    /**
     * Expects a three-byte reply and returns byte 2 sign-extended, so values above 127 come back
     * negative. Returns 0 if the board is not open or the send fails, and -1 on a length mismatch.
     */
    int getKey(int nkey){
        int rez = 0;
        if(isOpen){
            byte[] data = new byte[]{0x11,0};
            data[1] = (byte)nkey;
            int snd = sendData (data);
            if(snd>0) {
                byte[] recvbuf = new byte[100];
                int rec = recvData(recvbuf);
                if(rec!=3){
                    setError("Incorrect data length");
                    rez = -1;
                }else{
                    rez = recvbuf[2];
                }
            }
        }
        return rez;
    }

}
