/*
 * Builds 62-byte status frames by hand and feeds them to rs485 without Robolectric. dataReceive
 * cuts a byte stream into frames in datalist and keeps partial bytes between calls. decode checks
 * one frame and stores its values, giving false and an error text on a failed check. getdata then
 * moves the readings, with the previous one kept in r1 and the newest in r2.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The pole's status frame: its layout, checks and values. */
public class rs485Test {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty datalist.
     */
    rs485 rs = new rs485(null);

    // status 2, SOC 77, 150.0 A, 650.0 V, 12.3 kWh, 12345.6 km, card 1234567
    static byte[] frame(int status) {
        // Layout: header bytes 0 and 1, the length 62 at byte 3, the command at byte 4, the status
        // at byte 6, a 17-byte VIN and a 17-byte car VIN from byte 7, big-endian numbers from byte
        // 41, the BCC at byte 58 and three tail bytes.
        byte[] f = new byte[62];
        f[0] = f[1] = 0x23;
        f[3] = 62;
        f[4] = 0x41;
        f[5] = 1;
        f[6] = (byte) status;
        System.arraycopy("VIN00000000000001CAR00000000000001".getBytes(StandardCharsets.US_ASCII), 0, f, 7, 34);
        // Values are stored in tenths: 123456 reads as 12345.6 km, 1500 as 150.0 A, 6500 as 650.0
        // V and 123 as 12.3 kWh.
        put(f, 41, 4, 123456);
        f[45] = 77;
        put(f, 46, 2, 1500);
        put(f, 48, 2, 6500);
        put(f, 50, 4, 123);
        put(f, 54, 4, 1234567);
        seal(f);
        f[59] = 0x2A;
        f[60] = 0x0D;
        f[61] = 0x0A;
        return f;
    }

    static void put(byte[] f, int offset, int n, long v) {
        // Writes big-endian. For example, put(f, 46, 2, 1500) with 1500 = 0x05DC sets f[46] = 0x05
        // and f[47] = 0xDC.
        for (int i = offset + n - 1; i >= offset; i--, v >>= 8) f[i] = (byte) v;
    }

    static byte[] seal(byte[] f) {
        // Zeroing first keeps the old BCC out of the XOR of bytes 2 to 57. Tests that edit a byte
        // call seal so that only the check under test fails.
        f[58] = 0;
        for (int i = 2; i < 58; i++) f[58] ^= f[i];
        return f;
    }

    static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    @Test
    public void framesAreCutAcrossReadsAndGarbage() {
        byte[] a = frame(2), b = frame(6);
        // The three leading bytes include a lone 0x23 that is not a header. The first 40 bytes
        // hold only 37 bytes of frame a, so nothing is complete until the rest arrives.
        byte[] stream = join(new byte[]{0x01, 0x23, 0x00}, a, b);
        rs.dataReceive(stream, 40);
        assertTrue(rs.datalist.isEmpty());
        rs.dataReceive(Arrays.copyOfRange(stream, 40, stream.length), stream.length - 40);
        assertEquals(2, rs.datalist.size());
        assertArrayEquals(a, rs.datalist.get(0));
        assertArrayEquals(b, rs.datalist.get(1));
    }

    @Test
    public void aHeaderWithTooShortALengthIsSkipped() {
        byte[] a = frame(2);
        // The 23 23 pair at the front claims a length of 4 and is skipped; the real frame after it
        // is still found.
        rs.dataReceive(join(new byte[]{0x23, 0x23, 0x00, 0x04}, a), a.length + 4);
        assertEquals(1, rs.datalist.size());
        assertArrayEquals(a, rs.datalist.get(0));
    }

    @Test
    public void decodeReadsEveryField() {
        assertTrue(rs.decode(frame(2)));
        rs.getdata();
        assertEquals(2, rs.getStatus());
        // The 17-character VIN is split into its first 8 and last 9 characters.
        assertEquals("VIN00000", rs.getVIN1());
        assertEquals("000000001", rs.getVIN2());
        assertEquals("CAR00000000000001", rs.getCarVIN());
        assertEquals(12345.6, rs.getCarMile(), 1e-9);
        assertEquals(77, rs.getSOC());
        assertEquals(150.0, rs.getElectriccurrent(), 1e-9);
        assertEquals(650.0, rs.getVoltage(), 1e-9);
        assertEquals(12.3, rs.getDegree(), 1e-9);
        assertEquals(1234567, rs.getCard());
        assertTrue(rs.r2.datatime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void eachFailedCheckIsNamed() {
        byte[] f = frame(2);
        // The frame is not resealed, so the BCC is wrong too. Only "header error" is reported, so
        // the header is checked before the BCC.
        f[0] = 0x24;
        assertFalse(rs.decode(f));
        assertEquals("header error", rs.getErrormsg());
        assertFalse(rs.decode(Arrays.copyOf(frame(2), 61)));
        assertEquals("length error", rs.getErrormsg());
        f = frame(2);
        f[4] = 0x40;
        // Resealed, so only the command byte fails.
        assertFalse(rs.decode(seal(f)));
        assertEquals("command error", rs.getErrormsg());
        f = frame(2);
        // Byte 59 lies outside the BCC range of 2 to 57, so the BCC still matches and only the
        // tail fails.
        f[59] = 0x2B;
        assertFalse(rs.decode(f));
        assertEquals("tail error", rs.getErrormsg());
        f = frame(2);
        // A changed SOC without resealing breaks only the BCC.
        f[45] = 78;
        assertFalse(rs.decode(f));
        assertEquals("BCC error", rs.getErrormsg());
    }

    @Test
    public void r1KeepsThePreviousReading() {
        // Each decode and getdata pair moves the previous r2 into r1.
        rs.decode(frame(6));
        rs.getdata();
        rs.decode(frame(2));
        rs.getdata();
        assertEquals(6, rs.r1.Status);
        assertEquals(2, rs.r2.Status);
        assertEquals(2, rs.getStatus());
    }
}
