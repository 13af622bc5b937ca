/*
 * Rebuilds pole status frames from read chunks of any size and decodes them into parameter
 * records. dataReceive splits the bytes into whole frames using the "##" header and the length
 * field, and queues them in datalist. decode checks one frame and either stores its values in
 * decoded or sets errormsg. getdata then moves decoded into r2 and the old r2 into r1, and the
 * getters read r2, so a reading becomes visible only after decode and getdata have both run.
 */
package com.pelledor.lib.chargingpole;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The pole's status frame: "##", length, reply command 0x41, address, status, VINs, readings,
 * BCC (XOR of bytes 2 to 57) and "*" CR LF. Numbers are unsigned, big-endian.
 */
public class rs485 {
    /**
     * The only length decode accepts: bytes 0 to 57 carry header, length, command, address, status
     * and data, then BCC at 58 and the three tail bytes at 59 to 61.
     */
    static final int FRAMELEN = 62;
    public List<byte[]> datalist = new ArrayList<byte[]>();
    public parameter r1 = new parameter();
    public parameter r2 = new parameter();
    Context context;
    /**
     * Bytes from earlier calls that do not yet form a whole frame.
     */
    byte[] rest = new byte[0];
    /**
     * The last frame that decoded successfully; a failed decode leaves it unchanged.
     */
    parameter decoded = new parameter();
    String errormsg = "";

    public rs485(Context context) {
        this.context = context;
    }

    /**
     * A non-static inner class, so each instance belongs to an rs485 object.
     */
    public class parameter {
        //1：啟動／2：充電運行／3：充電停止／4：故障／5：等待刷卡／6：待機／
        public int Status = 0;
        public String VIN1 = "";
        public String VIN2 = "";
        public String CarVIN = "";
        public double CarMile = 0;
        public int SOC = 0;
        public double Electriccurrent = 0;
        public double Voltage = 0;
        public double degree = 0;
        public long Card = 0;
        /**
         * Empty until getdata stamps the record.
         */
        public String datatime = "";
    }

    // cuts the frames out of what was read, keeping an incomplete one for the next read
    public void dataReceive(byte[] buf, int len) {
        // Puts the leftover bytes in front of the new ones; for example 10 leftover bytes and len
        // 60 give a 70-byte array.
        byte[] all = Arrays.copyOf(rest, rest.length + len);
        System.arraycopy(buf, 0, all, rest.length, len);
        int i = 0;
        // A header and length need 4 bytes, so a shorter tail, which may be half a header, stays
        // in rest for the next call.
        while (i + 4 <= all.length) {
            // Any byte that does not start "##" is skipped and dropped.
            if (all[i] != 0x23 || all[i + 1] != 0x23) {
                i++;
                continue;
            }
            // Big-endian, so the bytes 0x00 0x3E give 62.
            int length = (int) number(all, i + 2, 2);
            // A length under 8 cannot be a frame, so the "##" is treated as noise and the search
            // moves on by one byte to find the next header.
            if (length < 8) {
                i++;
                continue;
            }
            // The frame is not complete yet: stopping here makes rest begin at its header, and the
            // next call finishes it.
            if (i + length > all.length) break;
            // Frames of any length of 8 or more are cut out here; decode then rejects every length
            // but 62.
            datalist.add(Arrays.copyOfRange(all, i, i + length));
            i += length;
        }
        rest = Arrays.copyOfRange(all, i, all.length);
    }

    public boolean decode(byte[] frame) {
        // Checks run in this order: header, length, command, tail, BCC. The first failure sets
        // errormsg and returns false without touching decoded.
        if (frame.length < 4 || frame[0] != 0x23 || frame[1] != 0x23) {
            errormsg = "header error";
            return false;
        }
        // The length field and the array length must both be 62.
        if (number(frame, 2, 2) != FRAMELEN || frame.length != FRAMELEN) {
            errormsg = "length error";
            return false;
        }
        if (frame[4] != 0x41) {
            errormsg = "command error";
            return false;
        }
        if (frame[59] != 0x2A || frame[60] != 0x0D || frame[61] != 0x0A) {
            errormsg = "tail error";
            return false;
        }
        byte bcc = 0;
        // The XOR covers bytes 2 to 57, which are length, command, address and data; the header
        // and tail are left out.
        for (int i = 2; i < 58; i++) bcc ^= frame[i];
        if (bcc != frame[58]) {
            errormsg = "BCC error";
            return false;
        }
        parameter p = new parameter();
        p.Status = frame[6] & 0xFF;
        // VIN1 and VIN2 keep any padding they carry, while CarVIN is trimmed.
        p.VIN1 = new String(frame, 7, 8, StandardCharsets.US_ASCII);
        p.VIN2 = new String(frame, 15, 9, StandardCharsets.US_ASCII);
        p.CarVIN = new String(frame, 24, 17, StandardCharsets.US_ASCII).trim();
        // The four bytes hold tenths; a raw value of 123456 becomes 12345.6.
        p.CarMile = number(frame, 41, 4) / 10.0;
        p.SOC = frame[45] & 0xFF;
        // Two bytes in tenths, so current and voltage top out at 6553.5.
        p.Electriccurrent = number(frame, 46, 2) / 10.0;
        p.Voltage = number(frame, 48, 2) / 10.0;
        p.degree = number(frame, 50, 4) / 10.0;
        // Card is four unscaled bytes, up to 4294967295, which fits in a long.
        p.Card = number(frame, 54, 4);
        decoded = p;
        errormsg = "";
        return true;
    }

    /**
     * Builds an unsigned big-endian value; the & 0xFF stops negative bytes from spreading sign
     * bits. For example 0x01 0x2C gives 1*256+44 = 300.
     */
    static long number(byte[] b, int offset, int n) {
        long v = 0;
        for (int i = offset; i < offset + n; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    // r1 keeps the previous reading, r2 the decoded one stamped with the tablet's time
    public void getdata() {
        // r1 takes the record r2 held. r2 becomes the very object decoded refers to, so the time
        // stamp lands on decoded as well.
        r1 = r2;
        r2 = decoded;
        r2.datatime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String getErrormsg() {
        return errormsg;
    }

    public int getStatus() {
        return r2.Status;
    }

    public String getVIN1() {
        return r2.VIN1;
    }

    public String getVIN2() {
        return r2.VIN2;
    }

    public String getCarVIN() {
        return r2.CarVIN;
    }

    public double getCarMile() {
        return r2.CarMile;
    }

    public int getSOC() {
        return r2.SOC;
    }

    public double getElectriccurrent() {
        return r2.Electriccurrent;
    }

    public double getVoltage() {
        return r2.Voltage;
    }

    public double getDegree() {
        return r2.degree;
    }

    public long getCard() {
        return r2.Card;
    }
}
