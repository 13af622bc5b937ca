/*
 * Owns one TCP socket to a charging device. open connects, wraps the output stream and starts a
 * reader thread, and send writes and flushes raw bytes. The reader appends each received chunk to
 * a per-address daily log, passes it to rs485, decodes each collected frame and runs a flag
 * machine that snapshots start and end values, accumulates totalP and reports through
 * datacallback. The first chunk of each new day starts a thread that zips the older day logs,
 * uploads them by FTP and deletes them after a verified upload. The getters format rs485 readings
 * as display text.
 */
package com.pelledor.lib.chargingpole;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;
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

public class tcpipsest {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The current reader; a reader that no longer matches it stops looping and leaves readflag
     * alone.
     */
    private volatile ReceiveThread mReceiveThread = null;
    public Socket socket;
    public volatile boolean readflag =false;
    /**
     * Hex text of the most recent frame taken from datalist, passed to getdata after a successful
     * decode.
     */
    public String redata="";

    DataOutputStream outToServer = null;
    rs485 rs485;
    /**
     * start and end are snapshots that setdata fills from rs485.r2 when a charge begins and ends.
     */
    public rs485.parameter start;
    public rs485.parameter end;
    /**
     * 0 waits for a start, 1 is charging, and 2 means an end was seen; the same frame pass reports
     * it and returns the flag to 0.
     */
    int flag =0;
    /**
     * Counts charging frames up to 5, after which a zero start.SOC is filled from the current
     * frame.
     */
    int SOCflag = 0;
    double totalP = 0;
    datacallback datacallback;
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");

