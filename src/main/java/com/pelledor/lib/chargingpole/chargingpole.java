/*
 * Runs a full-screen kiosk screen that watches a set of charging poles over the network. Startup
 * loads configuration and a pole list from text files under the log path. It builds one tile per
 * pole and opens a link to each pole that answers a ping. A one-second handler tick (cMainTime)
 * polls each linked pole with a fixed byte frame, counts rounds without a reply, reopens lost
 * poles, keeps Wi‑Fi up, dims the screen and handles a daily reboot. Replies come in through the
 * datacallback methods, which update tiles, post heartbeats and raise an alarm dialog with
 * repeating sound and timed messages. Per-pole state sits in parallel arrays indexed like
 * globalVariable's pole IP list, so that list must keep its order and size once init has sized
 * them.
 */
package com.pelledor.lib.chargingpole;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelledor.lib.cmdline.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that also serves as the datacallback for the pole links. Each setting object is built
 * with this activity as its context, and pole data, charge records and status events reach the
 * screen through getdata, getsenddata, getstatus and setstationUI.
 */
public class chargingpole extends AppCompatActivity implements datacallback {
    /**
     * True while one of the three overlay panels (settings, detail or Wi‑Fi) is on screen. Each
     * opener checks it, so only one panel is added to Rl at a time, and each panel's OK button
     * clears it again.
     */
    boolean openflag = false ;
    Context context;
    TextView tvtime;
    TextView tvmsg;
    TextView txtpro;
    RelativeLayout Rl;
    ImageView[] icon;
    ImageView netstatus;
    ImageView settingok,detailok,wifiok;
    TextView txtversion;
    /**
     * Base size in pixels, set in onStart as 20 dp times the screen density; for example, density
     * 2.0 gives 40. It is only used to construct LayoutParams, whose width and height are then
     * overwritten.
     */
    int size;
    GlobalVariable globalVariable;
    Handler handler = new Handler();
    setting[] setting;
    View[] deviceview;
    View devicedetail ,set,wifiview,alview;
    /**
     * Tick counter for cMainTime. Pole polling, the network check and the reboot window run only
     * when it is 0, which is once every six one-second ticks. Each wrap back to 0 also calls
     * findethip.
     */
    int count = 0 ;
    Spinner sp1,sp2;
    Spinner typesp,ssidsp;
    TextView txtssid;
    EditText edpw;
    /**
     * Spinner positions last picked in the settings panel. savesetting maps pcodesel through
     * pcodelist, and setstation uses stationsel to index the parallel station lists.
     */
    int pcodesel = 0 ,stationsel = 0 ;
    String sp1sel = "" ;
    /**
     * Provider code saved for each provider spinner position, so position 0 stores "1" and
     * position 2 stores "3".
     */
    String[] pcodelist = {"1","2","3","4","5","6"};
    /**
     * Hex text of the frame written to every connected pole in each polling round. onCreate turns
     * it into the data byte array once.
     */
    String[] senddata = new String[]{ "23" ,"23" ,"00" , "32" ,"40" ,"01" ,"10" ,"01" ,"00", "01" , "00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00"
            ,"00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00","00" ,"00" ,"00" ,"00" ,"00" ,"00" ,"00","00","00","00","00",
            "00","00","00","00","00","00","00" ,"0E" ,"2A" ,"0D" ,"0A" };

    /**
     * Binary form of senddata, with one byte per hex string and the same length, filled in
     * onCreate before any pole is polled.
     */
    byte[] data = new byte[senddata.length];
    /**
     * Last network state shown by the netstatus icon. A change from false to true starts resend,
     * which replays records queued in temp.txt while the network was down.
     */
    boolean connectstatus=false;
    TextView[] vin;
    TextView[] status;
    TextView[] altv;
    TextView deviceinfotv,devicedetailtv,devicehistorytv;
    wifi wifi;
    /**
     * Per pole: true from the first fault or disconnect until getdata sees a normal status again.
     * While any entry is true, the alarm is kept up and the daily reboot is skipped.
     */
    boolean[] changeflag ;
    /**
     * Per pole: set by colorth when it starts flashing a tile, and cleared by getdata on any
     * normal status.
     */
    boolean[] uiflag ;
    /**
     * Per-pole tile colour: 0 is the normal background and 1 is red. Both getdata and cMainTime
     * check it so the drawable is swapped only on a change.
     */
    int[] nowd;
    /**
     * Per pole: the last normal status text, or, while changeflag is set, a comma-separated list
     * of the fault texts seen since the fault began. It prevents a repeated fault from raising a
     * second alarm and fills the detail history.
     */
    String[] oldstatus ;
    httpthread httpthread;
    /**
     * devicesstatus per pole: 0 means no link, 1 means a ping succeeded and a link was opened, and
     * 2 means getdata has installed the tile's click listener. timeout counts polling rounds since
     * the last reply, capped at 10. reconnect counts rounds without a link.
     */
    int[] devicesstatus ,timeout,reconnect;
    String ssid ;
    /**
     * alflag is true while the alarm sound and message threads should keep running. soundth and
     * countone read it on their own threads, hence volatile. It is cleared by the dialog's confirm
     * button, or by getdata when no pole is flagged.
     */
    volatile boolean alflag=false ,showflag=false;
    Button button ;
    /**
     * Seconds since the last touch, capped at 50. cMainTime dims the screen when the count reaches
     * 30 and restores brightness when it is 0. dispatchTouchEvent and soundth reset it to 0.
     */
    int lighttime =0;
    private TelephonyManager telMgr ;
    cmd cmd;
    String MODEL ="";
    /**
     * Tap counter shared by the version text and the SSID text, so taps on either one add up. The
     * fifth tap restores the two system settings that onResume changes and resets the count.
     */
    int test =0 ;
    /**
     * flag keeps the wifinowssid loop running. It is set by linkwifi and cleared on success or
     * after seven rounds, which wificount tracks.
     */
    boolean flag =false;
    int wificount =0;
    /**
     * Recomputed on each pass during minute 04:45, and then cleared during 04:46 if any pole is
     * charging or flagged. The reboot happens only if it is still true at a 04:46 pass.
     */
    boolean restartflag = false ;
    boolean initflag = false ;
    /**
     * Last HH:mm text written to tvtime, so the clock view is only touched when the minute
     * changes.
     */
    String nowtime = "" ;
    /**
     * Index of the pole whose detail panel was opened last. Once the detail views exist, getdata
     * refreshes them from setting[clickip] on every reply from any pole, including after the panel
     * has been removed.
     */
    int clickip =0 ;
    String[] historytext;
    /**
     * The single alarm dialog, created in init only when at least one pole is known. Its six text
     * slots are bound to altv the first time alarmsound shows it.
     */
    private AlertDialog mAlertDialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView, which is why
        // this comes before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.testlayout);
        globalVariable = ((GlobalVariable) this.getApplication());
        httpthread = new httpthread(this);
        wifi = new wifi(this);
        // Switches Wi‑Fi on if it is off, so that init and the tick's reconnect code have a radio
        // to join a saved network with.
        if(!wifi.ckwifi()) wifi.openwifi();
        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getImei can throw, for example a SecurityException without the phone permission. The
        // failure is only printed, and the IMEI stays unset for the version label and mappingpost.
        try {
            globalVariable.setIMEI(telMgr.getImei());
        }catch ( Exception e){
            e.printStackTrace();
        }
        MODEL = Build.MODEL;

        cmd = new cmd();
        context = this;
        // Creates the log root and then its log/ subfolder before the first writelog call. Each
        // step has its own try, so a failure in one does not skip the other.
        try {
            if (!new File(globalVariable.getLogpath()).exists()) {
                new File(globalVariable.getLogpath()).mkdirs();
            }
        }catch ( Exception e){
            e.printStackTrace();
        }
        try {
            if (!new File(globalVariable.getLogpath() + "log/").exists()) {
                new File(globalVariable.getLogpath() + "log/").mkdirs();
            }
        }catch ( Exception e){
            e.printStackTrace();
        }
        globalVariable.writelog("APP onCreate");

