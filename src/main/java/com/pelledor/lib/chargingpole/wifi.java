/*
 * Wraps the system WifiManager to join a network: createWifiConfiguration builds a configuration
 * from ssid, password and security type, addNetWork registers it and refreshes the cached lists
 * through startScan, and connectionConfiguration enables the new id only if it appears in the
 * cached configured networks. startScan is the only place that fills scanResultList,
 * wifiConfigurationList and wifissid, so the id checks depend on it having run after the network
 * was added. Further methods switch Wi-Fi on or off, report whether a Wi-Fi connection is up
 * through ConnectivityManager, and read the current SSID. DEBUG gates most of the logging.
 */
package com.pelledor.lib.chargingpole;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class wifi {
    GlobalVariable globalVariable;
    /**
     * Non-empty SSIDs from the latest startScan, rebuilt on every call. Repeats are kept.
     */
    public List<String> wifissid=new ArrayList<String>();
    public List<String> list=new ArrayList<String>();
    public boolean DEBUG = false;
    Context mContext;
    private WifiManager mWifiManager;
    /**
     * Null until startScan first runs. configurationNetWorkIdCheck treats null as "id not found".
     */
    public List<WifiConfiguration> wifiConfigurationList;
    public List<ScanResult> scanResultList;

    public wifi(Context context) {
        mContext = context;
        globalVariable = ((GlobalVariable) context.getApplicationContext());
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * All five bit sets are cleared first, so only the bits set by the chosen case are active.
     * "IEEE8021XEAP" and "WEP" return a configuration with only the SSID set.
     */
    private WifiConfiguration createWifiConfiguration(String ssid, String password, String type) {
        WifiConfiguration newWifiConfiguration = new WifiConfiguration();
        newWifiConfiguration.allowedAuthAlgorithms.clear();
        newWifiConfiguration.allowedGroupCiphers.clear();
        newWifiConfiguration.allowedKeyManagement.clear();
        newWifiConfiguration.allowedPairwiseCiphers.clear();
        newWifiConfiguration.allowedProtocols.clear();

        // WifiConfiguration expects ASCII SSIDs and keys wrapped in double quotes, so MyNet is
        // stored as "MyNet" with the quotes included.
        newWifiConfiguration.SSID = "\"" + ssid + "\"";
        if (DEBUG)
            Log.d("kevin", ssid + " " + newWifiConfiguration.SSID);

        switch (type) {
            case "NONE":
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "WPA":
                newWifiConfiguration.preSharedKey = "\"" + password + "\"";
                newWifiConfiguration.hiddenSSID = true;

                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                newWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            case "IEEE8021XEAP":
                break;
            case "WEP":
                break;
            case "WPA2":
                newWifiConfiguration.preSharedKey = "\"" + password + "\"";

                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

                // RSN is the WPA2 protocol. Both TKIP and CCMP ciphers are allowed for it.
                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                newWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                // An unknown type gives null, which addNetWork turns into -255, so no connection
                // is attempted.
                return null;
        }
        if (DEBUG) {
            Log.d("kevin", "preSharedKey set " + (newWifiConfiguration.preSharedKey != null));
        }
        return newWifiConfiguration;
    }

    public void addNetWorkAndConnect(String ssid, String pw, String type) {
        // An empty ssid does nothing. A null ssid throws at equals.
        if (mWifiManager != null && !ssid.equals("")) {
            WifiConfiguration wifiConfig = createWifiConfiguration(ssid, pw, type);
            addNetWorkAndConnect(wifiConfig);
        }
    }

    /**
     * Matches by the quoted SSID and returns the first saved configuration with that SSID. If none
     * matches, it returns null.
     */
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration wifiConfig) {
        if (wifiConfigurationList==null)
            startScan();
        for (WifiConfiguration temp : wifiConfigurationList) {
            Log.d("kevin","isWifiConfigurationSaved "+temp.SSID);
            if (temp.SSID.equals(wifiConfig.SSID)) {
                if (DEBUG) {
                    Log.d("kevin", "isWifiConfigurationSaved");
                }
                return temp;
            }
        }
        return null;
    }

    /**
     * Synchronized so that two callers cannot interleave the clearing and refilling of wifissid.
     * startScan on WifiManager only requests a scan, so getScanResults returns the latest
     * completed results.
     */
    public  synchronized void startScan() {
        if (mWifiManager!=null) {
            mWifiManager.startScan();
            scanResultList = mWifiManager.getScanResults();
            wifiConfigurationList = mWifiManager.getConfiguredNetworks();
            wifissid.clear();

            if (scanResultList!=null) {
                Log.d("kevin", "scanResultList  " + scanResultList.size());
                if (scanResultList.size() > 0) {
                    for (int i=0;i<scanResultList.size();i++)
                    {
                        if (!scanResultList.get(i).SSID.equals("")){
                            wifissid.add(scanResultList.get(i).SSID);}
                    }
                }
            }
        }
    }

    public void addNetWorkAndConnect(WifiConfiguration _wifiConfiguration) {
        int netWorkId = addNetWork(_wifiConfiguration);
        if (DEBUG)
            Log.d("kevin", "addNetWorkAndConnect");
        // WifiManager.addNetwork reports failure as -1. That value passes this check, and
        // connectionConfiguration then rejects it unless a cached entry has id -1.
        if (netWorkId!=-255)
            connectionConfiguration(netWorkId);
    }

    // returns -255 when nothing was added
    public int addNetWork(WifiConfiguration _wifiConfiguration) {
        int netWorkId = -255;
        if (_wifiConfiguration != null && mWifiManager != null) {
            netWorkId = mWifiManager.addNetwork(_wifiConfiguration);
            if (DEBUG) {
                Log.d("kevin", "addNetWork " + netWorkId);
            }
            // Refreshes wifiConfigurationList so that the id just returned can be found by
            // configurationNetWorkIdCheck.
            startScan();
        }
        return netWorkId;
    }

    public void connectionConfiguration(int netWorkId) {
        if (DEBUG)
            Log.d("kevin", "connectionConfiguration");
        if (configurationNetWorkIdCheck(netWorkId) && mWifiManager != null) {
            // Passing true as the second argument disables the other configured networks, so the
            // device tries this one.
            boolean down=mWifiManager.enableNetwork(netWorkId, true);
            if (DEBUG)
                Log.d("kevin",""+down);
        }else
        {
            if (DEBUG)
                Log.d("kevin", "connect error");
        }
    }

    /**
     * Linear search of the cached list, which can be stale if startScan has not run since the
     * network was added.
     */
    private boolean configurationNetWorkIdCheck(int netWorkId) {
        if (DEBUG)
            Log.d("kevin", "configurationNetWorkIdCheck");
        if (wifiConfigurationList == null)
            return false;
        for (WifiConfiguration temp : wifiConfigurationList) {
            if (DEBUG)
                Log.d("kevin", temp.networkId + " " + netWorkId);
            if (temp.networkId == netWorkId) {
                return true;
            }
        }
        return false;
    }

    public boolean ckwifi()
    {
        return mWifiManager.isWifiEnabled();
    }

    public void openwifi()
    {
        Log.d("kevin","openwifi ");
        if (!mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(true);}
    }

    public void closewifi()
    {
        if (mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(false);}
    }

    /**
     * Returns true only when the Wi-Fi NetworkInfo is in state CONNECTED. Availability is only
     * logged, and every true result also writes a log line.
     */
    public boolean testNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isAvailable()) {
            if (DEBUG)
                Log.i("kevin", "wifi available");
        } else {
            if (DEBUG)
                Log.i("kevin", "wifi not available");
        }
        if (DEBUG)
            Log.i("kevin", "connected " + wifiInfo.isConnected());
        if (NetworkInfo.State.CONNECTED == connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState()) {
            if (DEBUG)
                Log.i("kevin", "wifi is connected");
            globalVariable.writelog("wifi is connected");
            return true;
        }
        return false;
    }

    public void setDEBUG(boolean d) {
        DEBUG = d;
    }

    public String getssid() {
        String s = "";
        // The SSID comes back as the system reports it, usually wrapped in quotes. The empty
        // string is returned when Wi-Fi is not connected.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (testNetwork()) {
            s = wifiInfo.getSSID();
        }
        return s;
    }


}
