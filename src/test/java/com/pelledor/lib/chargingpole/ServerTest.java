/*
 * Checks what the app exchanges with the station server: posts kept in temp.txt and resent at
 * start, the device report and log upload, a stalled server, the server address refreshed from an
 * outside network, updates by version, and the pole list fetched by IMEI. tablet(...) builds a
 * tablet whose server answers with the given lines and writes a full config.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the app exchanges with the station server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends TabletTest {
    /**
     * The fields after "ChargingData;" come in the same order as the arguments of
     * sendChargingData.
     */
    static final String SESSION = "業者一;1;P001;VIN00000000000001;1;CAR00000000000001;12345.6;2026-12-16 08:00:00;2026-12-16 09:00:00;12.3;51;80";

    Tablet tablet(String... server) throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server(server).write("config.txt", "1.0;業者一;1;;第一站;T01;127.0.0.1;127.0.0.1");
        return tablet;
    }

    @Test
    public void aRejectedOrUnsentChargingDataIsKept() throws Exception {
        // The first two posts, with an unknown pole and with an empty start time, are not recorded
        // by the server. The third is sent after the server has stopped. All three are kept in
        // temp.txt in the order they were sent.
        tablet();
        tablet.app.setServerIP("127.0.0.1");
        httpthread http = new httpthread(new Tablet.Recorder());
        http.sendChargingData("業者一", "1", "P999", "VIN00000000000001", "1", "", "0", "2026-12-16 08:00:00", "2026-12-16 09:00:00", "0", "0", "0");
        http.sendChargingData("業者一", "1", "P001", "VIN00000000000001", "1", "", "0", "", "2026-12-16 09:00:00", "0", "0", "0");
        assertEquals("", tablet.posted("ChargingData"));
        tablet.server.stop();
        tablet.server = null;
        http.sendChargingData("業者一", "1", "P001", "VIN00000000000001", "1", "", "0", "2026-12-16 08:00:00", "2026-12-16 09:00:00", "0", "0", "0");
        String[] kept = Tablet.read(tablet.file("temp.txt")).split("\n");
        assertEquals(3, kept.length);
        assertTrue(kept[0].startsWith("ChargingData;業者一;1;P999;VIN00000000000001;1;;0;2026-12-16 08:00:00;"));
        assertTrue(kept[1].startsWith("ChargingData;業者一;1;P001;VIN00000000000001;1;;0;;2026-12-16 09:00:00;"));
        assertTrue(kept[2].startsWith("ChargingData;業者一;1;P001;"));
    }

    @Test
    public void keptPostsAreSentAgain() throws Exception {
        // At launch both kept lines are posted again, and temp.txt is left empty.
        tablet().write("temp.txt", "ChargingData;" + SESSION + "\nStation_Tablet_Mapping;T01;860000000000001\n").launch();
        assertTrue(tablet.waitFor(() -> tablet.posted("ChargingData").contains("\"E_SOC\":\"80\"")
                && tablet.posted("Station_Tablet_Mapping").contains("\"IMEI\":\"860000000000001\""), 20000));
        assertEquals("", Tablet.read(tablet.file("temp.txt")));
    }

    @Test
    public void theDeviceReportsAndSendsItsEarlierLogs() throws Exception {
        // A backdated device log must be zipped under the IMEI folder, uploaded, and removed.
        tablet().write("devicelog/2026-01-01.txt", "2026-01-01 08:00:00 APP onCreate\n");
        tablet.file("devicelog/2026-01-01.txt").setLastModified(1767225600000L);
        chargingpole activity = tablet.launch();
        assertTrue(tablet.waitFor(() -> tablet.posted("ChargingDeviceStatus").contains("\"IMEI\":\"860000000000001\""), 20000));
        assertTrue(tablet.posted("ChargingDeviceStatus").contains("\"software_version\":\"V1.0\""));
        assertTrue(tablet.waitFor(() -> !tablet.file("devicelog/2026-01-01.txt").exists(), 20000));
        // The title joins provider, a space, station and tablet name, taken from the config
        // fields.
        assertEquals("業者一 第一站T01", activity.txtpro.getText().toString());
        Date now = new Date();
        File zip = tmp.getRoot().toPath().resolve("ftp/Charging/LOG/860000000000001/" + new SimpleDateFormat("yyyyMM").format(now)
                + "/860000000000001_Charging_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".zip").toFile();
        assertTrue(zip.length() > 0);
    }

    @Test
    public void aStalledServerDoesNotHoldTheReport() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath());
        tablet.app.setServerIP("127.0.0.1");
        tablet.app.testNetwork();
        // A socket on port 20184 that never accepts: the connection can be opened but gets no
        // answer, so devicepost must still finish within 15 seconds and log a
        // SocketTimeoutException.
        try (ServerSocket stalled = new ServerSocket(20184, 5, InetAddress.getByName("127.0.0.1"))) {
            new httpthread(new Tablet.Recorder()).devicepost();
            assertTrue(tablet.waitFor(() -> tablet.devicelog().contains("devicepost ok"), 15000));
        }
        assertTrue(tablet.devicelog().contains("SocketTimeoutException"));
    }

    @Test
    public void anOutsideNetworkRefreshesTheServerAddress() throws Exception {
        // With no active network but Ethernet connected, the app must rewrite the last config
        // field to match the seventh and update ServerIP.
        tablet().write("config.txt", "1.0;業者一;1;;;T01;127.0.0.1;127.0.0.9");
        ConnectivityManager cm = tablet.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        tablet.launch();
        assertTrue(tablet.waitFor(() -> Tablet.read(tablet.file("config.txt")).equals("1.0;業者一;1;;;T01;127.0.0.1;127.0.0.1"), 20000));
        assertEquals("127.0.0.1", tablet.app.getServerIP());
    }

    /**
     * Writes the version file and a small zip with a manifest entry that stands as the apk.
     */
    void update(String version) throws Exception {
        Files.write(tmp.getRoot().toPath().resolve("update/chargingpoleck_config.txt"),
                ("Ver;" + version + "\nFile;http://updates.example/AutoUpdata/new.apk\n").getBytes());
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(tmp.getRoot().toPath().resolve("update/new.apk").toFile()))) {
            apk.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            apk.write("manifest".getBytes());
        }
    }

    @Test
    public void aNewerVersionIsInstalledThenTheTabletReboots() throws Exception {
        tablet();
        // A version newer than the app's 1.0 is written to ck.txt, a reboot follows, and the
        // downloaded apk is removed.
        update("2.0");
        tablet.launch();
        File reboot = new File(System.getenv("STUB_RUN"), "reboot.txt");
        assertTrue(tablet.devicelog(), tablet.waitFor(() -> Tablet.read(tablet.file("ck.txt")).equals("2.0") && reboot.exists(), 20000));
        assertFalse(tablet.file("background_2.0.apk").exists());
    }

    @Test
    public void theSameVersionIsLeftAlone() throws Exception {
        // When ck.txt already holds the offered version, nothing is downloaded or installed and no
        // reboot happens.
        tablet().write("ck.txt", "2.0");
        update("2.0");
        tablet.launch();
        assertTrue(tablet.waitFor(() -> tablet.devicelog().contains("ck.txt :2.0"), 20000));
        tablet.waitFor(() -> false, 2000);
        assertFalse(tablet.file("background_2.0.apk").exists());
        assertFalse(new File(System.getenv("STUB_RUN"), "reboot.txt").exists());
        assertFalse(tablet.devicelog().contains("ck更新"));
    }

    @Test
    public void theImeiGivesThePoleList() throws Exception {
        // The server answers only for one IMEI. The wrong IMEI leaves the lists empty; the right
        // one fills the pole and VIN lists in order and writes ip.txt with two fields per line.
        tablet("imei;860000000000001;T01");
        tablet.app.setServerIP("127.0.0.1");
        tablet.app.setIMEI("860000000000002");
        httpthread http = new httpthread(new Tablet.Recorder());
        http.getip();
        assertTrue(tablet.app.getpoleIplist().isEmpty());
        tablet.app.setIMEI("860000000000001");
        http.getip();
        assertEquals("[127.0.0.2, 127.0.0.3]", tablet.app.getpoleIplist().toString());
        assertEquals("[VIN00000000000001, VIN00000000000002]", tablet.app.getVinlist().toString());
        assertEquals("127.0.0.2;VIN00000000000001\n127.0.0.3;VIN00000000000002\n", Tablet.read(tablet.file("ip.txt")));
    }
}