        try{
            // Each entry is parsed as base 16 and masked to one byte; for example, "1F" becomes
            // 31. A malformed entry stops the loop, and the bytes after it stay 0.
            for(int i =0 ;i < senddata.length ;i++) {
                data[i] = (byte)(Integer.parseInt(senddata[i],16) & 0xFF);
            }
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        try {
            // config.txt holds one ;-separated line:
            // version;provider;pcode;operatorcode;operatorname;tablet;deviceip;serverIP. Field 0
            // is skipped when reading. If there are several lines, the last one wins. A line with
            // fewer than eight fields throws, which ends the read and keeps the fields already
            // set.
            File file = new File(globalVariable.getLogpath() ,"config.txt");
            if (file.exists()){
                BufferedReader br = new BufferedReader(new FileReader(file));
                String s1;
                while ((s1 = br.readLine()) != null){
                    Log.d("chargingpole" ,"s1" + s1);
                    globalVariable.setProvider(s1.split(";")[1]);
                    globalVariable.setPcode(s1.split(";")[2]);
                    globalVariable.setOperatorcode(s1.split(";")[3]);
                    globalVariable.setOperatorname(s1.split(";")[4]);
                    globalVariable.setTablet(s1.split(";")[5]);
                    globalVariable.setDeviceip(s1.split(";")[6]);
                    globalVariable.setServerIP(s1.split(";")[7]);
                    globalVariable.writelog("onCreate config.txt :" + s1);
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        // Contacts the server through httpthread only when testNetwork succeeds; otherwise startup
        // continues from the local files.
        if(globalVariable.testNetwork()) {
            httpthread.station();
        }
        // waitip holds init until ckip is set. With no operator code, no pole list is requested,
        // so ckip is set here and init can run as soon as onStart starts waitip.
        if(!globalVariable.getOperatorcode().equals("")){
            httpthread.ip();
        }
        else{
            globalVariable.setCkip(true);
        }
        // Runs the update check on its own thread because ckbackground downloads files, may run a
        // package install and may reboot the device.
        if(globalVariable.testNetwork()){
            ckback chback = new ckback();
            chback.start();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        super.dispatchTouchEvent(ev);
        lighttime =0 ;
        return true;
    }
    @Override
    protected void onStart(){
        super.onStart();
        Log.d("chargingpole" ,"chargingpole onStart");
        globalVariable.writelog("APP onStart");
        // For example, a density of 1.5 gives 30 pixels. This is set before init can run, because
        // init builds the tiles with it.
        size = (int)(this.getResources().getDisplayMetrics().density * 20);
        Rl = findViewById(R.id.rl);
        tvtime = findViewById(R.id.txtTime);
        tvmsg = findViewById(R.id.txtmsg);
        txtpro = findViewById(R.id.txtpro);
        settingok = findViewById(R.id.setok);
        detailok = findViewById(R.id.detailok);
        wifiok = findViewById(R.id.wifiok);
        netstatus = findViewById(R.id.netstatus);
        // The three OK buttons stay hidden until their panel is opened; each opener brings its
        // button to the front and shows it.
        settingok.setVisibility(View.GONE);
        detailok.setVisibility(View.GONE);
        wifiok.setVisibility(View.GONE);
        // Removes the settings panel and clears openflag so another panel can open. If the removal
        // throws, the error is logged and the flag is still cleared.
        settingok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Rl.removeView(set);
                }catch (Exception e){Log.d("chargingpole", "onClick set ok " + e.getMessage());
                    globalVariable.writeexception(e);}
                openflag = false;
                settingok.setVisibility(View.GONE);
                globalVariable.writelog("按 setting ok");
                Log.d("chargingpole", "onClick ok");
            }
        });
        detailok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Rl.removeView(devicedetail);
                    Log.d("chargingpole", "onClick ok");
                }catch (Exception e){Log.d("chargingpole", "onClick ok " + e.getMessage());
                    globalVariable.writeexception(e);}
                globalVariable.writelog("按 detail ok");
                openflag = false;
                detailok.setVisibility(View.GONE);
            }
        });
        // Besides removing the Wi‑Fi panel, it clears tvmsg, where linkwifi and wifinowssid show
        // connection progress.
        wifiok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    Rl.removeView(wifiview);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvmsg.setText("");
                        }
                    });
                    Log.d("chargingpole", "onClick ok");
                }catch (Exception e){Log.d("chargingpole", "onClick ok " + e.getMessage());
                    globalVariable.writeexception(e);}
                globalVariable.writelog("按 wifiok ok");
                openflag = false;
                wifiok.setVisibility(View.GONE);
            }
        });
        // the tiles and the timer are set up once; a later start finds them running
        if(!initflag) {
            initflag = true;
            // The first check runs at once on the UI thread; if the pole list is still pending,
            // waitip reposts itself every second until it can call init.
            waitip.run();
        }
    }

    // init waits, off the UI thread's time, for the pole list that onCreate asked the server for
    Runnable waitip = new Runnable() {
        public void run() {
            // Waits only while the network is up and ckip is unset. With no network, init runs
            // straight away and relies on ip.txt unless isgetip is already set.
            if(globalVariable.testNetwork() && !globalVariable.isCkip()) {
                handler.postDelayed(this, 1000);
                return;
            }
            init();
            // The tick starts only after init, because it indexes the per-pole arrays that init
            // allocates. With no poles, those arrays stay null but every pole loop runs zero
            // times.
            handler.postDelayed(cMainTime, 1000);
        }
    };

    @Override
    protected void onResume(){
        super.onResume();
        // On every resume, marks device setup as incomplete and forces immersive mode for all apps
        // through shell commands. The five-tap handlers in the settings and Wi‑Fi panels set both
        // back.
        cmd.do_exec("settings put secure user_setup_complete 0 ");
        cmd.do_exec("settings put global policy_control immersive.full=*");
        Log.d("chargingpole", "ch onResume");
        globalVariable.writelog("APP onResume");
    }
    @Override
    protected void onStop() {
        super.onStop();
        globalVariable.writelog("APP onStop");
        Log.d("chargingpole", "ch onStop");
    }
    @Override
    protected void onPause(){
        super.onPause();
        globalVariable.writelog("APP onPause");
        Log.d("chargingpole", "ch onPause");
    }

    /**
     * One-second UI-thread tick that updates the clock, and every sixth tick polls the poles,
     * checks the network and watches the reboot window. Each tick it also handles disconnected
     * poles and screen brightness, then reposts itself, so it runs for the life of the activity.
     */
    Runnable cMainTime = new Runnable()
    {
        public void run()
        {
            // A new formatter per tick; the same minute text is compared with nowtime, shown, and
            // matched against the reboot times.
            SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm");
            Date now = new Date();
            if(!nowtime.equals(sdFormat.format(now))) {
                tvtime.setText(sdFormat.format(now));
                nowtime = sdFormat.format(now);
            }
            if(count == 0) {
                try {
                    for (int i = 0; i < globalVariable.getpoleIplist().size(); i++) {

                        try {
                            // The cap of 10 keeps the counter small and makes the timeout[i] == 5
                            // check below fire only while the count climbs from 5 to 6. getdata
                            // resets it to 0 on every reply.
                            if(timeout[i] < 10) timeout[i] ++ ;
                            // A linked pole whose setting still reports connected gets the data
                            // frame and has its reconnect count cleared. If its link has dropped,
                            // devicesstatus goes back to 0 and later rounds count reconnect
                            // attempts instead.
                            if (devicesstatus[i] > 0) {
                                if (setting[i].isIsconnect()){
                                    setting[i].send(data);
                                    reconnect[i] = 0;}
                                else devicesstatus[i] = 0;
                            } else {
                                // A pole without a link is retried on every third round, so a new
                                // repingth starts about every 18 seconds, that is 3 rounds times 6
                                // seconds, until the pole answers.
                                reconnect[i]++;
                                if (reconnect[i] > 2) {
                                    reconnect[i] = 0;
                                    new repingth(i).start();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writelog(globalVariable.getpoleIplist().get(i) + " send Exception: " );
                            globalVariable.writeexception(e);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                try {
                    // If the local network test fails but the outside one succeeds, setip is
                    // called only when getipthok is true; it is set false first, so another call
                    // waits until the flag is set true again. If both tests fail, Wi‑Fi is
                    // switched on and the saved network from globalVariable is rejoined.
                    if (!globalVariable.testNetwork()) {
                        if(connectstatus){
                            connectstatus = false ;
                            netstatus.setImageDrawable(getResources().getDrawable(R.drawable.noconnect));
                        }
                        if (globalVariable.testoutsidenetwork()) {
                            if (globalVariable.isGetipthok()) {
                                globalVariable.setGetipthok(false);
                                httpthread.setip();
                            }
                        } else {
                            if(!wifi.ckwifi()) wifi.openwifi();
                            wifi.addNetWorkAndConnect(globalVariable.getSSID(), globalVariable.getPW(), globalVariable.getTYPE());
                        }
                    } else {
                        // Only the change from offline to online swaps the icon and starts resend,
                        // so queued records are replayed once per reconnection rather than every
                        // round.
                        if (!connectstatus) {
                            connectstatus = true;
                            netstatus.setImageDrawable(getResources().getDrawable(R.drawable.connect));

                            resend resend = new resend();
                            resend.start();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // daily reboot, skipped while any pole is charging or in alarm
                    if (sdFormat.format(now).equals("04:45")) {
                        restartflag =true;
                        for(int a = 0  ;a < globalVariable.getpoleIplist().size() ;a ++){
                            if(setting[a].getStatus().equals("充電運行") || changeflag[a]){
                                restartflag =false;
                            }
                        }

                    }
                    // Because the block runs about ten times in each minute, a pole that starts
                    // charging or faults during 04:46 still clears restartflag. The reboot command
                    // is issued on each 04:46 pass where the flag is still true.
                    if (sdFormat.format(now).equals("04:46")) {
                        for(int a = 0  ;a < globalVariable.getpoleIplist().size() ;a ++){
                            if(setting[a].getStatus().equals("充電運行") || changeflag[a]){
                                restartflag =false;
                            }
                        }
                        if(restartflag ){
                            globalVariable.writelog("系統重新啟動中...");
                            tvmsg.setText("系統重新啟動中...");
                            cmd.do_exec("reboot");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
            count++;
            // When count passes 5 it wraps to 0, so the polling block above runs on the next tick.
            // findethip is called once per wrap, about every six seconds.
            if(count >5 ) {
                count = 0;
                globalVariable.findethip();
            }
            for(int i = 0 ;i< globalVariable.getpoleIplist().size() ;i++) {
                // Reached after five polling rounds, about 30 seconds, without getdata resetting
                // the counter. timeout stays at 5 for the six ticks until the next increment, so
                // this block runs several times; the logging and heartbeat repeat, but the alarm
                // fires only once.
                if(timeout[i] == 5){
                    globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "斷線");
                    icon[i].setImageDrawable(getResources().getDrawable(R.drawable.devicefail));
                    devicesstatus[i] = 0 ;
                    // The first disconnect or fault empties oldstatus, which from then on holds
                    // the list of fault texts instead of the last normal status.
                    if(!changeflag[i]) {
                        changeflag[i] = true;
                        oldstatus[i] = "";
                    }
                    if(nowd[i] == 0){
                        nowd[i] =1;
                        if(globalVariable.getpoleIplist().size() >3) deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6red));
                        else deviceview[i].setBackground(getResources().getDrawable(R.drawable.roundred));
                    }
                    // The heartbeat reports 斷線 for the pole. If the pole never got a setting
                    // object, it uses the VIN stored in the vin list and sends empty values for
                    // every reading.
                    if (globalVariable.isConnected()) {
                        if(setting[i] == null) {
                            httpthread.heartpost(globalVariable.getVinlist().get(i), globalVariable.getpoleIplist().get(i), "斷線", "", "", "", "", "", "", "");
                        }
                        else {
                            httpthread.heartpost(setting[i].getVIN1() + setting[i].getVIN2(), globalVariable.getpoleIplist().get(i), "斷線", setting[i].getVoltage(),
                                    setting[i].getElectriccurrent(), setting[i].getSOC(), setting[i].getCarVIN(), setting[i].getCarMile(), setting[i].getCard(), setting[i].getDegree());
                        }
                    }
                    // 斷線 is added to the fault list and raises an alarm only once per fault
                    // period. The detail history gets a line only if this pole's panel was the
                    // last one opened. For example, a list of 故障,斷線 splits into two entries, so
                    // the status shows the ＞＞ marker.
                    if(!oldstatus[i].contains("斷線")){
                        if((devicehistorytv != null) && changeflag[clickip] && i == clickip)devicehistorytv.append("斷線" + "\n");
                        if(oldstatus[i].equals("")) oldstatus[i] += "斷線" ;
                        else oldstatus[i] += ",斷線" ;
                        Log.d("chargingpole", "斷線");
                        alarmsound redTask = new alarmsound(i,oldstatus[i]);
                        redTask.start();
                        if(changeflag[i] && (oldstatus[i].split(",").length > 1)) status[i].setText("斷線　＞＞");
                        else status[i].setText("斷線");

                    }
                }
            }
            // When lighttime reaches 30 seconds, the screen dims. For one device model the two
            // brightness values are swapped, so 255 is written to dim and 0 to restore.
            if(lighttime == 30) {
                Log.d("chargingpole", "light off");
                if(MODEL.equals("AP-2010")) {
                    cmd.do_exec("settings put system screen_brightness 255");
                }
                else {
                    cmd.do_exec("settings put system screen_brightness 0");
                }
            }
            if(lighttime == 0){
                Log.d("chargingpole", "light on");
                if(MODEL.equals("AP-2010")) {
                    cmd.do_exec("settings put system screen_brightness 0");
                }
                else {
                    cmd.do_exec("settings put system screen_brightness 255");
                }
            }
            // Capping lighttime at 50 means the value 30 comes up only once in each idle period,
            // and the value 0 comes up only after a touch or the alarm sound resets it.
            if(lighttime <50) lighttime++;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void setstationUI(final  String data) {
        runOnUiThread(new Runnable() {
            public void run() {
                txtpro.setText(data);
            }
        });
    }

    @Override
    public void getdata(final String ip,final String data) {

        runOnUiThread(new Runnable() {
            public void run() {
                // An IP that is not in the pole list gives -1, and the reply is ignored.
                int i = globalVariable.getpoleIplist().indexOf(ip);
                if (i != -1) {
                    try {
                        globalVariable.writelog(ip + " getdata isConnected " + globalVariable.isConnected() + ":" + setting[i].getStatus() );

                        if (globalVariable.isConnected())
                            httpthread.heartpost(setting[i].getVIN1() + setting[i].getVIN2(), globalVariable.getpoleIplist().get(i), setting[i].getStatus(), setting[i].getVoltage(),
                                    setting[i].getElectriccurrent(), setting[i].getSOC(), setting[i].getCarVIN(), setting[i].getCarMile(), setting[i].getCard(), setting[i].getDegree());
                        if(setting[i].getStatus().equals("待機") || setting[i].getStatus().equals("啟動") || setting[i].getStatus().equals("等待刷卡")) {
                            // p becomes true if any pole is flagged. changeflag[i] still holds its
                            // old value at this point, so a pole recovering from its own fault
                            // keeps the alarm up on its first normal reply. The alarm is cancelled
                            // on the next normal reply, when no other pole is flagged.
                            boolean p = false ;
                            for(int a = 0  ;a < globalVariable.getPidlist().size() ;a ++){
                                p = p | changeflag[a];
                            }
                            if(!p) {
                                alflag = false;
                                if(mAlertDialog.isShowing()){
                                    mAlertDialog.cancel();
                                    globalVariable.writelog("恢復正常取消警報");
                                    if(altv[i] != null) altv[i].setText("");
                                }
                            }
                            changeflag[i] = false;
                            uiflag[i] = false;
                            // The icon is redrawn only when the status text changes, for example
                            // from 啟動 to 待機. This also replaces a fault list left from an earlier
                            // fault period.
                            if(!oldstatus[i].equals(setting[i].getStatus())){
                                oldstatus[i] = setting[i].getStatus() ;
                                if((devicehistorytv != null) && changeflag[clickip]) devicehistorytv.setText("");
                                icon[i].setImageDrawable(getResources().getDrawable(R.drawable.deviceconnect));

                            }
                            // Turns the tile's red background back to normal, using the 6-slot or
                            // 3-row drawable to match the layout that init chose.
                            if(nowd[i]==1) {
                                nowd[i] = 0;
                                if (globalVariable.getpoleIplist().size() > 3)
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                                else deviceview[i].setBackground(getResources().getDrawable(R.drawable.round));


                            }
                        } else if(setting[i].getStatus().equals("充電運行")) {
                            // Same recovery steps as the idle group, including the delayed alarm
                            // cancel, but with the charging icon.
                            boolean p = false ;
                            for(int a = 0  ;a < globalVariable.getPidlist().size() ;a ++){
                                p = p | changeflag[a];
                            }
                            if(!p) {
                                alflag = false;
                                if(mAlertDialog.isShowing()){
                                    mAlertDialog.cancel();
                                    globalVariable.writelog("恢復正常取消警報");
                                    if(altv[i] != null) altv[i].setText("");
                                }
                            }
                            changeflag[i] = false;
                            uiflag[i] = false;
                            if(!oldstatus[i].equals(setting[i].getStatus())){
                                oldstatus[i] = setting[i].getStatus() ;
                                if((devicehistorytv != null) && changeflag[clickip])devicehistorytv.setText("");
                                icon[i].setImageDrawable(getResources().getDrawable(R.drawable.charging));

                            }
                            if(nowd[i]==1) {
                                nowd[i] = 0;
                                if (globalVariable.getpoleIplist().size() > 3)
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                                else deviceview[i].setBackground(getResources().getDrawable(R.drawable.round));
                            }
                        }else if(setting[i].getStatus().equals("充電停止")) {
                            // Same recovery steps again for a stopped charge, with the chargok
                            // icon.
                            boolean p = false ;
                            for(int a = 0  ;a < globalVariable.getPidlist().size() ;a ++){
                                p = p | changeflag[a];
                            }
                            if(!p) {
                                alflag = false;
                                if(mAlertDialog.isShowing()){
                                    mAlertDialog.cancel();
                                    globalVariable.writelog("恢復正常取消警報");
                                    if(altv[i] != null) altv[i].setText("");
                                }
                            }
                            changeflag[i] = false;
                            uiflag[i] = false;
                            if(!oldstatus[i].equals(setting[i].getStatus())){
                                oldstatus[i] = setting[i].getStatus();
                                if((devicehistorytv != null) && changeflag[clickip])devicehistorytv.setText("");
                                icon[i].setImageDrawable(getResources().getDrawable(R.drawable.chargok));
                            }

                            if(nowd[i]==1) {
                                nowd[i] = 0;
                                if (globalVariable.getpoleIplist().size() > 3)
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                                else deviceview[i].setBackground(getResources().getDrawable(R.drawable.round));
                            }
                        }else if(setting[i].getStatus().equals("故障") || setting[i].getStatus().equals("過溫保護重啟") || setting[i].getStatus().equals("主接觸器故障重啟") || setting[i].getStatus().equals("過流保護重啟")){
                            // Fault group for the four fault texts. The first fault of a period
                            // empties oldstatus; each new fault text is appended and raises its
                            // own alarm. For example, 故障 followed by 過溫保護重啟 gives 故障,過溫保護重啟 and
                            // two alarms, while a repeated 故障 raises none.
                            globalVariable.writelog("異常:" + setting[i].getStatus());
                            if(devicesstatus[i] !=2) icon[i].setImageDrawable(getResources().getDrawable(R.drawable.error));
                            if(!changeflag[i]){
                                changeflag[i] = true ;
                                oldstatus[i] = "" ;
                            }
                            if(nowd[i]==0) {
                                nowd[i] = 1;
                                if(globalVariable.getpoleIplist().size() >3) deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6red));
                                else deviceview[i].setBackground(getResources().getDrawable(R.drawable.roundred));
                            }
                            boolean hasstatus  = false ;
                            // Splits the current fault list and checks whether this exact status
                            // text is already in it. That check is what stops a fault that repeats
                            // on every reply from raising a new alarm.
                            String[] f = oldstatus[i].split(",");
                            if(f.length>0){
                                for(int j=0;j<f.length;j++){
                                    if(f[j].equals(setting[i].getStatus())){
                                        hasstatus  = true ;
                                        globalVariable.writelog("hasstatus");
                                    }
                                }
                            }
                            if(!hasstatus){

                                // The detail history gets the new fault text only if the open
                                // detail panel belongs to this pole and that pole is flagged.
                                if((devicehistorytv != null)) if(changeflag[clickip] && i == clickip)devicehistorytv.append(setting[clickip].getStatus() + "\n");
                                if(oldstatus[i].equals("")) oldstatus[i] += setting[i].getStatus();
                                else oldstatus[i] += "," + setting[i].getStatus();
                                icon[i].setImageDrawable(getResources().getDrawable(R.drawable.error));
                                alarmsound redTask = new alarmsound(i,oldstatus[i]);
                                redTask.start();
                            }


                        }
                        // The click listener is installed on the first reply from each pole, and
                        // devicesstatus is then set to 2. Ping threads and the polling code treat
                        // this value the same as 1, as any value above 0.
                        if(devicesstatus[i] !=2 ) {
                            icon[i].setOnClickListener(new Button.OnClickListener() {
                                public void onClick(View arg0) {
                                    if (!openflag) {
                                        openflag = true;
                                        // Records which pole's detail is open; the refresh code at
                                        // the end of getdata reads it on every later reply.
                                        clickip = i;
                                        Log.d("chargingpole", "onClick detail");
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                size + 5, size + 5);
                                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        devicedetail = inflater.inflate(R.layout.detail, null, true);
                                        devicedetail.setLayoutParams(lp);
                                        devicedetail.setBackground(getResources().getDrawable(R.drawable.detailbackground));
                                        deviceinfotv = devicedetail.findViewById(R.id.tvinfo);
                                        devicedetailtv = devicedetail.findViewById(R.id.tvstatusinfo);
                                        devicehistorytv = devicedetail.findViewById(R.id.tvhistory);
                                        Rl.addView(devicedetail);
                                        detailok.bringToFront();
                                        detailok.setVisibility(View.VISIBLE);
                                        // While the pole is flagged, the header shows 異常 instead
                                        // of the current status. In that case the history lists
                                        // each fault in oldstatus on its own line.
                                        if(changeflag[clickip]) {
                                            deviceinfotv.setText("IP: " + globalVariable.getpoleIplist().get(clickip) + "    VIN: " +
                                                    setting[clickip].getVIN1() + setting[clickip].getVIN2() + "    狀態: " + "異常");
                                        }else {
                                            deviceinfotv.setText("IP: " + globalVariable.getpoleIplist().get(clickip) + "    VIN: " +
                                                    setting[clickip].getVIN1() + setting[clickip].getVIN2() + "    狀態: " + setting[clickip].getStatus());
                                        }
                                        devicedetailtv.setText("電流: " + setting[clickip].getElectriccurrent() + " A" + "\n電壓: " + setting[clickip].getVoltage() + " V" + "\nSOC: "
                                                + setting[clickip].getSOC()+ " %" + "\n車輛VIN: " + setting[clickip].getCarVIN()  + "\n里程: "
                                                + setting[clickip].getCarMile() + " Km" + "\n卡號: " + setting[clickip].getCard()  );
                                        devicehistorytv.setText("");
                                        if(changeflag[clickip]){
                                            String[] f = oldstatus[clickip].split(",");

                                            for(int j=0;j<f.length;j++){

                                                devicehistorytv.append(f[j] + "\n");
                                            }
                                        }
                                    }
                                }
                            });
                            devicesstatus[i] = 2;
                        }
                        vin[i].setText(globalVariable.getPidnamelist().get(i));
                        // The ＞＞ marker appears when a flagged pole has more than one fault in its
                        // list, hinting that the detail panel holds more.
                        if(changeflag[i] && (oldstatus[i].split(",").length > 1)) status[i].setText(setting[i].getStatus() + "　＞＞");
                        else status[i].setText(setting[i].getStatus());
                        // Resetting timeout on every handled reply is what keeps cMainTime from
                        // marking this pole disconnected.
                        timeout[i] = 0 ;
                        // Refreshes the detail texts from the pole in clickip, not from the pole
                        // that just replied, so an open panel updates on every reply from any
                        // pole.
                        if (devicedetailtv != null) devicedetailtv.setText("電流: " + setting[clickip].getElectriccurrent() + " A" + "\n電壓: " + setting[clickip].getVoltage() + " V" + "\nSOC: "
                                + setting[clickip].getSOC()+ " %" + "\n車輛VIN: " + setting[clickip].getCarVIN()  + "\n里程: "
                                + setting[clickip].getCarMile() + " Km" + "\n卡號: " + setting[clickip].getCard()  );
                        if (deviceinfotv != null) {
                            if(changeflag[clickip]) {
                                deviceinfotv.setText("IP: " + globalVariable.getpoleIplist().get(clickip) + "    VIN: " +
                                        setting[clickip].getVIN1() + setting[clickip].getVIN2() + "    狀態: " + "異常");
                            }else {
                                deviceinfotv.setText("IP: " + globalVariable.getpoleIplist().get(clickip) + "    VIN: " +
                                        setting[clickip].getVIN1() + setting[clickip].getVIN2() + "    狀態: " + setting[clickip].getStatus());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                        Log.d("chargingpole", "getdata " + " " + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void getsenddata(final String ip, final rs485.parameter start, final rs485.parameter end) {
        int i = globalVariable.getpoleIplist().indexOf(ip);
        globalVariable.writelog(ip + " getsenddata ");
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date now= new Date();
        if (i != -1) {
            httpthread.chargingdata(globalVariable.getProvider(), globalVariable.getPcode(), globalVariable.getPidlist().get(i), start.VIN1 + start.VIN2, "1", end.CarVIN, String.valueOf(end.CarMile), start.datatime, end.datatime, String.valueOf(end.degree), String.valueOf(start.SOC), String.valueOf(end.SOC));
        }
    }

    @Override
    public void getstatus(String ip, String status, String time) {
        globalVariable.writelog("getstatus:" + ip + ";" + status + ";" + time);
        Log.d("chargingpole","getstatus " +  ip + ";" + status + ";" + time );
        if(status.equals("start")){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            try {
                Date date1 = sdf.parse((time.split(" "))[1]);
                Date date2 = sdf.parse("07:30:00");
                Date date3 = sdf.parse("22:30:00");
                if (date1.after(date2) && date1.before(date3)) {
                    int i = globalVariable.getpoleIplist().indexOf(ip);
                    httpthread.line("2", "\n" + globalVariable.getTablet() + ":\n" + time + "\n充電樁: " +
                            globalVariable.getPidnamelist().get(i) + "\n充電中");
                }
            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }

    }

    /**
     * Loads or creates config.txt, rejoins saved Wi‑Fi when needed, and shows the provider label.
     * Unless the server already set the pole list, it loads ip.txt. It then sizes every per-pole
     * array, builds the tiles and alarm dialog in one of two layouts, and finally calls
     * devicepost.
     */
    public void init(){
        Log.d("chargingpole" ,"init");
        globalVariable.writelog("init");
        try {
            File file = new File(globalVariable.getLogpath(),"config.txt");
            if(!file.exists()) {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                // A new config.txt gets the current values as a single line in the same field
                // order that the readers index, with version in field 0. sync forces the line to
                // disk before the file is closed.
                fos.write((globalVariable.getVersion() + ";" +  globalVariable.getProvider() + ";" + globalVariable.getPcode() + ";" + globalVariable.getOperatorcode() + ";" + globalVariable.getOperatorname() + ";" +
                        globalVariable.getTablet() + ";" + globalVariable.getDeviceip() + ";" + globalVariable.getServerIP()).getBytes());
                fos.flush();
                fos.getFD().sync();
                fos.close();
            }else{
                BufferedReader br = new BufferedReader(new FileReader(file));
                String s1;
                while ((s1 = br.readLine()) != null){
                    Log.d("chargingpole" ,"s1" + s1);
                    globalVariable.setProvider(s1.split(";")[1]);
                    globalVariable.setPcode(s1.split(";")[2]);
                    globalVariable.setOperatorcode(s1.split(";")[3]);
                    globalVariable.setOperatorname(s1.split(";")[4]);
                    globalVariable.setTablet(s1.split(";")[5]);

                    globalVariable.setDeviceip(s1.split(";")[6]);
                    globalVariable.setServerIP(s1.split(";")[7]);
                    globalVariable.writelog("config.txt :" + s1);
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        try {
            // Saved Wi‑Fi is used only when there is no network and no SSID is set yet. wifi.txt
            // holds ssid;password;type, the format wifinowssid writes; if there are several lines,
            // the last one wins.
            if (!wifi.testNetwork() && globalVariable.getSSID().equals("")) {
                File file = new File(globalVariable.getLogpath(),"wifi.txt");
                if (file.exists()) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String s1;
                        while ((s1 = br.readLine()) != null) {
                            globalVariable.setSSID(s1.split(";")[0]);
                            globalVariable.setPW(s1.split(";")[1]);
                            globalVariable.setTYPE(s1.split(";")[2]);
                        }
                        wifi.addNetWorkAndConnect(globalVariable.getSSID() ,globalVariable.getPW(),globalVariable.getTYPE());
                        br.close();
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        txtpro.setText(globalVariable.getProvider() + " " + globalVariable.getOperatorname()  +  globalVariable.getTablet() );
        // ip.txt holds one pole per line as ip;vin;pid;pidname. The four lists are cleared first,
        // so the file replaces them, and devicenumber counts the lines read. A short line throws
        // and keeps only the poles before it. An empty or newly created file leaves no poles.
        if(!globalVariable.isIsgetip()){
            try {
                File file = new File(globalVariable.getLogpath(), "ip.txt");
                if (!file.exists()) {
                    file.createNewFile();

                }else {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String s1;
                    globalVariable.getpoleIplist().clear();
                    globalVariable.getVinlist().clear();
                    globalVariable.getPidlist().clear();
                    globalVariable.getPidnamelist().clear();
                    globalVariable.setDevicenumber(0);
                    while ((s1 = br.readLine()) != null) {
                        Log.d("chargingpole", "s1" + s1);
                        globalVariable.setDevicenumber(globalVariable.getDevicenumber() + 1);
                        globalVariable.getpoleIplist().add(s1.split(";")[0]);
                        globalVariable.getVinlist().add(s1.split(";")[1]);
                        globalVariable.getPidlist().add(s1.split(";")[2]);
                        globalVariable.getPidnamelist().add(s1.split(";")[3]);
                        globalVariable.writelog("ip.txt : " + s1);
                    }
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
        // Every per-pole array is sized once to the pole count, so the list must not grow or
        // shrink afterwards. If there are no poles, none are allocated and no dialog is made.
        if(globalVariable.getpoleIplist().size() >0) {
            Log.d("chargingpole" ,"ip not null");
            icon =  new ImageView[globalVariable.getpoleIplist().size()];
            deviceview =  new View[globalVariable.getpoleIplist().size()];
            setting =  new setting[globalVariable.getpoleIplist().size()];
            historytext = new String[globalVariable.getpoleIplist().size()];
            devicesstatus = new int[globalVariable.getpoleIplist().size()];
            timeout = new int [globalVariable.getpoleIplist().size()];
            reconnect = new int [globalVariable.getpoleIplist().size()];
            vin = new TextView[globalVariable.getpoleIplist().size()];
            status = new TextView[globalVariable.getpoleIplist().size()];
            altv = new  TextView[globalVariable.getpoleIplist().size()] ;
            changeflag = new boolean[globalVariable.getpoleIplist().size()];
            uiflag =new boolean[globalVariable.getpoleIplist().size()];
            nowd =new int[globalVariable.getpoleIplist().size()];
            oldstatus = new String[globalVariable.getpoleIplist().size()];
            // More than three poles selects the two-column layout with six slots and the six-line
            // dialog; three or fewer selects a single column and the three-line dialog.
            if(globalVariable.getpoleIplist().size() >3){
                adddeviceview6();
                alview = View.inflate(getApplicationContext(),R.layout.alertdialog6,null);
                mAlertDialog = new AlertDialog.Builder(context).setView(alview).create();
                mAlertDialog.setTitle("警告");
                mAlertDialog.setCancelable(false);
            }
            else {
                adddeviceview3();
                alview = View.inflate(getApplicationContext(),R.layout.alertdialog3,null);
                mAlertDialog = new AlertDialog.Builder(context).setView(alview).create();
                mAlertDialog.setTitle("警告");
                mAlertDialog.setCancelable(false);
            }
        }
        httpthread.devicepost();
    }

    /**
     * Resets each pole's state and builds its tile in one column. Tile i is placed 120 + i × 200
     * pixels from the top, 50 from the left, and is 160 high, so the third pole (i = 2) sits at
     * 520. Each tile gets a pingth thread. altv gets a detached TextView so alarm code can write
     * to it before the dialog binds its slots.
     */
    public void adddeviceview3(){
        try {
            globalVariable.writelog("adddeviceview ");
            if (!globalVariable.getpoleIplist().isEmpty())
                for (int i = 0; i < globalVariable.getpoleIplist().size(); i++) {
                    nowd[i] = 0 ;
                    oldstatus[i] = "" ;
                    changeflag[i] = false;
                    reconnect[i] =0 ;
                    devicesstatus[i] = 0;
                    timeout[i] = 0;
                    altv[i] = new TextView(context);
                    Log.d("chargingpole", "ip: " + globalVariable.getpoleIplist().get(i));
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            size + 5, size + 5);
                    lp.topMargin = 120 + i * 200;
                    lp.leftMargin = 50;
                    lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    lp.height = 160;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    deviceview[i] = inflater.inflate(R.layout.device, null, true);
                    deviceview[i].setLayoutParams(lp);
                    Rl.addView(deviceview[i]);
                    icon[i] = deviceview[i].findViewById(R.id.devicestatus);
                    vin[i] = deviceview[i].findViewById(R.id.vin);
                    status[i] = deviceview[i].findViewById(R.id.status);
                    vin[i].setText(globalVariable.getPidnamelist().get(i));
                    new pingth(i).start();
                }
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Places tiles three to a column: row i % 3 and column i / 3. The fifth pole (i = 4) lands at
     * top 120 + 200 = 320 and left 35 + 575 = 610. Poles beyond the sixth keep the detached
     * TextView in altv, since the dialog binds only six slots.
     */
    public void adddeviceview6(){
        try {
            globalVariable.writelog("adddeviceview ");
            if (!globalVariable.getpoleIplist().isEmpty())
                for (int i = 0; i < globalVariable.getpoleIplist().size(); i++) {
                    nowd[i] = 0 ;
                    oldstatus[i] = "" ;
                    changeflag[i] = false;
                    reconnect[i] =0 ;
                    devicesstatus[i] = 0;
                    timeout[i] = 0;
                    altv[i] = new TextView(context);
                    Log.d("chargingpole", "ip: " + globalVariable.getpoleIplist().get(i));
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            size + 5, size + 5);
                    lp.topMargin = 120 + (i%3) * 200;
                    lp.leftMargin = 35 +(i /3) * (645-70) ;
                    lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    lp.height = 160;
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    deviceview[i] = inflater.inflate(R.layout.device, null, true);
                    deviceview[i].setLayoutParams(lp);
                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                    Rl.addView(deviceview[i]);
                    icon[i] = deviceview[i].findViewById(R.id.devicestatus);
                    vin[i] = deviceview[i].findViewById(R.id.vin);
                    status[i] = deviceview[i].findViewById(R.id.status);
                    vin[i].setText(globalVariable.getPidnamelist().get(i));
                    new pingth(i).start();
                }
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Runs the system ping with one packet and a one-second wait, then blocks until it exits; exit
     * code 0 means the pole answered. Any exception counts as unreachable, so callers must run
     * this off the UI thread, as pingth and repingth do.
     */
    public boolean ping(String ip) {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process pingProcess = runtime.exec("/system/bin/ping -c 1 -W 1 " + ip);
            int returncode = pingProcess.waitFor();
            pingProcess.destroy();
            Log.d("chargingpole","ping " + ip + " " + returncode);
            return (returncode == 0);
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
            return false;
        }
    }
    // pings a pole and opens its link off the UI thread, which an unreachable pole would hold for seconds
    public class pingth extends Thread {
        int i = 0;
        public pingth(int device) {
            i = device;
        }
        @Override
        public void run() {
            super.run();
            // Tries twice, two seconds apart. A pole that fails both tries keeps devicesstatus 0
            // and shows the fail icon. cMainTime's reconnect count then starts repingth for it
            // later.
            if (ping(globalVariable.getpoleIplist().get(i))) {
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "adddeviceview ping OK");
                Log.d("chargingpole", "ping OK");
                devicesstatus[i] = 1;
            } else {
                try {
                    Thread.sleep(2000);
                    if (ping(globalVariable.getpoleIplist().get(i))) {
                        Log.d("chargingpole", "ping OK");
                        globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "adddeviceview ping OK");
                        devicesstatus[i] = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A reachable pole gets its setting object, which is opened with the pole's IP and
            // 30000. The fail icon is set through runOnUiThread because this code runs on the ping
            // thread.
            if (devicesstatus[i] == 1) {
                setting[i] = new setting(context);
                setting[i].open(globalVariable.getpoleIplist().get(i), 30000);
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "adddeviceview open ");
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        icon[i].setImageDrawable(getResources().getDrawable(R.drawable.devicefail));
                    }
                });
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "adddeviceview open fail");
            }
        }
    }
    // pings a lost pole again and reopens it, off the UI thread like pingth
    public class repingth extends Thread {
        int i = 0;
        public repingth(int device) {
            i = device;
        }
        @Override
        public void run() {
            super.run();
            // On success the pole gets a new setting object and devicesstatus 1. The next polling
            // round sends to it if isIsconnect is true, or sets it back to 0 if not. On failure
            // nothing changes, and cMainTime tries again three rounds later.
            if (ping(globalVariable.getpoleIplist().get(i))) {
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "re ping OK");
                Log.d("chargingpole", "re ping OK");
                devicesstatus[i] = 1;
                setting[i] = new setting(context);
                setting[i].open(globalVariable.getpoleIplist().get(i), 30000);
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "re open");
            } else {
                globalVariable.writelog(globalVariable.getpoleIplist().get(i) + "re ping error");
                Log.d("chargingpole", "re ping error");
            }
        }
    }
    /**
     * Opens the settings panel centred in Rl, unless another panel is open. It shows the version,
     * IMEI and device IP, a provider spinner and a station spinner. Choices take effect only
     * through savesetting or setstation.
     */
    public void setting(View v) {
        globalVariable.writelog("按 setting");
        if (!openflag) {
            openflag = true;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    size + 5, size + 5);

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            set = inflater.inflate(R.layout.setting, null, true);
            set.setLayoutParams(lp);
            set.setBackground(getResources().getDrawable(R.drawable.settingbackground));
            sp1 = set.findViewById(R.id.sp1);
            sp2 = set.findViewById(R.id.sp2);
            txtversion = set.findViewById(R.id.tvversion);
            txtversion.setText(globalVariable.getVersion() + "-" + (globalVariable.getIMEI()) + "-" + globalVariable.getDeviceip());
            txtversion.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View arg0) {
                    Log.d("chargingpole" ,"logo ck");
                    test++;
                    // The fifth tap, counted together with the SSID text in the Wi‑Fi panel, sets
                    // device setup back to complete and turns off forced immersive mode.
                    if(test == 5) {
                        globalVariable.writelog(" setting 後門");
                        cmd.do_exec("settings put secure user_setup_complete 1 ");
                        cmd.do_exec("settings put global policy_control immersive.full=null");
                        test = 0 ;
                    }
                }
            });

            ArrayAdapter<CharSequence> comList = ArrayAdapter.createFromResource(
                    this, R.array.provider, R.layout.myspinner);
            comList.setDropDownViewResource(R.layout.myspinner);
            sp1.setAdapter(comList);
            Log.d("chargingpole" , "pcode" + globalVariable.getPcode());
            sp1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    pcodesel = position ;
                    sp1sel = (String)sp1.getSelectedItem() ;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The station names come from the tablet name list. stationsel is later used as an
            // index into the parallel operator code, operator name and station IP lists.
            ArrayAdapter<String> adp1 = new ArrayAdapter<>(this, R.layout.myspinner,globalVariable.getTablet_namelist());
            adp1.setDropDownViewResource(R.layout.myspinner);
            sp2.setAdapter(adp1);
            sp2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    stationsel= position ;
                    Log.d("chargingpole", "stationsel " + stationsel);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            Rl.addView(set);
            settingok.bringToFront();
            settingok.setVisibility(View.VISIBLE);
        }
    }
    public void savesetting(View v){
        // Stores the chosen provider text and its code from pcodelist, for example position 1
        // gives code "2". It then rewrites config.txt as a single line in the usual field order
        // and syncs it to disk.
        globalVariable.writelog("按儲存 " + sp1sel + ";" + pcodelist[pcodesel]);
        globalVariable.setProvider(sp1sel);
        globalVariable.setPcode(pcodelist[pcodesel]);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtpro.setText(globalVariable.getProvider() + " " + globalVariable.getOperatorname() +  globalVariable.getTablet());
            }
        });
        try {
            File file = new File(globalVariable.getLogpath(),"config.txt");
            if(!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write((globalVariable.getVersion() + ";" +  globalVariable.getProvider() + ";" + globalVariable.getPcode() + ";" + globalVariable.getOperatorcode() + ";" + globalVariable.getOperatorname() + ";" +
                    globalVariable.getTablet() + ";" + globalVariable.getDeviceip() + ";" + globalVariable.getServerIP()).getBytes());
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setstation(View v){
        // Copies the chosen station's tablet name, operator code, operator name and device IP from
        // the four parallel lists, updates the label and rewrites config.txt. Finally, mappingpost
        // sends the tablet and IMEI pair, which resend also replays from Station_Tablet_Mapping
        // lines.
        globalVariable.writelog("按設定站點 " + stationsel + ";" + globalVariable.getTablet_namelist().get(stationsel));
        globalVariable.setTablet(globalVariable.getTablet_namelist().get(stationsel));
        globalVariable.setOperatorcode(globalVariable.getOperatorCodelist().get(stationsel));
        globalVariable.setOperatorname(globalVariable.getOperatorNamelist().get(stationsel));
        globalVariable.setDeviceip(globalVariable.getStationiplist().get(stationsel));
        Log.d("chargingpole", globalVariable.getStationiplist().get(stationsel));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtpro.setText(globalVariable.getProvider() + " " + globalVariable.getOperatorname() +  globalVariable.getTablet()) ;
            }
        });
        try {
            File file = new File(globalVariable.getLogpath(),"config.txt");
            if(!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write((globalVariable.getVersion() + ";" +  globalVariable.getProvider() + ";" + globalVariable.getPcode() + ";" + globalVariable.getOperatorcode() + ";" + globalVariable.getOperatorname() + ";" +
                    globalVariable.getTablet() + ";" + globalVariable.getDeviceip() + ";" + globalVariable.getServerIP()).getBytes());
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpthread.mappingpost(globalVariable.getTablet(),globalVariable.getIMEI());
    }

    public void setwifi(View v){
        globalVariable.writelog("按 setwifi");
        if (!openflag) {
            // Starts a Wi‑Fi scan before building the panel, whose SSID list is taken from
            // wifi.wifissid at that moment. The current SSID is saved in ssid so wifinowssid can
            // tell when the connection has changed.
            wifi.startScan();
            openflag = true;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    size + 5, size + 5);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            wifiview = inflater.inflate(R.layout.wifisetting, null, true);
            wifiview.setLayoutParams(lp);
            wifiview.setBackground(getResources().getDrawable(R.drawable.settingbackground));
            ssidsp = wifiview.findViewById(R.id.sp1);
            typesp = wifiview.findViewById(R.id.sp3);
            txtssid = wifiview.findViewById(R.id.tvssid);
            edpw = wifiview.findViewById(R.id.edpw);
            ssid = wifi.getssid();
            txtssid.setText(wifi.getssid());
            txtssid.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View arg0) {
                    Log.d("chargingpole" ,"logo ck");
                    test++;
                    if(test == 5) {
                        globalVariable.writelog(" setwifi 後門");
                        cmd.do_exec("settings put secure user_setup_complete 1 ");
                        cmd.do_exec("settings put global policy_control immersive.full=null");
                        test = 0 ;
                    }
                }
            });
            ArrayAdapter<String> adp1 = new ArrayAdapter<>(context, R.layout.myspinner, wifi.wifissid);
            adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ssidsp.setAdapter(adp1);

            ArrayAdapter<CharSequence> comList = ArrayAdapter.createFromResource(
                    this, R.array.wifitype, R.layout.myspinner);
            comList.setDropDownViewResource(R.layout.myspinner);
            typesp.setAdapter(comList);
            Rl.addView(wifiview);
            wifiok.bringToFront();
            wifiok.setVisibility(View.VISIBLE);
        }
    }

    public void linkwifi(View v){
        globalVariable.writelog("按連線");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvmsg.setText("連線中...");
            }
        });
        try {
            // Joins the selected network with the typed password and chosen security type. flag
            // and wificount are reset so each press starts a new watch of up to seven rounds.
            wifi.addNetWorkAndConnect(ssidsp.getSelectedItem().toString(), edpw.getText().toString() ,typesp.getSelectedItem().toString());
            globalVariable.writelog("wifi " + ssidsp.getSelectedItem().toString() + ";" + typesp.getSelectedItem().toString());
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        flag =true ;
        wificount =0;
        new wifinowssid().start();
    }

    protected boolean isShouldHideKeyboard(View v, MotionEvent ev) {
        // 判斷得到的焦點控制項是否為EditText
        if (v != null && v instanceof EditText) {
            //判斷焦點位置座標
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            // The field's bounds are taken in window coordinates, with exclusive edges. For a
            // field with left 100 and width 200, a touch at x = 150 keeps the keyboard, while
            // touches at x = 100 or x = 350 hide it.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top
                    && ev.getY() < bottom) {
                // 點選EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦點不是EditText則忽略
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null window token means there is no focused view to take the keyboard from, so nothing
        // is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Updates a separate background package. It downloads the update config, reads the installed
     * version from ck.txt (where "0" means a newly created file and the last line wins), and
     * fetches a newer APK if the config lists one. It then installs that APK with pm install -r;
     * on success it records the new version, deletes the APK and reboots.
     */
    public void ckbackground(){
        String oldver = "" ,newver ="";
        try {
            globalVariable.saveUrl(globalVariable.getLogpath() + "chargingpoleck_config.txt", "http://updates.example/AutoUpdata/chargingpoleck_config.txt");
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        try {
            File file = new File(globalVariable.getLogpath(),"ck.txt");
            if(!file.exists()) {
                file.createNewFile();
                oldver = "0" ;
            }else{
                BufferedReader br = new BufferedReader(new FileReader(file));
                String s1;
                while ((s1 = br.readLine()) != null){
                    oldver = s1 ;
                    globalVariable.writelog("ck.txt :" + s1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        try {
            File updatefile = new File(globalVariable.getLogpath() ,"chargingpoleck_config.txt");
            if (updatefile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(updatefile));
                String d;
                while ((d = br.readLine()) != null) {
                    Log.d("chargingpole", "chargingpoleck_config " + d);
                    // A Ver line sets newver from its second field, and a File line names the
                    // download URL in its second field. The Ver line must come before the File
                    // line, because an empty newver fails Float.valueOf and ends the whole parse.
                    if (d.contains("Ver")) {
                        newver = d.split(";")[1];
                        continue;
                    }
                    if (d.contains("File")) {
                        try {
                            // Any APK already saved for this version is deleted first, so every
                            // run downloads a fresh copy before the install step checks that it
                            // exists.
                            if (new File(globalVariable.getLogpath() + "background_" + newver + ".apk").exists()) {
                                new File(globalVariable.getLogpath() + "background_" + newver + ".apk").delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                        // Versions are compared as floats, so "1.10" counts as 1.1 and is lower
                        // than "1.9"; a non-numeric version throws and stops the update.
                        if (Float.valueOf(oldver) < Float.valueOf(newver)) {
                            try {
                                Log.d("chargingpole", "saveUrl ");
                                if (!new File(globalVariable.getLogpath() + "background_" + newver + ".apk").exists()) {
                                    globalVariable.saveUrl(globalVariable.getLogpath() + "background_" + newver + ".apk", d.split(";")[1]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    }
                }
                br.close();
            }
            if (Float.valueOf(oldver) < Float.valueOf(newver)) {
                globalVariable.writelog("ck更新中 " + oldver + " to " + newver);
                try {
                    if (new File(globalVariable.getLogpath() + "background_" + newver + ".apk").exists()) {
                        globalVariable.writelog("CKAPK exists");
                        String s = cmd.do_exec("pm install -r " + globalVariable.getLogpath() + "background_" + newver + ".apk");
                        // Success is decided by the shell output containing "Success". Only then
                        // is ck.txt overwritten with the new version, which keeps a reboot from
                        // starting the same install again.
                        if (s.contains("Success")) {
                            try {
                                File file = new File(globalVariable.getLogpath(),"ck.txt");
                                if(!file.exists()) {
                                    file.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(file);

                                try {
                                    fos.write(newver.getBytes());
                                    fos.flush();
                                    fos.getFD().sync();
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    globalVariable.writeexception(e);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new File(globalVariable.getLogpath() + "background_" + newver + ".apk").delete();
                            globalVariable.writelog("ck更新成功");
                            cmd.do_exec("reboot");
                        } else {

                            globalVariable.writelog("ck更新失敗 install error: " + s);
                        }
                    } else {
                        globalVariable.writelog("ck 更新失敗 APK不存在");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    public class ckback extends Thread {
        @Override
        public void run() {
            super.run();
            ckbackground();
        }
    }

    public class wifinowssid extends Thread {
        @Override
        public void run() {
            super.run();
            // Checks the current SSID every two seconds. A non-empty SSID that differs from the
            // one seen when the panel opened counts as success; the chosen values are then stored
            // in globalVariable and in wifi.txt as ssid;password;type. After the seventh round,
            // about 12 seconds in, the loop gives up and shows 連線失敗. Choosing the network the
            // device was already on is never seen as a change.
            while (flag) {
                String s = wifi.getssid();
                try {
                    if (!ssid.equals(s) && !s.equals("")) {
                        ssid = s;
                        flag = false;
                        globalVariable.setSSID(ssidsp.getSelectedItem().toString());
                        globalVariable.setPW(edpw.getText().toString());
                        globalVariable.setTYPE(typesp.getSelectedItem().toString());
                        try {
                            File file = new File(globalVariable.getLogpath(), "wifi.txt");
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write((ssidsp.getSelectedItem().toString() + ";" + edpw.getText().toString() + ";" + typesp.getSelectedItem().toString()).getBytes());
                            fos.flush();
                            fos.getFD().sync();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                        // Text views are updated through runOnUiThread because this loop runs on
                        // its own thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtssid.setText(ssid);
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvmsg.setText("連線成功");
                            }
                        });
                    }
                    wificount++;
                    if (wificount > 6) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvmsg.setText("連線失敗");
                            }
                        });
                        globalVariable.writelog("連線失敗");
                        flag = false;
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }

    public class soundth extends Thread{
        @Override
        public void run() {
            super.run();
            globalVariable.writelog("soundth");
            // Plays the alarm sound every five seconds while alflag is set. Resetting lighttime
            // keeps the screen bright during an alarm.
            while (alflag){
                lighttime =0;
                GlobalVariable.sendSound(context, R.raw.a9);
                try {
                    Thread.sleep(5000);
                }catch (Exception e){
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }
    public class alarmsound extends Thread{
        int p =0 ;
        String s = "";
        /**
         * p is the pole index and s is a snapshot of its fault list at the moment the alarm was
         * raised.
         */
        public alarmsound(int pid ,String status){
            p = pid ;
            s = status ;
        }
        @Override
        public void run() {
            super.run();
            try {
                Log.d("chargingpole", "alarmsound");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Date dt = new Date();
                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        globalVariable.writelog("alarmsound:" + globalVariable.getpoleIplist().get(p) + s);
                        try {

                            // The first alarm shows the dialog, wires its confirm button, starts
                            // countone and binds up to six text slots to altv. Later alarms only
                            // write their own pole's slot with the time, pole name and fault list.
                            if (!mAlertDialog.isShowing()) {
                                Log.d("chargingpole", "show");
                                mAlertDialog.show();
                                button = mAlertDialog.findViewById(R.id.btn_input_confirm);
                                button.setOnClickListener(new Button.OnClickListener() {
                                    public void onClick(View arg0) {
                                        mAlertDialog.cancel();    //將AlertDialog關閉
                                        globalVariable.writelog("按警報確認");
                                        alflag = false;
                                        // Confirming closes the dialog, stops soundth and countone
                                        // by clearing alflag, and empties every pole's slot; a
                                        // later new fault shows the dialog again.
                                        for (int i = 0; i < globalVariable.getpoleIplist().size(); i++)
                                            altv[i].setText("");
                                    }
                                });
                                countone countth = new countone(globalVariable.getTablet());
                                countth.start();
                                if (globalVariable.getPidlist().size() > 0)
                                    altv[0] = mAlertDialog.findViewById(R.id.tv_dialog1);
                                if (globalVariable.getPidlist().size() > 1)
                                    altv[1] = mAlertDialog.findViewById(R.id.tv_dialog2);
                                if (globalVariable.getPidlist().size() > 2)
                                    altv[2] = mAlertDialog.findViewById(R.id.tv_dialog3);
                                if (globalVariable.getPidlist().size() > 3)
                                    altv[3] = mAlertDialog.findViewById(R.id.tv_dialog4);
                                if (globalVariable.getPidlist().size() > 4)
                                    altv[4] = mAlertDialog.findViewById(R.id.tv_dialog5);
                                if (globalVariable.getPidlist().size() > 5)
                                    altv[5] = mAlertDialog.findViewById(R.id.tv_dialog6);
                            }
                            altv[p].setText(sdFormat.format(dt) + "\n充電樁: " + globalVariable.getPidnamelist().get(p) + "\n異常狀態: " + s);
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                });
                // Checking and setting alflag inside the lock on the activity stops two alarm
                // threads that start together from both launching a sound thread.
                synchronized (chargingpole.this) {
                    if(!alflag){
                        soundth sound = new soundth();
                        alflag = true;
                        sound.start();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }

        }
    }
    public class colorth extends Thread{
        int i =0 ;
        public colorth(int device){
            i = device;
            Log.d("chargingpole","colorth " + i);
        }
        @Override
        public void run() {
            super.run();
            Log.d("chargingpole","changeflag " +changeflag[i]);
            uiflag[i] =true;
            // Flips the pole's tile between red and normal every five seconds while changeflag is
            // set, using the drawables that match the layout. Each flip is posted to the UI
            // thread.
            while (changeflag[i]){
                try {
                    runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            Log.d("chargingpole", "nowd " + nowd[i]);
                            if (globalVariable.getpoleIplist().size() > 3) {
                                if (nowd[i] == 0) {
                                    nowd[i] = 1;
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6red));
                                } else {
                                    nowd[i] = 0;
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                                }
                            } else {
                                if (nowd[i] == 0) {
                                    nowd[i] = 1;
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.roundred));
                                } else {
                                    nowd[i] = 0;
                                    deviceview[i].setBackground(getResources().getDrawable(R.drawable.round));
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                    });

                    Thread.sleep(5000);
                }catch (Exception e){
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }

        }
    }
    public class countone extends Thread {
        String s ="" ;
        public countone(String station){
            s = station ;
        }
        @Override
        public void run() {
            super.run();
            int i =0 ,time =0;
            // Counts five-second rounds while alflag stays set. The first message is sent at round
            // 12 (1 minute), the second at round 60 (5 minutes), and the third at round 120 (10
            // minutes). The count then restarts, so further messages follow every 10 minutes. Each
            // message joins all poles' alarm texts, and it is skipped if the alarm was cleared
            // during the sleep.
            while (alflag){
                try {
                    Thread.sleep(5000);
                }catch (Exception e){
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                i++;
                if(time ==0){
                    if(i ==12){
                        Log.d("chargingpole","line");
                        globalVariable.writelog("send line 1 min");
                        String data = "";
                        for(int a = 0 ;a< globalVariable.getpoleIplist().size() ;a++){
                            data += altv[a].getText().toString() + "\n" ;
                        }
                        if(alflag)httpthread.line("2", "\n" + s + ":\n" + data);
                        time ++ ;
                    }
                }else if(time == 1){
                    if(i == 60){
                        Log.d("chargingpole","line");
                        globalVariable.writelog("send line 5 min");
                        String data = "";
                        for(int a = 0 ;a< globalVariable.getPidlist().size() ;a++){
                            data += altv[a].getText().toString() + "\n" ;
                        }
                        if(alflag) httpthread.line("2",  "\n" + s + ":\n" + data);
                        time ++;
                    }
                }else if(time ==2){
                    if(i == 120){
                        Log.d("chargingpole","line");
                        globalVariable.writelog("send line 10 min");
                        String data = "";
                        for(int a = 0 ;a< globalVariable.getPidlist().size() ;a++){
                            data += altv[a].getText().toString() + "\n" ;
                        }
                        if(alflag) httpthread.line("2",  "\n" + s + ":\n" + data);
                        i=0;
                    }
                }
            }
        }
    }

    public class resend extends Thread {
        @Override
        public void run() {
            super.run();
            // Replays records saved in temp.txt. The file is deleted right after it is opened; the
            // open reader can still read its contents on Android's Linux file system.
            File tempfile = new File(globalVariable.getLogpath(), "temp.txt");
            try {
                if (tempfile.exists() && tempfile.length() > 0) {
                    BufferedReader br = new BufferedReader(new FileReader(tempfile));
                    tempfile.delete();
                    String s1 = "";
                    while ((s1 = br.readLine()) != null) {
                        // Lines starting with ChargingData need twelve more fields and go to
                        // chargingdata; Station_Tablet_Mapping lines need two and go to
                        // mappingpost. Other lines are skipped. A short line throws and ends the
                        // replay, and the lines after it are not sent again because the file is
                        // already gone.
                        String[] data = s1.split(";");
                        if (data[0].equals("ChargingData")) {
                            httpthread.chargingdata(data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11], data[12]);
                        } else if (data[0].equals("Station_Tablet_Mapping")) {
                            httpthread.mappingpost(data[1], data[2]);
                        }
                    }
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
    }
}
