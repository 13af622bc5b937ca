/*
 * Holds one shared set of settings, lists and flags that other classes read and fill through plain
 * getters and setters, along with helpers they share. testNetwork caches its answer in Connected,
 * so isConnected reports the result of the last check without asking the system again. writelog
 * appends timestamped lines to one file per day under the log path, and writeexception and
 * sendSound send their failures there. saveUrl copies one URL into a file, and findethip records
 * the IPv4 address of eth0 whenever it changes.
 */
package com.pelledor.lib.chargingpole;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The app's shared state: the settings of config.txt and wifi.txt, the pole and station lists,
 * the network state, and the device log under getLogpath()+"devicelog/".
 */
public class GlobalVariable extends Application {
    private String IMEI = "";
    private String Provider = "";
    private String Pcode = "";
    private String Operatorcode = "";
    private String Operatorname = "";
    private String Tablet = "";
    private String Deviceip = "";
    private String ServerIP = "";
    /**
     * Starts as a fixed host and keeps it until setFtpIP replaces it.
     */
    private String FtpIP = "203.0.113.10";
    private String SSID = "";
    private String PW = "";
    private String TYPE = "";
    private int Devicenumber = 0;
    private boolean Isgetip = false;
    /**
     * Getipthok starts true, while the other three flags start false.
     */
    private boolean Getipthok = true;
    private boolean Ckip = false;
    private boolean Connected = false;
    /**
     * Last IPv4 address seen on eth0, empty until findethip finds one; findethip compares against
     * it so each change is logged once.
     */
    private String ethip = "";
    /**
     * The list getters below return these same objects, not copies, so a caller that adds to or
     * clears a list changes the shared state every other caller sees.
     */
    private ArrayList<String> poleIplist = new ArrayList<String>();
    private ArrayList<String> Vinlist = new ArrayList<String>();
    private ArrayList<String> Pidlist = new ArrayList<String>();
    private ArrayList<String> Pidnamelist = new ArrayList<String>();
    private ArrayList<String> OperatorCodelist = new ArrayList<String>();
    private ArrayList<String> OperatorNamelist = new ArrayList<String>();
    private ArrayList<String> Tablet_namelist = new ArrayList<String>();
    private ArrayList<String> Stationiplist = new ArrayList<String>();

    public String getIMEI() { return IMEI; }
    public void setIMEI(String IMEI) { this.IMEI = IMEI; }
    public String getProvider() { return Provider; }
    public void setProvider(String provider) { Provider = provider; }
    public String getPcode() { return Pcode; }
    public void setPcode(String pcode) { Pcode = pcode; }
    public String getOperatorcode() { return Operatorcode; }
    public void setOperatorcode(String operatorcode) { Operatorcode = operatorcode; }
    public String getOperatorname() { return Operatorname; }
    public void setOperatorname(String operatorname) { Operatorname = operatorname; }
    public String getTablet() { return Tablet; }
    public void setTablet(String tablet) { Tablet = tablet; }
    public String getDeviceip() { return Deviceip; }
    public void setDeviceip(String deviceip) { Deviceip = deviceip; }
    public String getServerIP() { return ServerIP; }
    public void setServerIP(String serverIP) { ServerIP = serverIP; }
    // the FTP server that takes the zipped logs
    public String getFtpIP() { return FtpIP; }
    public void setFtpIP(String ftpIP) { FtpIP = ftpIP; }
    public String getSSID() { return SSID; }
    public void setSSID(String SSID) { this.SSID = SSID; }
    public String getPW() { return PW; }
    public void setPW(String PW) { this.PW = PW; }
    public String getTYPE() { return TYPE; }
    public void setTYPE(String TYPE) { this.TYPE = TYPE; }
    public int getDevicenumber() { return Devicenumber; }
    public void setDevicenumber(int devicenumber) { Devicenumber = devicenumber; }
    public boolean isIsgetip() { return Isgetip; }
    public void setIsgetip(boolean isgetip) { Isgetip = isgetip; }
    public boolean isGetipthok() { return Getipthok; }
    public void setGetipthok(boolean getipthok) { Getipthok = getipthok; }
    public boolean isCkip() { return Ckip; }
    public void setCkip(boolean ckip) { Ckip = ckip; }
    public ArrayList<String> getpoleIplist() { return poleIplist; }
    public ArrayList<String> getVinlist() { return Vinlist; }
    public ArrayList<String> getPidlist() { return Pidlist; }
    public ArrayList<String> getPidnamelist() { return Pidnamelist; }
    public ArrayList<String> getOperatorCodelist() { return OperatorCodelist; }
    public ArrayList<String> getOperatorNamelist() { return OperatorNamelist; }
    public ArrayList<String> getTablet_namelist() { return Tablet_namelist; }
    public ArrayList<String> getStationiplist() { return Stationiplist; }

