package com.pelledor.lib.cmdline;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * Runs commands in a root shell started with "su". Each call replaces the stored process, so
 * stop() only reaches the latest one.
 */
public class cmd {
    Process process = null;
    Runtime runtime = Runtime.getRuntime();
    public boolean DEBUG = true;


    public cmd() {
        super();
    }

    /**
     * Sends one command, then "exit". Returns stdout followed by stderr, each line followed by a
     * space. On an exception it returns whatever was gathered, possibly "". Calls from several
     * threads run one after the other, so each reads its own process.
     */
    public synchronized String do_exec(String cmd) {
        String s = "";
        String s1 = "";
        try {
            // stderr goes to a file while stdout is read, so neither pipe fills and blocks the shell
            File errfile = File.createTempFile("cmd", ".err");
            process = new ProcessBuilder("su").redirectError(errfile).start();
            if (DEBUG) Log.d("jdoe", "send: su");
            DataOutputStream initos =  new DataOutputStream(process.getOutputStream());

            if (DEBUG) Log.d("jdoe", "send: " + cmd);
            initos.writeBytes(cmd + "\n");
            initos.flush();

            // Without "exit" the su shell keeps reading stdin and waitFor() would block.
            initos.writeBytes("exit\n");
            initos.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                s += line + " ";
            }
            process.waitFor();
            BufferedReader err = new BufferedReader(new FileReader(errfile));
            String line1;
            while ((line1 = err.readLine()) != null) {
                s1 += line1 + " ";
            }
            err.close();
            errfile.delete();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEBUG) Log.d("jdoe", s);
        if (DEBUG) Log.d("jdoe", s1);

        return s + s1;
    }

    public void setDEBUG(boolean flag) {
        DEBUG = flag;
    }

    /**
     * Same sequence as do_exec, but output goes to /dev/null, so it always returns "".
     */
    public String gpstest(String cmd) {
        String s = "";
        String s1 = "";
        try {
            process = new ProcessBuilder("su").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            if (DEBUG) Log.d("jdoe", "send: su");
            DataOutputStream initos =  new DataOutputStream(process.getOutputStream());

            if (DEBUG) Log.d("jdoe", "send: " + cmd);
            initos.writeBytes(cmd + "\n");
            initos.flush();

            initos.writeBytes("exit\n");
            initos.flush();
            process.waitFor();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEBUG) Log.d("jdoe", s);
        if (DEBUG) Log.d("jdoe", s1);

        return s + s1;
    }

    public void stop() {
        try {
            // Before any exec, process is null; the resulting exception is caught and printed.
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bytes go inside single quotes between "echo " and the redirect, so echo gets them whole,
     * line ends included. The echo appends them plus a newline to path cmd1.
     */
    public String writesd(byte[] cmd,String cmd1)
    {
        String s = "";
        String s1 = "";
        try {


            process = runtime.exec("su");
            DataOutputStream initos =  new DataOutputStream(process.getOutputStream());
            initos.writeBytes("echo '");
            initos.write(cmd);
            initos.writeBytes("' >> "+cmd1 + "\n");
            initos.flush();

            initos.writeBytes("exit\n");
            initos.flush();
            process.waitFor();



            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line;
            while ((line = in.readLine()) != null) {
                s += line + " ";
            }
            String line1;
            while ((line1 = err.readLine()) != null) {
                s1 += line1 + " ";
            }
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEBUG) Log.d("jdoe", s);
        if (DEBUG) Log.d("jdoe", s1);

        return s + s1;
    }

}
