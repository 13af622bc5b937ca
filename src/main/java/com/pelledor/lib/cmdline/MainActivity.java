/*
 * Turns a space-separated hex string into bytes when send is invoked, then hands them to
 * cmd.writesd with a fixed path, which appends them to that file through a root shell.
 */
package com.pelledor.lib.cmdline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    Button bt1,bt2;
    TextView tv1;

    cmd cmd;

    /**
     * Tokens must be separated by single spaces, because a double space yields an empty token that
     * makes parseInt throw.
     */
    String hexData = "31 32 32 33 0D 0A";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv1 = findViewById(R.id.tv1);
        bt1 = findViewById(R.id.bt1);
        bt2 = findViewById(R.id.bt2);
        cmd = new cmd();
    }

    public void send(View v){
        try {
            String[] rawBytes = hexData.split(" ");
            byte[] myBytes = new byte[rawBytes.length];
            int i = 0;
            while (i < rawBytes.length) {
                // Each token parses as base 16, so "0D" becomes 13 before the cast.
                myBytes[i] = (byte) (Integer.parseInt(rawBytes[i], 16) & 255);
                i++;
            }
            cmd.writesd(myBytes,"/storage/D089-DE3A/111.txt");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
