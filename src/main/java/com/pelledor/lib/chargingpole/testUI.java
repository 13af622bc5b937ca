/*
 * A test screen: onCreate makes the window full screen with no title, loads testlayout and at once
 * shows a non-cancelable warning dialog whose six text views get placeholder lines. The other
 * members are helpers called from elsewhere: adddeviceview6 lays six device tiles into rootLayout
 * in a two-column grid, adddetail adds one centred detail panel to the same layout, cksum derives
 * a check digit, and alarmsound shows a warning dialog from a background thread, then keeps
 * playing a sound while alflag is true. Confirming that dialog clears alflag.
 */
package com.pelledor.lib.chargingpole;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class testUI extends AppCompatActivity implements View.OnClickListener {
    View setting;
    int i = 0;
    float scale;
    int size;
    String provider;
    RelativeLayout rootLayout;
    String[] pcodelist = {"1", "2", "3", "4", "5", "6"};
    String pcode;
    GlobalVariable globalVariable;
    Context mcontext;
    Spinner spinner;
    /**
     * Shared between an alarmsound thread, whose loop reads it, and the confirm button of that
     * thread's dialog, which sets it to false.
     */
    boolean alflag = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, or Android refuses the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.testlayout);
        rootLayout = findViewById(R.id.rl);
        globalVariable = (GlobalVariable) this.getApplication();
        mcontext = this;
        View alview = View.inflate(getApplicationContext(), R.layout.alertdialog6, null);
        AlertDialog mAlertDialog = new AlertDialog.Builder(this).setView(alview).create();
        mAlertDialog.setTitle("警告");
        mAlertDialog.setCancelable(false);
        TextView altv[] = new TextView[6];
        if (!mAlertDialog.isShowing()) {
            Log.d("kevin", "show");
            // The six text views are looked up only after show(), once the dialog's window holds
            // alview.
            mAlertDialog.show();
            altv[0] = mAlertDialog.findViewById(R.id.tv_dialog1);
            altv[1] = mAlertDialog.findViewById(R.id.tv_dialog2);
            altv[2] = mAlertDialog.findViewById(R.id.tv_dialog3);
            altv[3] = mAlertDialog.findViewById(R.id.tv_dialog4);
            altv[4] = mAlertDialog.findViewById(R.id.tv_dialog5);
            altv[5] = mAlertDialog.findViewById(R.id.tv_dialog6);
            for (int i = 0; i < 6; i++) {
                // Each view shows its index before the placeholder lines, so view 2 reads "2:"
                // followed by 123, 456 and 789 on separate lines.
                altv[i].setText(i + ":\n123\n456\n789\n");
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {

    }

    public void setting(View v) {
    }

    public void adddeviceview6() {
        try {
            globalVariable.writelog("adddeviceview ");
            View[] deviceview = new View[6];
            TextView[] vin = new TextView[6];
            TextView[] status = new TextView[6];
            for (int i = 0; i < 6; i++) {
                // The sizes passed to the constructor do not last: width and height are set again
                // below.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size + 5, size + 5);
                Log.d("kevin", "i: " + i+";"+i%3+";"+i/3);
                Log.d("kevin", "pos: " + (i%3*200+120)+";"+(i/3*550+50));
                // three rows per column, two columns
                lp.topMargin = (i % 3) * 200 + 120;
                // i / 3 is integer division, so tiles 0 to 2 fall in column 0 and tiles 3 to 5 in
                // column 1. For i = 4: top = 1*200+120 = 320 and left = 1*575+35 = 610.
                lp.leftMargin = (i / 3) * 575 + 35;
                lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                lp.height = 160;
                // With a null root, the attach flag has no effect. The tile joins the screen only
                // through the addView call below.
                deviceview[i] = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device, null, true);
                deviceview[i].setLayoutParams(lp);
                deviceview[i].setBackground(getResources().getDrawable(R.drawable.round6));
                rootLayout.addView(deviceview[i]);
                vin[i] = deviceview[i].findViewById(R.id.vin);

                vin[i].setText(String.valueOf(i));
                status[i] = deviceview[i].findViewById(R.id.status);

                status[i].setText("主接觸器故障重啟⋯");
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }

    }

    public void adddetail() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size + 5, size + 5);
        // The panel is centred in rootLayout and wraps its content.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        View devicedetail = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detail, null, true);

        devicedetail.setLayoutParams(lp);
        devicedetail.setBackground(getResources().getDrawable(R.drawable.detailbackground));
        devicedetail.findViewById(R.id.tvinfo);
        devicedetail.findViewById(R.id.tvstatusinfo);
        devicedetail.findViewById(R.id.tvhistory);
        rootLayout.addView(devicedetail);
    }

    // check digit over digits 1..13 of the split id, weights alternating 2 and 1
    public String cksum(String id) {
        int[] weight = new int[]{2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
        int temp = 0;
        String[] s = id.split("");
        // split("") gives one element a digit, from s[0]: reads s[0] to s[12] and pairs s[i-1] with
        // weight[i-1]. Each element must parse as a digit or NumberFormatException escapes.
        for (int i = 1; i < 14; i++) {
            // A product above 9 can only come from weight 2, so its largest value is 18, and
            // taking away 9 equals adding its two digits. Example: 7*2 = 14 becomes 5.
            if ((Integer.parseInt(s[i - 1]) * weight[i - 1]) > 9) temp = temp + ((Integer.parseInt(s[i - 1]) * weight[i - 1])) - 9;
            else temp = temp + ((Integer.parseInt(s[i - 1]) * weight[i - 1]));
        }
        // Example: thirteen 1s give 7*2 + 6*1 = 20, and 20 % 10 = 0 gives "0". A total of 23 gives
        // 10 - 3 = "7".
        if (temp % 10 > 0) return String.valueOf(10 - temp % 10);
        else return "0";
    }

    /**
     * Each instance carries the pile id p and status s used in its dialog message.
     */
    public class alarmsound extends Thread {
        String p = "";
        String s = "";

        public alarmsound(String pid, String status) {
            p = pid;
            s = status;
        }

        @Override
        public void run() {
            super.run();
            try {
                // The dialog has to be built on the UI thread. runOnUiThread only posts it, so the
                // sound loop below starts without waiting for the dialog to appear.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Date date = new Date();
                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                        builder.setTitle("警告");
                        builder.setMessage(sdFormat.format(date) + "\n充電樁:" + p + "異常\n異常狀態:" + s);
                        builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Clearing the flag ends the sound loop once its current sleep
                                // finishes.
                                alflag = false;
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }

            // repeat the alarm sound until the dialog is confirmed
            while (alflag) {
                Log.d("kevin", "sound");
                GlobalVariable.sendSound(mcontext, R.raw.alarm);
                try {
                    // Plays the sound again every 5 seconds. An interrupted sleep is logged and
                    // the loop simply goes on.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }

            }
        }
    }
}
