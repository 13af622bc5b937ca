/*
 * Sends a charging station's status and charging records to a server on port 20184 as JSON over
 * HTTP, reads the station and pillar lists back from it, and uploads zipped device logs by FTP.
 * Each public entry method starts a small Thread subclass that calls the matching blocking method,
 * so callers return at once while the network work runs on its own thread. All shared state sits
 * in the application-wide GlobalVariable: the server IP, IMEI, tablet name, pillar IP, VIN and pid
 * lists, counters and ready flags. The list lookups clear and refill those lists and rewrite
 * ip.txt. Failed charging-record and mapping posts are appended to temp.txt as semicolon lines,
 * and the isupdatedzip field carries the FTP upload check from connectftp back to zipfile.
 */
package com.pelledor.lib.chargingpole;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;

public class httpthread {

    /**
     * The Context passed in; it is cast both to the callback and, through its application context,
     * to GlobalVariable.
     */
    Context context;

    /**
     * Application-level store that every method reads and writes, so values set by one worker
     * thread are seen by the others.
     */
    GlobalVariable globalVariable;
    /**
     * Timestamp format used only by sendPostgetstation; other methods build their own local
     * formatter instead.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reset to false at the start of each zipfile run and set to true by connectftp only when the
     * server lists a file with the zip's name and exact byte size; zipfile reads it afterwards to
     * decide whether to delete the source logs.
     */
    boolean isupdatedzip = false;
    /**
     * The Context must implement datacallback and its application must be a GlobalVariable,
     * otherwise a ClassCastException is thrown here.
     */
    public httpthread(Context c){
        context = c;
        datacallback = (datacallback) context;
        globalVariable = (GlobalVariable) context.getApplicationContext();
    }

