/*
 * Callback receiver for each device's decoded frame hex, start and end snapshots, status events
 * and station text.
 */
package com.pelledor.lib.chargingpole;

public interface datacallback {
    public void getdata(String ip,String msg);
    public void getsenddata(String ip,rs485.parameter r1, rs485.parameter r2);
    public void setstationUI(String stationstring);
    public void getstatus(String ip,String status, String msg);
}
