/*
 * Each test starts a tablet with one pole in ip.txt whose answers follow a script, then checks
 * what the app makes of them: the first tile, the pole's log file, the posts to the server, the
 * detail panel and the upload of older logs. start writes the config and the pole list, registers
 * the pole and launches the activity. status and drawable read what the first tile shows.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** What the app makes of one pole's answers. */
@RunWith(RobolectricTestRunner.class)
public class PoleTest extends TabletTest {
    chargingpole activity;

    // the tablet with pole 127.0.0.2 (P001) in ip.txt, answering by the script
    chargingpole start(String script) throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server()
                .write("config.txt", Tablet.T01)
                .write("ip.txt", "127.0.0.2;VIN00000000000001;P001;1號樁\n")
                .pole("127.0.0.2;VIN00000000000001;" + script + ";CAR00000000000001;12345.6;1234567;150.0;650.0");
        activity = tablet.launch();
        return activity;
    }

    String status() {
        return activity.status[0].getText().toString();
    }

    /**
     * Returns the resource id the drawable was created from, so it can be compared with R.drawable
     * ids.
     */
    int drawable(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void eachAnswerIsShownLoggedAndReported() throws Exception {
        start("6");
        assertTrue(tablet.waitFor(() -> status().equals("待機"), 20000));
        assertEquals(R.drawable.deviceconnect, drawable(activity.icon[0].getDrawable()));
        // Each pole keeps its own daily log under log/<pole>/, named after the pole and the day.
        File log = tablet.file("log/127.0.0.2/127.0.0.2_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        assertTrue(Tablet.read(log).contains("=>##"));
        // The status is posted after it is shown, so the test waits for it again.
        assertTrue(tablet.waitFor(() -> tablet.posted("ChargingPillarStatus").contains("\"charging_pillar_status\":\"待機\""), 5000));
    }

    @Test
    public void aChargingSessionIsPostedAndAnnounced() throws Exception {
        Tablet.localTime("12:00");
        // The clock is pinned before start, and the pole steps through the statuses of a whole
        // charging session.
        start("6,5,2x3,3,6");
        assertTrue(tablet.waitFor(() -> !tablet.posted("ChargingData").isEmpty(), 30000));
        String data = tablet.posted("ChargingData");
        assertTrue(data, data.contains("\"charging_pid\":\"P001\""));
        assertTrue(data, data.contains("\"VIN_charging\":\"VIN00000000000001\""));
        assertTrue(data, data.contains("\"VIN_bus\":\"CAR00000000000001\""));
        // The start and end SOC of the session are both part of the posted record.
        assertTrue(data, data.contains("\"S_SOC\":\"51\"") && data.contains("\"E_SOC\":\"53\""));
        assertTrue(tablet.posted("Message").contains("充電中"));
        // No temp.txt means that no post had to be kept for resending.
        assertFalse(tablet.file("temp.txt").exists());
    }

    @Test
    public void aSilentPoleIsLostAlarmedAndReopened() throws Exception {
        // With "0" the pole stays silent. The test expects the disconnected status, the red
        // background and failure icon, the alarm dialog, a posted status, and finally a reopen
        // entry in the device log.
        start("0");
        assertTrue(tablet.waitFor(() -> status().equals("斷線"), 20000));
        assertEquals(R.drawable.roundred, drawable(activity.deviceview[0].getBackground()));
        assertEquals(R.drawable.devicefail, drawable(activity.icon[0].getDrawable()));
        assertTrue(tablet.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(tablet.waitFor(() -> tablet.posted("ChargingPillarStatus").contains("斷線"), 5000));
        assertTrue(tablet.waitFor(() -> tablet.devicelog().contains("127.0.0.2re open"), 20000));
    }

    @Test
    public void theDetailPanelFollowsThePole() throws Exception {
        // Ten answers of 6 and then 4: the panel is opened while the pole is idle and must then
        // follow the change to a fault.
        start("6x10,4");
        assertTrue(tablet.waitFor(() -> status().equals("待機"), 20000));
        activity.icon[0].performClick();
        assertTrue(activity.Rl.indexOfChild(activity.devicedetail) >= 0);
        assertEquals("IP: 127.0.0.2    VIN: VIN00000000000001    狀態: 待機", activity.deviceinfotv.getText().toString());
        // Before any charging, the panel shows zero values.
        assertTrue(activity.devicedetailtv.getText().toString().startsWith("電流: 0 A\n電壓: 0.0 V\nSOC: 0 %"));
        assertTrue(tablet.waitFor(() -> activity.deviceinfotv.getText().toString().endsWith("狀態: 異常"), 20000));
        assertEquals("故障\n", activity.devicehistorytv.getText().toString());
        // Closing removes the panel from Rl; indexOfChild returns -1 for a view that is not a
        // child.
        activity.detailok.performClick();
        assertEquals(-1, activity.Rl.indexOfChild(activity.devicedetail));
    }

    @Test
    public void earlierPoleLogsGoToTheFtpServer() throws Exception {
        // A second Tablet on the same root only writes a backdated pole log before start.
        Tablet early = new Tablet(tmp.getRoot().toPath());
        early.write("log/127.0.0.2/127.0.0.2_2026-01-01.txt", "2026-01-01 08:00:00=>##");
        early.file("log/127.0.0.2/127.0.0.2_2026-01-01.txt").setLastModified(1767225600000L);
        start("6");
        File old = tablet.file("log/127.0.0.2/127.0.0.2_2026-01-01.txt");
        assertTrue(tablet.waitFor(() -> !old.exists(), 20000));
        Date now = new Date();
        // The zip is named by today's date, not by the log's date, under the pole's folder and a
        // year-month folder.
        File zip = tmp.getRoot().toPath().resolve("ftp/Charging/LOG/127.0.0.2/" + new SimpleDateFormat("yyyyMM").format(now)
                + "/127.0.0.2_Charging_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".zip").toFile();
        assertTrue(zip.length() > 0);
    }
}
