/*
 * Checks the settings panel, which saves the provider, sets the station and posts the mapping, and
 * the Wi-Fi panel, which joins a network, saves it and rejoins it at start. click finds a view by
 * its text and clicks it. link prepares a Wi-Fi attempt that the tests then let succeed or fail.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The settings and Wi-Fi panels. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TabletTest {
    chargingpole activity;

    /**
     * Clicks the first view showing the text and then runs the main looper's pending work; when no
     * view shows the text the test fails with an exception.
     */
    static void click(View panel, String text) {
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providerAndStationAreSavedAndMapped() throws Exception {
        // The config has no station fields, and the test waits until the tablet names have arrived
        // from the server.
        tablet = new Tablet(tmp.getRoot().toPath()).server().write("config.txt", "1.0;業者一;1;;;;127.0.0.1;127.0.0.1");
        activity = tablet.launch();
        assertTrue(tablet.waitFor(() -> tablet.app.getTablet_namelist().contains("T01"), 5000));
        click(activity.Rl, "設定");
        assertTrue(activity.Rl.indexOfChild(activity.set) >= 0);
        // The provider spinner has six entries; index 2 is saved as the provider name and code
        // fields.
        assertEquals(6, activity.sp1.getCount());
        activity.sp1.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.set, "儲存");
        assertEquals("1.0;業者三;3;;;;127.0.0.1;127.0.0.1", Tablet.read(tablet.file("config.txt")));
        // Setting the station fills the operator code, station and tablet fields, and the mapping
        // is then posted.
        click(activity.set, "設定站點");
        assertEquals("1.0;業者三;3;OP01;第一站;T01;127.0.0.1;127.0.0.1", Tablet.read(tablet.file("config.txt")));
        assertTrue(tablet.waitFor(() -> tablet.posted("Station_Tablet_Mapping").contains("\"tablet_name\":\"T01\""), 5000));
        // Five clicks on the version text leave kiosk mode: setup complete is set to 1 and the
        // immersive policy to null.
        for (int i = 0; i < 5; i++) activity.txtversion.performClick();
        String settings = Tablet.read(new File(System.getenv("STUB_RUN"), "settings.txt"));
        assertTrue(settings, settings.contains("secure user_setup_complete=1") && settings.contains("global policy_control=immersive.full=null"));
        activity.settingok.performClick();
        assertEquals(-1, activity.Rl.indexOfChild(activity.set));
    }

    @Test
    public void aRefusedMappingIsKept() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server();
        tablet.app.setServerIP("127.0.0.1");
        // A mapping the server refuses is kept in temp.txt as one line.
        new httpthread(new Tablet.Recorder()).sendPostmapping("T99", "860000000000001");
        assertEquals("Station_Tablet_Mapping;T99;860000000000001\n", Tablet.read(tablet.file("temp.txt")));
    }

    // opens the Wi-Fi panel on a scan that found "station-wifi" and connects with WPA2
    void link() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).write("config.txt", Tablet.T01);
        ScanResult found = new ScanResult();
        found.SSID = "station-wifi";
        shadowOf(tablet.app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(found));
        activity = tablet.launch();
        click(activity.Rl, "Wi-Fi");
        assertEquals("station-wifi", activity.ssidsp.getSelectedItem());
        // Index 4 of the type spinner is the entry saved as "WPA2".
        activity.typesp.setSelection(4);
        activity.edpw.setText("secret");
        click(activity.wifiview, "連線");
    }

    @Test
    public void aJoinedNetworkIsSaved() throws Exception {
        link();
        WifiManager wm = tablet.app.getSystemService(WifiManager.class);
        // The configured SSID is wrapped in quotes.
        assertEquals("\"station-wifi\"", wm.getConfiguredNetworks().get(0).SSID);
        // The network enabled last is the one that was just configured.
        assertEquals(wm.getConfiguredNetworks().get(0).networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("station-wifi");
        shadowOf(wm).setConnectionInfo(info);
        // Reports a Wi-Fi connection to this SSID, after which the panel shows the success text
        // and wifi.txt holds ssid, password and type.
        shadowOf(tablet.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(tablet.waitFor(() -> activity.tvmsg.getText().toString().equals("連線成功"), 10000));
        assertEquals("station-wifi;secret;WPA2", Tablet.read(tablet.file("wifi.txt")));
    }

    @Test
    public void theSavedNetworkIsJoinedAtStart() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).write("config.txt", Tablet.T01)
                .write("wifi.txt", "station-wifi;secret;WPA2");
        tablet.launch();
        WifiManager wm = tablet.app.getSystemService(WifiManager.class);
        // At start, the saved file alone configures the network, quotes the key, and enables that
        // network.
        assertEquals("\"station-wifi\"", wm.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wm.getConfiguredNetworks().get(0).preSharedKey);
        assertEquals(wm.getConfiguredNetworks().get(0).networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
    }

    @Test
    public void noConnectionFails() throws Exception {
        link();
        // When no connection is ever reported, the panel shows the failure text and wifi.txt is
        // never written.
        assertTrue(tablet.waitFor(() -> activity.tvmsg.getText().toString().equals("連線失敗"), 20000));
        assertTrue(!tablet.file("wifi.txt").exists());
    }
}