    /**
     * Reads versionName from the package manager; any failure prints the trace and returns an
     * empty string.
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every log and data path is built from this root, which is the external storage directory
     * with "/chargingpole/" added.
     */
    public String getLogpath() {
        return Environment.getExternalStorageDirectory().getPath() + "/chargingpole/";
    }

    /**
     * Synchronized so that lines from different threads are not mixed within a file. One Date
     * supplies both the file name and the line stamp, so a line written just after midnight goes
     * into the new day's file with a matching stamp.
     */
    public synchronized void writelog(String msg) {
        Date now = new Date();
        try {
            // The file name is the day in yyyy-MM-dd form plus ".txt", so each day gets its own
            // file.
            File file = new File(getLogpath() + "devicelog/", new SimpleDateFormat("yyyy-MM-dd").format(now) + ".txt");
            // Creates devicelog/ and any missing parents on the first write.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Opened in append mode so the day's earlier lines are kept; the file is opened and
            // closed again on every call.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + msg + "\n").getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the whole stack trace into a string and writes it as one log entry that spans
     * several lines.
     */
    public void writeexception(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        writelog(sw.toString());
    }

    public boolean testNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network counts as not connected; the result is also stored for
        // isConnected.
        Connected = info != null && info.isConnected();
        return Connected;
    }

    public boolean isConnected() {
        return Connected;
    }

    /**
     * Asks about the Ethernet network directly, whatever the active network is, and leaves
     * Connected unchanged.
     */
    public boolean testoutsidenetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return info != null && info.isConnected();
    }

    public void findethip() {
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            // A device without eth0 returns quietly and logs nothing.
            if (eth == null) return;
            for (InetAddress address : Collections.list(eth.getInetAddresses())) {
                // Only IPv4 addresses count. One that equals ethip is skipped, so repeated calls
                // do not fill the log, and if eth0 has several IPv4 addresses each differing one
                // overwrites ethip in turn.
                if (address instanceof Inet4Address && !address.getHostAddress().equals(ethip)) {
                    ethip = address.getHostAddress();
                    writelog("eth ip:" + ethip);
                }
            }
        } catch (Exception e) {
            writeexception(e);
        }
    }

    /**
     * Connect and read timeouts are 5 seconds each. Any status other than 200 throws an
     * IOException naming the URL and code before the target file is opened, so a refused download
     * creates no file.
     */
    public void saveUrl(String path, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        FileOutputStream out = new FileOutputStream(path);
        // Copies in 4096-byte chunks until read returns -1.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
    }

    /**
     * The completion listener releases the player once the sound ends. Any failure, including
     * create returning null, is logged through the application context, which must be a
     * GlobalVariable for the cast to work.
     */
    public static void sendSound(Context context, int resId) {
        try {
            MediaPlayer mp = MediaPlayer.create(context, resId);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            ((GlobalVariable) context.getApplicationContext()).writeexception(e);
        }
    }
}