    /**
     * Starts the endless hourly status loop; each call starts another independent loop.
     */
    public void devicepost(){
        devicepostthread t = new devicepostthread();
        t.start();
    }
    public class devicepostthread extends Thread{
        public void run() {
            super.run();
            // The loop has no exit condition, so the thread runs for the life of the process.
            while (true) {
                // When the connection check fails, the hour passes with only a log line; no retry
                // happens before the next pass.
                if(globalVariable.isConnected()) {
                    sendPostgetstation();
                    // Written after sendPostgetstation returns, which catches its own errors, so
                    // this line appears even when the post failed.
                    globalVariable.writelog(globalVariable.getIMEI() + ";" + globalVariable.getVersion() + ";" +globalVariable.getTablet()+
                            "; devicepost ok");
                    // The label is provider, a space, then operator name and tablet name joined
                    // with no separator; the call runs on this worker thread, not the UI thread.
                    datacallback.setstationUI(globalVariable.getProvider()+" "+globalVariable.getOperatorname()+ globalVariable.getTablet());
                    // Upload runs on a separate thread, so zipping and FTP overlap with this
                    // thread's sleep and do not delay the next pass.
                    sendftp();
                }else{
                    globalVariable.writelog("devicepost fail");
                }
                // An interrupt is logged and the loop continues at once with the next pass instead
                // of stopping.
                try {
                    sleep(3600000);//每小時
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }

    /**
     * Posts one device status record and logs each line of the reply; every failure, including an
     * HTTP error status, ends in the catch block and is only logged.
     */
    public void sendPostgetstation() {
        try {
            Date date = new Date();
            // The host comes from GlobalVariable at each call, so a server IP changed by
            // setserverip applies to the next post.
            URL urlPost = new URL("http://" + globalVariable.getServerIP() + ":20184/api/Charging/ChargingDeviceStatus");
            Log.d("chargingpole", "URL " + urlPost);
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            // Five seconds each for connecting and for waiting on data; a slower server raises a
            // timeout that the catch block logs.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("IMEI",globalVariable.getIMEI());
            jsonParam.put("status_date",sdFormat.format(date));
            // The pillar count is whatever the last getip or getstationip run left in
            // GlobalVariable, zero if they cleared the lists and found no usable entry.
            jsonParam.put("charging_pillar_count",globalVariable.getDevicenumber());
            jsonParam.put("software_version","V"+globalVariable.getVersion());
            Log.d("chargingpole", ""+jsonParam);
            // try-with-resources closes the request body stream once the UTF-8 bytes are written.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // getResponseCode sends the request and waits for the reply; the later stream calls
            // reuse that reply.
            Log.d("chargingpole", conn.getResponseCode() + ";" + conn.getResponseMessage() + ";"+conn.getErrorStream());

            // For a status of 400 or above HttpURLConnection throws here, so only successful
            // replies are read and logged.
            InputStream in= conn.getInputStream();
            if (in!=null) {
                InputStreamReader tmp=new InputStreamReader(in,  "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = null;
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole",data);
                    globalVariable.writelog(" ChargingDeviceStatus "+data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Zipping and upload run on a new thread so the status loop is not blocked by file and FTP
     * work.
     */
    public void sendftp(){
        ftpthread t = new ftpthread();
        t.start();
    }
    public class ftpthread extends Thread{
        public void run() {
            super.run();

            try {
                zipfile();
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
    }

    /**
     * Zips every log in devicelog/ except today's, uploads the zip, and deletes the source logs
     * only when the upload was verified by size.
     */
    public void zipfile() {
        Date date = new Date();
        // Shadows the field; the compact yyyyMMdd form is used only in the zip file name.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
        // The dashed yyyy-MM-dd form is matched against log file names to find today's logs.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // Cleared before any upload so a success from an earlier run cannot cause logs to be
        // deleted now.
        isupdatedzip = false;
        try {
            // listFiles returns null when the directory is missing; the sort then throws and the
            // outer catch logs it.
            File[] filedata = new File(globalVariable.getLogpath()+"devicelog/").listFiles();
                // Newest first, so entries are added to the zip from the most recent to the
                // oldest.
                Arrays.sort(filedata, new Comparator<File>() {//檔案修改時間新->舊排序
                    @Override
                    public int compare(File f1, File f2) {
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0)
                            return -1;
                        else if (diff == 0)
                            return 0;
                        else
                            return 1;
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                });
            // With zero or one file nothing is zipped, uploaded or deleted.
            if(filedata.length>1) {
                // The zip is created after the listing, so it is not in filedata and is not added
                // to itself.
                File file = new File(globalVariable.getLogpath() + "devicelog/" + globalVariable.getIMEI() + "_Charging_" + sdFormat.format(date) + ".zip");
                // From here the zip holds the file open until out.close below.
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
                for (int i = 0; i < filedata.length; i++) {
                    Log.d("chargingpole", "filedata " + filedata[i].getName() + ";" + filedata[i].getAbsolutePath());
                    // A plain substring test, so any file whose name contains today's dashed date
                    // is left out and kept.
                    if (!filedata[i].getName().contains(sf.format(date))) {//略過app執行的檔案
                        FileInputStream fis = new FileInputStream(filedata[i]);
                        Log.d("chargingpole", "zipfile " + filedata[i].getName());
                        out.putNextEntry(new ZipEntry(filedata[i].getName()));
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        byte[] buffer = new byte[1024];
                        while ((len = fis.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        Log.d("chargingpole", "zipfile end");
                        // The input is closed before closeEntry so each log is released before the
                        // next entry starts.
                        fis.close();
                        out.closeEntry();
                    }
                }
                // Closing writes the zip directory; the file's length is only final after this.
                out.close();
                if (file.length() > 0) {
                    // connectftp deletes the local zip itself once it has tried the upload, and
                    // sets isupdatedzip on a verified upload.
                    connectftp(file);
                } else {
                    file.delete();
                }

                // Only true after a verified upload, so on any FTP failure all older logs stay in
                // place for the next hourly attempt.
                if (isupdatedzip) {
                    for (int i = 0; i < filedata.length; i++) {
                        // Uses the same today filter as the zipping loop, so exactly the files
                        // that went into the zip are deleted.
                        if (!filedata[i].getName().contains(sf.format(date))) {
                            Log.d("chargingpole", "delete log file " + filedata[i].getName() + " " + filedata[i].delete());
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Returns false when connect, login or the reply code fails, or on any exception; otherwise it
     * returns true even if the store failed, so success is signalled by isupdatedzip instead.
     */
    public boolean connectftp(File file) {
        FTPClient ftpClient = new FTPClient();

        FileInputStream fis = null;
        Date date = new Date();
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyyMM");
        boolean loginResult = false;
        try {
            // FTP.DEFAULT_PORT is 21.
            ftpClient.connect(globalVariable.getFtpIP(), FTP.DEFAULT_PORT);

            loginResult = ftpClient.login("FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
            Log.d("chargingpole", "FTP loginResult:" + loginResult);
            // Reply code of the last command, the login, checked together with the login result.
            int returnCode = ftpClient.getReplyCode();
            Log.d("chargingpole", "FTP returnCode:" + returnCode);
            Log.d("chargingpole", "FTPReply isPositiveCompletion:" + FTPReply.isPositiveCompletion(returnCode));
            if (!loginResult || !FTPReply.isPositiveCompletion(returnCode)) {
                return false;
            } else {
                // Starting from the root, the upload path is built as Charging/LOG/IMEI/yyyyMM,
                // each level entered when it exists or created and then entered.
                ftpClient.changeWorkingDirectory("/");
                // cwd returns the raw reply code; FILE_ACTION_OK is 250, the reply for a
                // successful directory change.
                if (ftpClient.cwd("Charging") == FTPReply.FILE_ACTION_OK) {
                    ftpClient.changeWorkingDirectory("Charging");
                    Log.d("chargingpole", "changeWorkingDirectory-"+"Charging");
                } else {
                    ftpClient.makeDirectory("Charging");
                    Log.d("chargingpole", "makeDirectory-"+"Charging");
                    ftpClient.changeWorkingDirectory("Charging");
                }


                if (ftpClient.cwd("LOG") == FTPReply.FILE_ACTION_OK) {
                    ftpClient.changeWorkingDirectory("LOG");
                    Log.d("chargingpole", "changeWorkingDirectory-LOG");
                } else {
                    ftpClient.makeDirectory("LOG");
                    Log.d("chargingpole", "makeDirectory-LOG");
                    ftpClient.changeWorkingDirectory("LOG");
                }

                if (ftpClient.cwd(globalVariable.getIMEI()) == FTPReply.FILE_ACTION_OK) {
                    ftpClient.changeWorkingDirectory(globalVariable.getIMEI());
                    Log.d("chargingpole", "changeWorkingDirectory-"+globalVariable.getIMEI());
                } else {
                    ftpClient.makeDirectory(globalVariable.getIMEI());
                    Log.d("chargingpole", "makeDirectory-"+globalVariable.getIMEI());
                    ftpClient.changeWorkingDirectory(globalVariable.getIMEI());
                }
                // One folder per month, named by the six-digit year and month, so uploads of the
                // same month share a directory.
                if (ftpClient.cwd(sdFormat1.format(date)) == FTPReply.FILE_ACTION_OK) {
                    ftpClient.changeWorkingDirectory(sdFormat1.format(date));
                    Log.d("chargingpole", "changeWorkingDirectory-"+sdFormat1.format(date));
                } else {
                    ftpClient.makeDirectory(sdFormat1.format(date));
                    Log.d("chargingpole", "makeDirectory-"+sdFormat1.format(date));
                    ftpClient.changeWorkingDirectory(sdFormat1.format(date));
                }

                Log.d("chargingpole", "path " + ftpClient.printWorkingDirectory());
                Log.d("chargingpole", "zipfile " + file.getName());
                globalVariable.writelog(" ftp: path " + ftpClient.printWorkingDirectory()+";zipfile "+file.getName());
                // Passive mode makes this side open the data connection, which works when the
                // device is behind NAT or a firewall.
                ftpClient.enterLocalPassiveMode();//被動模式

                ftpClient.setControlEncoding("UTF-8");
                // Binary mode sends the zip bytes unchanged; ASCII mode could alter line-end bytes
                // and break the size check.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                fis = new FileInputStream(file);
                // The boolean from storeFile is only logged; the size check below decides whether
                // the upload counts.
                Log.d("chargingpole", "updata: " + ftpClient.storeFile(file.getName(), fis));
                Log.d("chargingpole", "FTPReply isPositiveCompletion:" + ftpClient.getReplyCode());
                // Lists the current remote directory and matches the zip by name and exact byte
                // length; only a full match sets isupdatedzip.
                FTPFile[] ftpfiles = ftpClient.listFiles();
                for(int i = 0; i<ftpfiles.length;i++) {
                    if(ftpfiles[i].getName().equals(file.getName())){
                        if(ftpfiles[i].getSize()==file.length()){
                            isupdatedzip = true;
                        }
                    }
                }

                // The local zip is removed whether or not the upload was verified; the source logs
                // are still on disk for the next run.
                boolean isdel = file.delete();
                globalVariable.writelog(" ftp: OK? " + isupdatedzip+" delete "+isdel);
                Log.d("chargingpole", "zipfile delete "+isdel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
            return false;
        }finally{
            try {
                //  關閉檔案和中斷連結
                if (fis != null) {
                    fis.close();
                }
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d("chargingpole", "FTPUploadFile disconnect Single File error:" + e);
            }
        }
        return true;
    }

    /**
     * Each call posts one pillar status on its own thread; the ten values are passed in as given.
     */
    public void heartpost(String VIN, String IP, String status, String V, String I, String SOC, String busVIN, String mileages, String card,String chargingvalue){
        heartpostthread t = new heartpostthread(VIN, IP, status, V, I, SOC, busVIN, mileages, card,chargingvalue);
        t.start();
    }
    /**
     * Holds one copy of the arguments per thread, so concurrent posts for different pillars do not
     * mix values.
     */
    public class heartpostthread extends Thread{

        String Vin="";
        String Ip="";
        String Status="";
        String v = "";
        String i = "";
        String soc = "";
        String BusVIN = "";
        String Mileages = "";
        String Card = "";
        String CV = "";
        public heartpostthread(String VIN, String IP, String status, String V, String I, String SOC, String busVIN, String mileages, String card,String chargingvalue){
            Vin = VIN;
            Ip = IP;
            Status = status;
            v = V;
            i = I;
            soc = SOC;
            BusVIN = busVIN;
            Mileages = mileages;
            Card = card;
            CV = chargingvalue;
        }

        public void run() {
            super.run();
            sendPostheart(Vin, Ip, Status, v, i, soc, BusVIN, Mileages, Card,CV);
        }
    }

    /**
     * Posts one pillar status record; the values go into the JSON as strings under the server's
     * key names, stamped with the current time.
     */
    public void sendPostheart(String VIN, String IP, String status, String V, String I, String SOC, String busVIN, String mileages, String card,String chargingvalue) {
        try {
            SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/Charging/ChargingPillarStatus");
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("VIN_charging_pillar", VIN);
            jsonParam.put("status_date", sdFormat1.format(date));
            jsonParam.put("IP", IP);
            jsonParam.put("charging_pillar_status", status);
            jsonParam.put("battery_voltage", V);
            jsonParam.put("battery_total_current", I);
            jsonParam.put("battery_SOC", SOC);
            jsonParam.put("VIN_bus_no", busVIN);
            jsonParam.put("total_mileages", mileages);
            jsonParam.put("card_no", card);
            jsonParam.put("charging_value", chargingvalue);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            Log.d("chargingpole", conn.getResponseCode() + ";" + conn.getResponseMessage() + ";"+conn.getErrorStream());

            // A 4xx or 5xx status throws here and goes to the catch block; nothing is queued for
            // retry in this method.
            InputStream in= conn.getInputStream();
            if (in!=null) {
                InputStreamReader tmp=new InputStreamReader(in,  "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = null;
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole",data);
                    globalVariable.writelog(IP+" ChargingPillarStatus"+data);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The pillar IP is logged with the error so the failing pillar can be found in the
            // log.
            globalVariable.writelog(IP+" ChargingPillarStatus error");
            globalVariable.writeexception(e);
        }
    }



    /**
     * Posts one finished charging record on its own thread; the twelve values are kept in the
     * thread and passed on unchanged.
     */
    public void chargingdata(String provider, String data_provider_code, String charging_pid, String charging_vin, String charging_gun_gid, String bus_no, String mileage, String start_time, String end_time, String charging_value, String S_SOC, String E_SOC){
        chargingdatathread t = new chargingdatathread(provider, data_provider_code, charging_pid, charging_vin, charging_gun_gid, bus_no, mileage, start_time, end_time, charging_value, S_SOC, E_SOC);
        t.start();
    }
    public class chargingdatathread extends Thread{

        String thprovider="";
        String thdata_provider_code="";
        String thcharging_pid="";
        String thcharging_vin="";
        String thcharging_gun_gid="";
        String thbus_vin="";
        String thmileage="";
        String thstart_time="";
        String thend_time="";
        String thcharging_value="";
        String thS_SOC="";
        String thE_SOC="";
        public chargingdatathread(String provider, String data_provider_code, String charging_pid, String charging_vin, String charging_gun_gid, String bus_vin, String mileage, String start_time, String end_time, String charging_value, String S_SOC, String E_SOC){
            thprovider = provider;
            thdata_provider_code = data_provider_code;
            thcharging_pid = charging_pid;
            thcharging_vin = charging_vin;
            thcharging_gun_gid = charging_gun_gid;
            thbus_vin = bus_vin;
            thmileage = mileage;
            thstart_time = start_time;
            thend_time = end_time;
            thcharging_value = charging_value;
            thS_SOC = S_SOC;
            thE_SOC = E_SOC;
        }

        public void run() {
            super.run();
            sendChargingData(thprovider, thdata_provider_code, thcharging_pid, thcharging_vin, thcharging_gun_gid, thbus_vin, thmileage, thstart_time, thend_time,thcharging_value,thS_SOC,thE_SOC);
        }
    }
    /**
     * Posts a charging record and appends it to temp.txt whenever the server refuses it or any
     * step fails; every path returns 0, so the result carries no status.
     */
    public int sendChargingData(String provider, String data_provider_code, String charging_pid, String charging_vin, String charging_gun_gid, String bus_vin, String mileage, String start_time, String end_time,String charging_value, String S_SOC, String E_SOC) {
        try {
            URL urlPost = new URL("http://" + globalVariable.getServerIP() + ":20184/api/Charging/ChargingData");
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("provider", provider);
            jsonParam.put("data_provider_code", data_provider_code);
            jsonParam.put("charging_pid", charging_pid);
            jsonParam.put("VIN_charging", charging_vin);
            jsonParam.put("charging_gun_gid", charging_gun_gid);
            jsonParam.put("VIN_bus", bus_vin);
            jsonParam.put("mileage", mileage);
            jsonParam.put("start_time", start_time);
            jsonParam.put("end_time", end_time);
            jsonParam.put("charging_value", charging_value);
            jsonParam.put("S_SOC", S_SOC);
            jsonParam.put("E_SOC", E_SOC);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                // The full body is logged before it is sent, so the log holds the record even if
                // the send then fails.
                globalVariable.writelog(charging_vin + "ChargingData send: " + jsonParam.toString());
                os.write(input, 0, input.length);
            }
            // Sends the request; the stream choice below depends on whether the server returned an
            // error body.
            Log.d("chargingpole", conn.getResponseCode() + ";" + conn.getResponseMessage());
            boolean istemp = false;
            // a refusal may come with a normal status code, so the answer is read either way
            InputStream in2 = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
            if (in2 == null) {
                return 0;
            } else {
                InputStreamReader tmp = new InputStreamReader(in2, "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = "";
                String result = "";
                // Every line is logged, but only the last one is kept and parsed, so the reply is
                // expected on one line as a JSON array.
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole", "``````` " + data);
                    result = data;
                    globalVariable.writelog(charging_vin + " ChargingData return: " + result);
                }
                // An empty or non-JSON reply throws here and reaches the outer catch, which queues
                // the record the same way.
                JSONArray Jt1 = new JSONArray(result);
                JSONObject object = new JSONObject(Jt1.get(0).toString());

                // Only an exact match with the fixed message counts as accepted; the empty branch
                // means nothing more is done.
                if (object.get("ReturnMessage").toString().equals("成功") || istemp) {

                } else {
                    // Any other ReturnMessage queues the record as ChargingData followed by the
                    // twelve values in parameter order, each after a semicolon, ending in a
                    // newline.
                    try {
                        File temfile = new File(globalVariable.getLogpath(), "temp.txt");
                        if (!temfile.exists()) {
                            temfile.createNewFile();
                        }
                        // Append mode keeps earlier queued records; a new file is created when the
                        // first record is queued.
                        FileOutputStream mFile = new FileOutputStream(temfile, true);
                        mFile.write(("ChargingData;" + provider + ";" + data_provider_code + ";" + charging_pid + ";" + charging_vin + ";" + charging_gun_gid + ";" + bus_vin + ";" + mileage + ";" + start_time + ";" + end_time + ";" + charging_value + ";" + S_SOC + ";" + E_SOC + "\n").getBytes());
                        mFile.flush();
                        // sync forces the bytes to storage before close, so a queued record
                        // survives a power loss right after the write.
                        mFile.getFD().sync();
                        mFile.close();
                        return 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            globalVariable.writelog(charging_vin+ "ChargingData error");
            globalVariable.writeexception(e);
            boolean istemp = false;
            if(!istemp) {
                try {
                    File temfile = new File(globalVariable.getLogpath(), "temp.txt");
                    if (!temfile.exists()) {
                        temfile.createNewFile();
                    }
                    FileOutputStream mFile = new FileOutputStream(temfile, true);
                    mFile.write(("ChargingData;" + provider + ";" + data_provider_code + ";" + charging_pid + ";" + charging_vin + ";" + charging_gun_gid + ";" + bus_vin + ";" + mileage + ";" + start_time + ";" + end_time + ";" + charging_value + ";" + S_SOC + ";" + E_SOC + "\n").getBytes());
                    mFile.flush();
                    mFile.getFD().sync();
                    mFile.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Refreshes the pillar list for this tablet on a worker thread.
     */
    public void ip(){
        ipthread t = new ipthread();
        t.start();
    }
    public class ipthread extends Thread{
        public void run() {
            super.run();
            getstationip();
            // Set after getstationip returns whether or not the lookup succeeded, so it marks that
            // an attempt finished, not that lists were filled.
            globalVariable.setCkip(true);
        }
    }

    /**
     * Loads the pillar IP and VIN list for this device by IMEI; a reply object carrying ReturnCode
     * leaves the lists untouched.
     */
    public void getip() {
        try {
            // The IMEI is appended to the query string without URL encoding.
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/Charging/VINInformation?IMEI="+globalVariable.getIMEI());
            Log.d("chargingpole", "URL " + urlPost);
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);//連線逾時時間 單位為毫秒
            conn.setReadTimeout(5000);//讀取逾時時間 單位為毫秒
            conn.setRequestMethod("GET");//取得資料
            conn.setUseCaches(false);
            conn.connect();
            InputStream in = conn.getInputStream();
            if (in != null) {
                InputStreamReader tmp = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = "";
                String result = "";
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole", "getip " + data);
                    result = data;
                }
                JSONArray Jt1 = new JSONArray(result);
                JSONObject object;
                object = new JSONObject(Jt1.get(0).toString());
                // An error reply is one object with ReturnCode; the empty branch means nothing is
                // changed in that case.
                if (object.has("ReturnCode")) {
                    if (object.get("ReturnCode").toString().equals("-1")) {
                    }
                } else {

                    // Clearing before the refill keeps the lists and the count in step with the
                    // server's current answer.
                    globalVariable.getpoleIplist().clear();
                    globalVariable.getVinlist().clear();
                    globalVariable.setDevicenumber(0);
                    // Deleting and recreating empties ip.txt, so it holds only this reply's
                    // entries.
                    File mFile = new File(globalVariable.getLogpath(),"ip.txt");
                    try {
                        if(!mFile.exists()){
                            mFile.createNewFile();
                        }else{
                            mFile.delete();
                            mFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Entries whose VIN is JSON null are skipped, since get returns
                    // JSONObject.NULL and its text is null; for example three entries with one
                    // null VIN give a count of 2 and two lines in ip.txt.
                    for(int i = 0; i<Jt1.length();i++) {
                        object = new JSONObject(Jt1.get(i).toString());
                        if(!object.get("VIN").toString().equals("null")) {
                            Log.d("chargingpole", "VIN " + object.get("VIN").toString());
                            Log.d("chargingpole", "IP_Pillar " + object.get("IP_Pillar").toString());

                            // The counter and both lists grow together, so the same index refers
                            // to the same pillar in each.
                            globalVariable.setDevicenumber(globalVariable.getDevicenumber() + 1);
                            globalVariable.getpoleIplist().add(object.get("IP_Pillar").toString());
                            globalVariable.getVinlist().add(object.get("VIN").toString());

                            try {
                                // Opened in append mode for each entry so lines accumulate as
                                // IP;VIN, one per pillar.
                                FileOutputStream mFile1 = new FileOutputStream(mFile,true);
                                mFile1.write((object.get("IP_Pillar").toString()+";"+object.get("VIN").toString()+"\n").getBytes());
                                mFile1.flush();
                                mFile1.getFD().sync();
                                mFile1.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    }
                    // Set only when a list reply was parsed; an error reply or an exception leaves
                    // the flag unchanged.
                    globalVariable.setIsgetip(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Loads the pillars assigned to this tablet name, adding each pid and display name to the IP
     * and VIN lists.
     */
    public void getstationip() {
        try {
            // The tablet name is appended to the query string without URL encoding.
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/Charging/Tablets?tablet_name="+globalVariable.getTablet());
            Log.d("chargingpole", "URL " + urlPost);
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);//連線逾時時間 單位為毫秒
            conn.setReadTimeout(5000);//讀取逾時時間 單位為毫秒
            conn.setRequestMethod("GET");//取得資料
            conn.setUseCaches(false);
            conn.connect();
            InputStream in = conn.getInputStream();
            if (in != null) {
                InputStreamReader tmp = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = "";
                String result = "";
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole", "getstationip " + data);
                    result = data;
                    // Each reply line is written to the device log as well as to logcat.
                    globalVariable.writelog(result);
                }
                JSONArray Jt1 = new JSONArray(result);
                JSONObject object;
                object = new JSONObject(Jt1.get(0).toString());
                if (object.has("ReturnCode")) {
                    if (object.get("ReturnCode").toString().equals("-1")) {
                    }
                } else {

                    // All four lists and the counter are reset together so they stay index-aligned
                    // after the refill.
                    globalVariable.getpoleIplist().clear();
                    globalVariable.getVinlist().clear();
                    globalVariable.getPidlist().clear();
                    globalVariable.getPidnamelist().clear();
                    globalVariable.setDevicenumber(0);
                    File mFile = new File(globalVariable.getLogpath(),"ip.txt");
                    try {
                        if(!mFile.exists()){
                            mFile.createNewFile();
                        }else{
                            mFile.delete();
                            mFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing IP_Pillar, pid or name key throws, ending the loop; the lists then
                    // hold only the entries before it and the flag below is not set.
                    for(int i = 0; i<Jt1.length();i++) {
                        object = new JSONObject(Jt1.get(i).toString());
                        if(!object.get("VIN").toString().equals("null")) {
                            Log.d("chargingpole", "VIN " + object.get("VIN").toString());
                            Log.d("chargingpole", "IP_Pillar " + object.get("IP_Pillar").toString());

                            globalVariable.setDevicenumber(globalVariable.getDevicenumber() + 1);
                            globalVariable.getpoleIplist().add(object.get("IP_Pillar").toString());
                            globalVariable.getVinlist().add(object.get("VIN").toString());
                            globalVariable.getPidlist().add(object.get("pid").toString());
                            globalVariable.getPidnamelist().add(object.get("name").toString());
                            try {
                                FileOutputStream mFile1 = new FileOutputStream(mFile,true);
                                // ip.txt lines here carry four fields, IP;VIN;pid;name, in the
                                // same order as the lists.
                                mFile1.write((object.get("IP_Pillar").toString()+";"+object.get("VIN").toString()+";"+object.get("pid").toString()+";"+object.get("name").toString()+"\n").getBytes());
                                mFile1.flush();
                                mFile1.getFD().sync();
                                mFile1.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    }
                    // Reached only after every entry was processed without an exception.
                    globalVariable.setIsgetip(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Reloads the operator station list on a worker thread.
     */
    public void station(){
        stationthread t = new stationthread();
        t.start();
    }
    public class stationthread extends Thread{
        public void run() {
            super.run();
            getstation();
        }
    }

    /**
     * Loads every operator station, adding tablet name, operator code, operator name and IP to
     * four parallel lists; nothing is written to a file.
     */
    public void getstation() {
        try {
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/Charging/OperatorStations");
            Log.d("chargingpole", "URL " + urlPost);
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);//連線逾時時間 單位為毫秒
            conn.setReadTimeout(5000);//讀取逾時時間 單位為毫秒
            conn.setRequestMethod("GET");//取得資料
            conn.setUseCaches(false);
            conn.connect();
            InputStream in = conn.getInputStream();
            if (in != null) {
                InputStreamReader tmp = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = "";
                String result = "";
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole", "getstation " + data);
                    globalVariable.writelog("getstation "+data);
                    result = data;
                }
                JSONArray Jt1 = new JSONArray(result);
                JSONObject object;
                object = new JSONObject(Jt1.get(0).toString());
                // An error object leaves the previous lists as they were.
                if (object.has("ReturnCode")) {
                    if (object.get("ReturnCode").toString().equals("-1")) {
                    }
                } else {
                    // The four lists are cleared together so index i refers to the same station in
                    // each after the refill.
                    globalVariable.getOperatorCodelist().clear();
                    globalVariable.getOperatorNamelist().clear();
                    globalVariable.getTablet_namelist().clear();
                    globalVariable.getStationiplist().clear();
                    // Unlike the pillar lookups, no entry is skipped, so each array element adds
                    // one item to every list.
                    for(int i = 0; i<Jt1.length();i++) {
                        object = new JSONObject(Jt1.get(i).toString());
                        globalVariable.getTablet_namelist().add(object.get("tablet_name").toString());
                        globalVariable.getOperatorCodelist().add(object.get("OperatorCode").toString());
                        globalVariable.getOperatorNamelist().add(object.get("OperatorName").toString());
                        globalVariable.getStationiplist().add(object.get("IP").toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }


    /**
     * Registers the tablet name with this device's IMEI on a worker thread.
     */
    public void mappingpost(String table_fullname,String IMEI){
        mappingpostthread t = new mappingpostthread(table_fullname,IMEI);
        t.start();
    }
    /**
     * Holds the two values for its own post so concurrent calls do not share arguments.
     */
    public class mappingpostthread extends Thread{

        String table = "";
        String imei = "";
        public mappingpostthread(String table_fullname,String IMEI){
            table = table_fullname;
            imei = IMEI;
        }

        public void run() {
            super.run();
            sendPostmapping(table,imei);
        }
    }


    /**
     * Posts the tablet name and IMEI pairing; a refused or failed post is appended to temp.txt as
     * Station_Tablet_Mapping;tablet;IMEI.
     */
    public void sendPostmapping(String tablet_name,String IMEI) {
        try {
            SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/Charging/Station_Tablet_Mapping");
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("tablet_name", tablet_name);
            jsonParam.put("IMEI", IMEI);

            Log.d("chargingpole", "URL " + jsonParam);
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            Log.d("chargingpole", conn.getResponseCode() + ";" + conn.getResponseMessage() + ";"+conn.getErrorStream());

            boolean istemp = false;
            // A 4xx or 5xx status throws here, so that case is queued by the catch block.
            InputStream in= conn.getInputStream();
            if (in!=null) {
                InputStreamReader tmp=new InputStreamReader(in,  "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = "";
                String result = "";
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole",data);
                    result = data;
                    globalVariable.writelog(IMEI+" Station_Tablet_Mapping"+result);
                }

                // Only the last reply line is parsed; a parse failure also reaches the catch block
                // and is queued.
                JSONArray Jt1 = new JSONArray(result);
                JSONObject object = new JSONObject(Jt1.get(0).toString());

                // Only the exact fixed message counts as accepted; the empty branch means nothing
                // more is done.
                if (object.get("ReturnMessage").toString().equals("成功") || istemp) {

                } else {
                    try {
                        File temfile = new File(globalVariable.getLogpath(),"temp.txt");
                        if(!temfile.exists()){
                            temfile.createNewFile();
                        }
                        // Append mode keeps earlier queued records, and sync writes the line to
                        // storage before the method returns.
                        FileOutputStream mFile = new FileOutputStream(temfile,true);
                        mFile.write(("Station_Tablet_Mapping;"+tablet_name+";"+IMEI+"\n").getBytes());
                        mFile.flush();
                        mFile.getFD().sync();
                        mFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writelog(IMEI+" Station_Tablet_Mapping error");
            globalVariable.writeexception(e);
            boolean istemp = false;
            if(!istemp) {
                try {
                    File temfile = new File(globalVariable.getLogpath(), "temp.txt");
                    if (!temfile.exists()) {
                        temfile.createNewFile();
                    }
                    FileOutputStream mFile = new FileOutputStream(temfile, true);
                    mFile.write(("Station_Tablet_Mapping;" + tablet_name + ";" + IMEI + "\n").getBytes());
                    mFile.flush();
                    mFile.getFD().sync();
                    mFile.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Resolves and stores the server address on a worker thread.
     */
    public void setip(){
        setipthread t = new setipthread();
        t.start();
    }
    public class setipthread extends Thread{
        public void run() {
            super.run();
            setserverip();
            // Set after setserverip returns on every path, so it marks that the attempt ended, not
            // that the IP changed.
            globalVariable.setGetipthok(true);
        }
    }

    /**
     * Runs only when the outside network test passes; resolves a fixed host name and, when it
     * answers within 100 ms and its address differs, stores that address as the server IP.
     */
    public void setserverip() {
        if(globalVariable.testoutsidenetwork()) {
            InetAddress serverip;
            try {
                serverip = InetAddress.getByName("www.server.example");

                globalVariable.writelog("serverip:"+serverip.getHostAddress());

                // isReachable waits at most 100 ms; a slow or filtered host leaves the current
                // server IP unchanged.
                if (serverip.isReachable(100)) {
                    // Comparing first avoids rewriting config.txt when the address has not
                    // changed.
                    if (!globalVariable.getServerIP().equals(serverip.getHostAddress())) {
                        globalVariable.setServerIP(serverip.getHostAddress());
                        // The file is rewritten only if it already exists; otherwise the new IP
                        // lives only in memory for this run.
                        File mFile = new File(globalVariable.getLogpath(), "config.txt");
                        if (mFile.exists()) {
                            // Opened without append, so the file is replaced by eight
                            // semicolon-separated values, version to server IP, with no trailing
                            // newline.
                            FileOutputStream mFile1 = new FileOutputStream(mFile);
                            try {
                                mFile1.write((globalVariable.getVersion() + ";" + globalVariable.getProvider() + ";" + globalVariable.getPcode() + ";" + globalVariable.getOperatorcode() + ";" + globalVariable.getOperatorname() + ";" + globalVariable.getTablet() + ";" + globalVariable.getDeviceip() + ";" + globalVariable.getServerIP()).getBytes());
                                mFile1.flush();
                                mFile1.getFD().sync();
                                mFile1.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
    }

    /**
     * Sends one message with a category to the server's LINE message endpoint on a worker thread.
     */
    public void line(String category, String Message) {
        linethread t = new linethread(category, Message);
        t.start();
    }
    public class linethread extends Thread{

        String c = "";
        String m = "";

        public linethread(String category, String Message){
            c = category;
            m = Message;
        }

        public void run() {
            super.run();
            // Newlines become </br> before the post, so multi-line text reaches the endpoint as a
            // single line.
            m = m.replace("\n","</br>");
            sendline(c, m);
        }
    }

    /**
     * Posts the category and message as JSON; reply lines are logged, and any failure, including
     * an HTTP error status, is only logged.
     */
    public void sendline(String category, String Message) {
        try {
            URL urlPost = new URL("http://"+globalVariable.getServerIP()+":20184/api/LINE/Message");
            Log.d("chargingpole", "URL " + urlPost);
            HttpURLConnection conn = (HttpURLConnection) urlPost.openConnection();

            conn.setConnectTimeout(5000);//連線逾時時間 單位為毫秒
            conn.setReadTimeout(5000);//讀取逾時時間 單位為毫秒
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("category",category);
            jsonParam.put("Message",Message);
            Log.d("chargingpole", "URL " + jsonParam);
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonParam.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            Log.d("chargingpole", conn.getResponseCode() + ";" + conn.getResponseMessage() + ";"+conn.getErrorStream());

            InputStream in= conn.getInputStream();
            if (in!=null) {
                InputStreamReader tmp=new InputStreamReader(in,  "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                String data = null;
                while ((data = reader.readLine()) != null) {
                    Log.d("chargingpole",data);
                    globalVariable.writelog(" LINE/Message"+data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }
    /**
     * Set in the constructor from the Context; setstationUI is called on the status loop thread,
     * not on the UI thread.
     */
    datacallback datacallback;


}
