/*
 * Stand-in for a USB audio DAC on the bus, which Robolectric lacks: attach() builds the device (a UAC2
 * DAC: an audio control interface with a clock source and a feature unit with volume, an audio
 * streaming interface whose alternate setting 1 has a 24-bit stereo isochronous OUT endpoint) and
 * puts it in Robolectric's UsbManager. Its connection answers the standard and UAC2 control requests
 * that the app sends: the configuration descriptor, the clock's rate (CUR and RANGE) and the feature
 * unit's master volume (CUR and RANGE), keeping the rate and volume it is set to.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDac extends ShadowUsbDeviceConnection {
    static final int AC = 0, AS = 1, CLOCK = 1, FEATURE = 3, OUT_EP = 0x01;
    public static final int RATE_MIN = 44100, RATE_MAX = 192000, VOLUME_MIN = -127 * 256, VOLUME_RES = 256;

    /** The DAC's state: its clock rate and master volume (1/256 dB). */
    public static int rate, volume;

    private static final byte[] CONFIG = config(new int[][] {
        {9, 4, AC, 0, 0, 1, 1, 0x20, 0},                                  // interface 0: audio control, UAC2
        {9, 0x24, 1, 0, 2, 8, 64, 0, 0},                                   // class header
        {8, 0x24, 0x0A, CLOCK, 3, 7, 0, 0},                                // clock source, programmable
        {17, 0x24, 2, 2, 1, 1, 0, CLOCK, 2, 3, 0, 0, 0, 0, 0, 0, 0},       // input terminal (USB streaming)
        {18, 0x24, 6, FEATURE, 2, 0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, // feature unit: master mute + volume, 2 channels
        {12, 0x24, 3, 4, 1, 3, 0, FEATURE, CLOCK, 0, 0, 0},                // output terminal (speaker)
        {9, 4, AS, 0, 0, 1, 2, 0x20, 0},                                   // interface 1 alt 0: no bandwidth
        {9, 4, AS, 1, 1, 1, 2, 0x20, 0},                                   // interface 1 alt 1
        {16, 0x24, 1, 2, 0, 1, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0},              // AS general: PCM, 2 channels
        {6, 0x24, 2, 1, 3, 24},                                            // format type I: 3-byte subslot, 24 bits
        {7, 5, OUT_EP, 5, 0, 2, 1},                                        // isochronous OUT, 512 bytes
        {8, 0x25, 1, 0, 0, 0, 0, 0},                                       // class endpoint
    });

    /** Plugs the DAC in; [permitted] as if the user had already allowed the app to use it. */
    public static UsbDevice attach(Context ctx, boolean permitted) {
        rate = 48000;
        volume = -20 * 256;
        UsbInterface control = new UsbInterface(AC, 0, "control", 1, 1, 0x20);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface idle = new UsbInterface(AS, 0, "idle", 1, 2, 0x20);
        idle.setEndpoints(new Parcelable[0]);
        UsbInterface stream = new UsbInterface(AS, 1, "stream", 1, 2, 0x20);
        stream.setEndpoints(new Parcelable[] {new UsbEndpoint(OUT_EP, 5, 512, 1)});
        UsbConfiguration c = new UsbConfiguration(1, "audio", 0x80, 50);
        c.setInterfaces(new Parcelable[] {control, idle, stream});
        UsbDevice dac = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Tests",
            "Test DAC", "1.0", new UsbConfiguration[] {c}, null, true, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dac, permitted);
        return dac;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        int entity = index >> 8, control = value >> 8, channel = value & 0xFF;
        boolean in = requestType == 0xA1, set = requestType == 0x21 && request == 1;
        if (requestType == 0x80 && request == 6 && value == 0x0200) return reply(CONFIG, buffer, length);
        if ((index & 0xFF) != AC || channel != 0) return -1;
        if (entity == CLOCK && control == 1) {
            if (in && request == 1) return reply(le(4, rate), buffer, length);
            if (in && request == 2) return reply(concat(le(2, 1), le(4, RATE_MIN), le(4, RATE_MAX), le(4, 1)), buffer, length);
            if (set && length == 4) {
                int hz = (int) le(buffer, 4);
                if (hz < RATE_MIN || hz > RATE_MAX) return -1;
                rate = hz;
                return 4;
            }
        }
        if (entity == FEATURE && control == 2) {
            if (in && request == 1) return reply(le(2, volume), buffer, length);
            if (in && request == 2) return reply(concat(le(2, 1), le(2, VOLUME_MIN), le(2, 0), le(2, VOLUME_RES)), buffer, length);
            if (set && length == 2) {
                int v = (short) le(buffer, 2);
                if (v < VOLUME_MIN || v > 0) return -1;
                volume = v;
                return 2;
            }
        }
        return -1;
    }

    private static int reply(byte[] data, byte[] buffer, int length) {
        int n = Math.min(data.length, length);
        System.arraycopy(data, 0, buffer, 0, n);
        return n;
    }

    private static byte[] le(int bytes, int v) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static long le(byte[] b, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) v |= (long) (b[i] & 0xFF) << (8 * i);
        return v;
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] config(int[][] descriptors) {
        int total = 9;
        for (int[] d : descriptors) total += d.length;
        byte[] b = new byte[total];
        int[] head = {9, 2, total & 0xFF, total >> 8, 2, 1, 0, 0x80, 50};
        int p = 0;
        for (int v : head) b[p++] = (byte) v;
        for (int[] d : descriptors) for (int v : d) b[p++] = (byte) v;
        return b;
    }
}