    GlobalVariable globalVariable;
    /**
     * Set true by connectftp only when the server listing shows the uploaded name with the local
     * size; zipfile deletes logs only when it is true.
     */
    boolean isupdatedzip =false;
    public tcpipsest(Context context) {
        // The context must implement datacallback, and its application must be a GlobalVariable.
        datacallback = (datacallback) context;
        rs485 = new rs485(context);
        start =rs485.new parameter();
        end=rs485.new parameter();
        globalVariable =(GlobalVariable) context.getApplicationContext();
    }
    /**
     * Serves as callback key, log folder name and the VIN argument that the reader hands to
     * ftpthread.
     */
    String deviceip ="";
    /**
     * Connects synchronously and starts the reader only after outToServer is set; any failure is
     * logged, and the result is then taken from the socket field, or false when it is null.
     */
    public boolean open(String ip, int port) {

        try {
            deviceip=ip;
            InetAddress serverIp = InetAddress.getByName(ip);

            Log.d("chargelog", "socket open " );
            socket = new Socket(serverIp, port);

            outToServer = new DataOutputStream(socket.getOutputStream());
            globalVariable.writelog(deviceip+" socket open ");
            Log.d("chargelog", "socket open "+serverIp);
            gettcpdata();

        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writelog(deviceip+" error :");
            globalVariable.writeexception(e);
        }
        if (socket != null) {
            Log.d("chargelog", "socket open "+socket.isConnected());
            globalVariable.writelog(deviceip+" socket open "+socket.isConnected());
            return socket.isConnected();
        }else
            return false;
    }
    public void close(){
        try {
            // Closing makes a blocked read in the reader throw, and its catch ends that reader.
            socket.close();
            readflag=false;
            globalVariable.writelog("socket close ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any exception, including the NullPointerException when open never set up the stream, is
     * logged and returned as false.
     */
    public boolean send(byte[] data) {

        try {
            outToServer.write(data);
            outToServer.flush();
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            globalVariable.writelog(deviceip+" send error :");
            globalVariable.writeexception(e);
            return false;
        }

    }
    /**
     * 接收資料執行緒
     */
    private class ReceiveThread extends  Thread {

        @Override
        public void run() {
            super.run();


            // a reader that a reopen replaced leaves the new one's flag alone
            while (readflag && mReceiveThread == this) {
                if (null == socket) {
                    return;
                }
                // A fresh 1024-byte buffer per read; only the first len bytes are valid and passed
                // on.
                byte[] buffer = new byte[1024];
                try {

                    InputStream in = socket.getInputStream();
                    // Blocks until data arrives; at end of stream it returns -1, which the len > 0
                    // test skips.
                    int len = in.read(buffer);
                    if (len > 0) {

                        try {
                            Date current = new Date();
                            // The path is <logpath>log/<ip>/<ip>_yyyy-MM-dd.txt, so each address
                            // gets one file per day.
                            File logfile = new File(globalVariable.getLogpath()+"log/"+deviceip+"/", deviceip + "_" + sdFormat1.format(current) + ".txt");

                            //判斷文件是否存在，如果不存在則創建
                            if (!logfile.exists()) {
                                logfile.getParentFile().mkdirs();
                                logfile.createNewFile();
                                // The day's first chunk starts the upload; zipfile skips names
                                // containing today's date, so the file just created is left out.
                                ftpthread f1 = new ftpthread(deviceip);
                                f1.start();
                            }
                            //写入
                            FileOutputStream stream = new FileOutputStream(logfile, true);

                            // Each chunk is prefixed with a timestamp and "=>" and appended raw,
                            // without a line break.
                            stream.write((sdFormat.format(current)+"=>").getBytes());
                            stream.write(buffer, 0, len);

                            stream.close();
                        } catch (Exception e) {
                            // Log write failures are swallowed so that decoding below still runs.
                            e.printStackTrace();

                        }

                        // After dataReceive, datalist is read as the frames to handle in this pass
                        // and is cleared once the pass ends.
                        rs485.dataReceive(buffer, len);
                        if (!rs485.datalist.isEmpty()) {
                            for (int j = 0; j < rs485.datalist.size(); j++) {
                                // Set before decode, so a frame that fails to decode still
                                // replaces redata, though getdata is not called for it.
                                redata =bytesHex(rs485.datalist.get(j), rs485.datalist.get(j).length);

                             if (  rs485.decode(rs485.datalist.get(j)) ){
                                 globalVariable.writelog(deviceip+" decode ok");
                                 // Called before r1 and r2 Status are read by the checks below.
                                 rs485.getdata();
                                Log.d("chargelog", "re  "+ rs485.r1.Status+";"+ rs485.r2.Status);
                                // Start check: with flag 0, r1.Status 1, 2, 5 or 6 and r2.Status 2
                                // copy r2 into start and reset the counters; for example, r1 6 and
                                // r2 2 move flag to 1.
                                if(
                                    (
                                            rs485.r1.Status==6||rs485.r1.Status==1||rs485.r1.Status==5||rs485.r1.Status==2
                                    ) && rs485.r2.Status==2 && flag==0) {
                                    setdata(start, rs485.r2);
                                    datacallback.getstatus(deviceip,"start",start.datatime);
                                    flag=1;
                                    SOCflag=0;
                                    totalP=0;
                                }
                                    // End check needs r2.Status 3 or 6, while the start check
                                    // needs 2, so one frame cannot both start and end a charge.
                                    if(
                                            rs485.r1.Status==2&&(rs485.r2.Status==3||rs485.r2.Status==6) && flag==1){
                                        setdata(end,rs485.r2);

                                        datacallback.getstatus(deviceip,"end",end.datatime);

                                flag=2;
                            }
                            // The start frame passes this test too, so SOCflag becomes 1 there and
                            // reaches 5 on the fourth frame after it.
                            if(flag==1) {
                                if(SOCflag<5) {
                                    SOCflag++;
                                }
                                // Adds current times voltage divided by 720000 per frame; current
                                // 100 and voltage 720 add 0.1.
                                totalP=totalP+(rs485.getElectriccurrent()*rs485.getVoltage())/720000;
                            }
                            if(flag==2) {
                                // The callback gets start and end before this frame's term is
                                // added to totalP.
                                datacallback.getsenddata(deviceip,start,end);
                                totalP=totalP+(rs485.getElectriccurrent()*rs485.getVoltage())/720000;
                                flag=0;
                            }
                            // Once SOCflag reaches 5 it stays there, so this keeps trying each
                            // frame while start.SOC is still 0.
                            if(SOCflag==5 && start.SOC==0){
                                start.SOC=rs485.r2.SOC;
                            }

                                 datacallback.getdata(deviceip,redata);
                            }else {
                                 globalVariable.writelog(deviceip + " decode error: "+rs485.getErrormsg());
                             }

                            }
                            // Cleared after the pass so the next read's frames are not handled
                            // twice.
                            rs485.datalist.clear();
                        }


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // Only the current reader clears readflag, so a reader replaced by a reopen
                    // cannot stop its successor.
                    if (mReceiveThread == this) readflag=false;
                    globalVariable.writelog(deviceip + " ReceiveThread error :");
                    globalVariable.writeexception(e);
                }

            }


        }
    }
    /**
     * 位元組陣列轉16进制字串
     *
     * @param bytes 資料
     * @param el 轉換的長度
     * @return 以空白分隔的16进制字串
     */
    public static String bytesHex(byte[] bytes, int el) {
        char[] hexChars = new char[el * 2];

        for (int j = 0; j < el; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String str = "";
        for (int j = 0; j < hexChars.length - 2; j = j + 2) {
            str = str + new String(hexChars, j, 2) + " ";
        }

        return str + new String(hexChars, hexChars.length -2, 2);
    }
    private void gettcpdata() {

        // a new reader after close, as a thread starts only once
        if(mReceiveThread == null || !readflag)
        {
            mReceiveThread = new ReceiveThread();
            readflag=true;
        }
        // Starts the current reader, which is new when the previous one stopped or none existed.
        mReceiveThread.start();
    }
    public String getElectriccurrent(){
        // "#.#" keeps at most one decimal, so 12.34 gives "12.3" and 5.0 gives "5".
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(rs485.getElectriccurrent());

    }
    // 刷卡卡號
    public String getCard(){
        return String.valueOf(rs485.getCard());

    }
    // 電池SOC
    public String getSOC(){
        return String.valueOf(rs485.getSOC());
    }
    //1：啟動／2：充電運行／3：充電停止／4：故障／5：等待刷卡／6：待機／
    public String getStatus(){
        String s ="";
        // Codes 1 to 6, 10, 11 and 14 map to labels; any other code is returned as its number
        // text, so 7 gives "7".
        switch (rs485.getStatus()) {
            case 1:
                s="啟動";
                break;
            case 2:
                s="充電運行";
                break;
            case 3:
                s="充電停止";
                break;
            case 4:
                s="故障";
                break;
            case 5:
                s="等待刷卡";
                break;
            case 6:
                s="待機";
                break;
            case 10:
                s="過溫保護重啟";
                break;
            case 11:
                s="主接觸器故障重啟";
                break;
            case 14:
                s="過流保護重啟";
                break;
                default:
                    s=String.valueOf(rs485.getStatus());
                    break;

        }



        return s;

    }
    //輸出電壓
    public String getVoltage(){

        return String.valueOf(rs485.getVoltage());
    }
    //累積里程
    public String getCarMile(){
        DecimalFormat df = new DecimalFormat("#.#");
      return  df.format(rs485.getCarMile());
    }
    // 汽車VIN
    public String getCarVIN(){
        return rs485.getCarVIN();
    }
    // charging station VIN
    public String getVIN1(){
        return rs485.getVIN1();
    }
    public String getVIN2(){
        return rs485.getVIN2();
    }
    public  String getDegree(){
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(rs485.getDegree());
    }


    public double getTotalP() {

        return totalP;
    }
    /**
     * Copies ten fields from s2 into s1 one by one, keeping s1 a separate object from s2.
     */
    public void setdata(rs485.parameter s1,rs485.parameter s2){
    s1.Status = s2.Status;
    s1.VIN1 = s2.VIN1;
    s1.VIN2 = s2.VIN2;
    s1.CarVIN = s2.CarVIN;
    s1.CarMile = s2.CarMile;
    s1.datatime = s2.datatime;
    s1.SOC = s2.SOC;
    s1.Electriccurrent = s2.Electriccurrent;
    s1.Voltage = s2.Voltage;
    s1.degree = s2.degree;

}

    /**
     * Connects to GlobalVariable's FTP host on the default port and logs in, then walks Charging,
     * LOG, the VIN and a yyyyMM folder before uploading. Returns true once login succeeds and no
     * exception occurs, even if the upload itself failed; it returns false on a rejected login or
     * any exception.
     */
    public boolean connectftp(File zipfile,String VIN){
        isupdatedzip = false;
        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;
        Date current = new Date();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMM");

        try {
            ftpClient.connect(globalVariable.getFtpIP(), FTP.DEFAULT_PORT);
            int returnCode;
            boolean loginResult = ftpClient.login("ftpuser", "YOUR_FTP_PASSWORD");
            Log.d("chargelog","FTP loginResult:"+loginResult);
            returnCode = ftpClient.getReplyCode();
            Log.d("chargelog","FTP returnCode:"+returnCode);
            Log.d("chargelog","FTPReply isPositiveCompletion:"+FTPReply.isPositiveCompletion(returnCode));
            // Login must succeed and the reply code must be a positive completion before any
            // directory work.
            if (loginResult&&FTPReply.isPositiveCompletion(returnCode)) {
                 //回到根目录
                ftpClient.changeWorkingDirectory("/");
                // Each level is tried with cwd and created with makeDirectory when cwd does not
                // return FILE_ACTION_OK.
                if (ftpClient.cwd("Charging") == FTPReply.FILE_ACTION_OK) {   //如果目录存在，进入该目录
                    ftpClient.changeWorkingDirectory("Charging");
                    Log.d("chargelog","changeWorkingDirectory-Charging");
                }
                else {//不存在进入创建该目录
                    ftpClient.makeDirectory("Charging");
                    Log.d("chargelog","makeDirectory-Charging");
                    ftpClient.changeWorkingDirectory("Charging");   //再进
                }

                if (ftpClient.cwd("LOG") == FTPReply.FILE_ACTION_OK) {   //如果目录存在，进入该目录
                    ftpClient.changeWorkingDirectory("LOG");
                    Log.d("chargelog","changeWorkingDirectory-LOG");
                }
                else {//不存在进入创建该目录
                    ftpClient.makeDirectory("LOG");
                    Log.d("chargelog","makeDirectory-LOG");
                    ftpClient.changeWorkingDirectory("LOG");   //再进
                }
                if (ftpClient.cwd(VIN) == FTPReply.FILE_ACTION_OK) {   //如果目录存在，进入该目录
                    ftpClient.changeWorkingDirectory(VIN);
                    Log.d("chargelog","changeWorkingDirectory-"+VIN);
                }
                else {
                    //不存在进入创建该目录
                    ftpClient.makeDirectory(VIN);
                    Log.d("chargelog","makeDirectory-"+VIN);
                    ftpClient.changeWorkingDirectory(VIN);   //再进
                }
                if (ftpClient.cwd(sdFormat.format(current)) == FTPReply.FILE_ACTION_OK) {   //如果目录存在，进入该目录
                    ftpClient.changeWorkingDirectory(sdFormat.format(current));
                    Log.d("chargelog","changeWorkingDirectory-"+sdFormat.format(current));
                }
                else {
                    //不存在进入创建该目录
                    ftpClient.makeDirectory(sdFormat.format(current));
                    Log.d("chargelog","makeDirectory-"+sdFormat.format(current));
                    ftpClient.changeWorkingDirectory(sdFormat.format(current));   //再进
                }

                Log.d("chargelog","path "+ ftpClient.printWorkingDirectory());
                Log.d("chargelog","zipfile "+zipfile.getName());
                globalVariable.writelog("ftp: path "+ ftpClient.printWorkingDirectory()+";zipfile "+zipfile.getName());
                // Passive mode and binary type are set before storeFile so the zip bytes are sent
                // unaltered.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setControlEncoding("UTF-8");
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);  // 设置上传文件的类型
                fis = new FileInputStream(zipfile);
                boolean uploaded = ftpClient.storeFile(zipfile.getName(), fis);
                Log.d("chargelog","updata: "+uploaded);

                int replyCode = ftpClient.getReplyCode();

                Log.d("chargelog", "FTPReply isPositiveCompletion:"+replyCode);
                FTPFile[] ftpFiles = ftpClient.listFiles();
                for(int i=0;i<ftpFiles.length;i++){
                    // Counts as uploaded only when a listed file has the zip's name and the same
                    // byte length.
                    if(ftpFiles[i].getName().equals(zipfile.getName())&& ftpFiles[i].getSize()==zipfile.length()){
                        isupdatedzip=true;
                    }
                }
                // The local zip is deleted whether or not the upload was verified; the source logs
                // survive unless isupdatedzip is true.
                boolean dele = zipfile.delete();
                globalVariable.writelog("ftp: OK? "+isupdatedzip+" delete "+dele);
                Log.d("chargelog","zipfile delete "+dele);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        } finally {
            // Runs on every path, so the stream is closed and the client disconnected even after a
            // failure.
            try {
                if (fis != null) {
                    fis.close();
                }
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d("chargelog","FTPUploadFile disconnect Single File error:"+e);
            }
        }
        return false;
    }
    /**
     * Lists log/<VIN>/ and zips every file whose name lacks today's yyyy-MM-dd into
     * <VIN>_Charging_yyyyMMdd.zip, then uploads it. A missing folder makes listFiles return null,
     * and the resulting exception is logged by the catch.
     */
    public void zipfile(String VIN)
    {

        Date current = new Date();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");

        try {
            File f1 =new File( globalVariable.getLogpath()+"log/"+VIN+"/");
            File[] f = f1.listFiles();
            // Sorts newest first by lastModified; a file changed later than another gets -1 and
            // comes before it.
            Arrays.sort(f,new Comparator<File>(){
                @Override
                public boolean equals(Object o) {
                    return true;
                }

                @Override
                public int compare( File f1,  File f2) {
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });

            // Nothing is zipped while only one file exists; for example, today's log plus two
            // older logs give a zip with two entries.
            if(f.length>1) {

                // The zip is created after listFiles ran, so it is not among the files it packs.
                File zipfile = new File(globalVariable.getLogpath() + "log/" + VIN + "/", VIN + "_Charging_" + sdFormat.format(current) + ".zip");

                ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipfile));
                for (int i = 0; i < f.length; i++) {
                    if(!f[i].getName().contains(sdFormat1.format(current))){
                    FileInputStream fin = new FileInputStream(f[i] );
                    Log.d("chargelog", "zipfile " +f[i].getName());
                    ZipEntry zipEntry = new ZipEntry(f[i].getName());
                    zipOut.putNextEntry(zipEntry);
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fin.read(bytes)) != -1) {
                        zipOut.write(bytes, 0, length);
                    }
                    Log.d("chargelog", "zipfile end");
                    fin.close();
                    zipOut.closeEntry();
                }
                }
                zipOut.close();
                // A non-empty zip goes to connectftp; an empty one is deleted.
                if(zipfile.length()>0) {
                    connectftp(zipfile,VIN);
                }else
                {
                    zipfile.delete();
                }
                }
            // After a verified upload, the same files that were zipped, all but today's, are
            // deleted.
            if(isupdatedzip) {
                for (int i = 0; i < f.length; i++) {
                    if (!f[i].getName().contains(sdFormat1.format(current))) {
                        Log.d("chargelog", "delete log file " + f[i].getName() + " " + f[i].delete());
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }

    }
    /**
     * Runs zipfile off the reader thread so the upload does not stall socket reads; its errors are
     * only logged.
     */
    public class ftpthread extends  Thread{
        public String vin ="";
        public ftpthread(String VIN){
            vin=VIN;
        }
        @Override
        public void run() {
            super.run();

            try {
                zipfile(vin);

            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
    }
}
