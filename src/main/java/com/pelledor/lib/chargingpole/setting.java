/*
 * Wraps one tcpipsest connection with worker threads so callers never block on the network. open
 * starts a connect thread and a fresh sender thread, and send only queues byte arrays that the
 * sender drains in the background. close closes the socket on its own thread and stops the sender.
 * isconnect holds the latest connect or write result. The remaining getters hand tcpipsest's
 * formatted readings straight through.
 */
package com.pelledor.lib.chargingpole;

import android.content.Context;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class setting {

    public tcpipsest tcpipsest;
    /**
     * Written by the connect, close and sender threads; volatile so isIsconnect sees the latest
     * write.
     */
    volatile boolean isconnect = false;
    String ip;
    /**
     * Gates the sender loop; cleared by close, by open before it swaps senders, and by a sender
     * exception.
     */
    volatile boolean sendflag = false;
    // the running sender; one that open replaced stops at its next round
    volatile tcpsend tcpsend;
    GlobalVariable globalVariable;
    /**
     * Holds byte[] items; being concurrent lets send be called from any thread while the sender
     * polls.
     */
    public Queue queue = new ConcurrentLinkedQueue();
    /**
     * The application context must be a GlobalVariable, and tcpipsest also casts this context to
     * datacallback, so a context lacking either fails here with ClassCastException.
     */
    public setting(Context context) {

        tcpipsest = new tcpipsest(context);
        globalVariable =(GlobalVariable) context.getApplicationContext();
    }
    /**
     * Returns at once without waiting for the connect, so the new sender may poll before the
     * stream exists; replacing tcpsend makes any older sender fail its tcpsend == this check and
     * exit.
     */
    public void open(String ip, int port) {

        sendflag = false;
        tcpopen t1 = new tcpopen(ip, port);
        t1.start();
        tcpsend = new tcpsend();
        sendflag = true;
        tcpsend.start();
    }
    /**
     * Items still queued stay in the queue and are written by the sender that the next open
     * starts.
     */
    public void close() {
        tcpclose t1 = new tcpclose();
        t1.start();
        sendflag = false;
    }
    /**
     * Only enqueues; a failed write is reported solely through isconnect, never to the caller.
     */
    public void send( byte[] data){

        queue.offer(data);

    }
    public class tcpopen extends Thread {
        int port =0;
        public tcpopen(String ip, int port) {
            // Stores the address in the outer field, which the sender also uses in its error log.
            setting.this.ip = ip;
            this.port=port;
        }
        @Override
        public void run() {
            super.run();
          isconnect= tcpipsest.open(ip, port);
        }
    }
    public class tcpclose extends Thread {

        public tcpclose() {


        }
        @Override
        public void run() {
            super.run();
            tcpipsest.close();
            isconnect = false;
        }
    }
    public class tcpsend extends Thread{
        byte[] data;

        @Override
        public void run() {
            super.run();
            while (sendflag && tcpsend == this) {
           Object o;

                // Each pass empties the queue with 500 ms between writes, so three items take
                // about 1.5 s, followed by a 1 s idle sleep.
                while( (o= queue.poll() )!=null) {
                    try {
                        // A non-byte[] item throws ClassCastException here and ends the sender
                        // through the catch below.
                        data = (byte[]) o;
                        // tcpipsest.send catches its own write errors and returns false, so a
                        // failed write clears isconnect but keeps the loop running.
                        isconnect = tcpipsest.send(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isconnect = false;
                        // Only the outer loop checks sendflag, so the rest of this pass's queue is
                        // still polled and tried.
                        sendflag=false;
                        globalVariable.writelog(ip + " error ");
                        globalVariable.writeexception(e);
                    }
                    try
                    {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                    try
                    {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        }
    }
    public double getTotalP() {
      return   tcpipsest.getTotalP();
    }
    public String getElectriccurrent() {
        return   tcpipsest.getElectriccurrent();
    }
   // 刷卡卡號
    public String getCard() {
        return   tcpipsest.getCard();
    }
    // 電池SOC
    public String getSOC() {
        return   tcpipsest.getSOC();

    }
    //1：啟動／2：充電運行／3：充電停止／4：故障／5：等待刷卡／6：待機／
    public String getStatus() {
      return   tcpipsest.getStatus();
    }
  //輸出電壓
  public String getVoltage() {
      return   tcpipsest.getVoltage();
    }
 //累積里程
public String getCarMile() {
   return   tcpipsest.getCarMile();
    }
// 汽車VIN
public String getCarVIN() {
   return   tcpipsest.getCarVIN();
    }
  // charging station VIN
  public String getVIN1() {
      return   tcpipsest.getVIN1();
    }
public String getVIN2() {
    return   tcpipsest.getVIN2();
    }

public String getDegree(){

    return   tcpipsest.getDegree();
}
public boolean isIsconnect() {
        Log.d("chargelog","isconnect "+isconnect);
        return isconnect;
    }

}
