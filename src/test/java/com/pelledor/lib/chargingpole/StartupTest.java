package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends TabletTest {

    @Test
    public void twoPolesOfIpTxtGiveTwoTiles() throws Exception {
        // Each ip.txt line holds four semicolon-separated fields: address, VIN, pole id and label.
        // The asserts below show that the label becomes the tile text and the id goes into
        // getPidlist.
        tablet = new Tablet(tmp.getRoot().toPath())
                .write("config.txt", Tablet.T01)
                .write("ip.txt", "127.0.0.2;VIN00000000000001;P001;1號樁\n127.0.0.3;VIN00000000000002;P002;2號樁\n");
        chargingpole activity = tablet.launch();
        // deviceview and vin have one entry per ip.txt line, in file order.
        assertEquals(2, activity.deviceview.length);
        assertEquals("1號樁", activity.vin[0].getText().toString());
        assertEquals("2號樁", activity.vin[1].getText().toString());
        assertTrue(activity.Rl.indexOfChild(activity.deviceview[1]) >= 0);
        // a start after a stop keeps the tiles; a second screen reads ip.txt afresh
        int views = activity.Rl.getChildCount();
        // The same controller drives the same activity instance through the whole pause-to-resume
        // cycle, so the child count taken before is comparable.
        tablet.controller.pause().stop().restart().start().resume();
        assertEquals(views, activity.Rl.getChildCount());
        // This is a new activity on the same GlobalVariable. The lists still hold two entries, not
        // four, so reading ip.txt again replaces them rather than appending.
        tablet.launch();
        assertEquals("[P001, P002]", tablet.app.getPidlist().toString());
        assertEquals(2, tablet.app.getDevicenumber());
    }

    @Test
    public void theServerGivesTheStationsAndThisTabletsPoles() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server().write("config.txt", Tablet.CONFIG);
        chargingpole activity = tablet.launch();
        // vin stays null until the server's answer has been handled. The tiles are built after
        // setup returns, so the test polls for up to 15 s.
        assertTrue(tablet.waitFor(() -> activity.vin != null, 15000));
        // The file is written in the same four-field layout as the one the first test writes by
        // hand, reordered from the server's pole lines.
        assertEquals("127.0.0.2;VIN00000000000001;P001;1號樁\n127.0.0.3;VIN00000000000002;P002;2號樁\n",
                Tablet.read(tablet.file("ip.txt")));
        assertEquals("[127.0.0.2, 127.0.0.3]", tablet.app.getpoleIplist().toString());
        assertEquals("2號樁", activity.vin[1].getText().toString());
        assertTrue(tablet.waitFor(() -> tablet.app.getTablet_namelist().contains("T01"), 5000));
        assertEquals("[OP01]", tablet.app.getOperatorCodelist().toString());
        // A second direct fetch with a Recorder context still leaves two ids, so fetching again
        // does not duplicate entries.
        new httpthread(new Tablet.Recorder()).getstationip();
        assertEquals("[P001, P002]", tablet.app.getPidlist().toString());
        assertEquals(2, tablet.app.getDevicenumber());
    }

    @Test
    public void aStalledServerLeavesTheStartFreeThenIpTxtGivesTheTiles() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).write("config.txt", Tablet.CONFIG)
                .write("ip.txt", "127.0.0.2;VIN00000000000001;P001;1號樁\n");
        try (ServerSocket stalled = new ServerSocket(20184, 5, InetAddress.getByName("127.0.0.1"))) {
            chargingpole activity = tablet.launch();
            // Right after launch there are no tiles yet, so the start did not wait on the silent
            // socket. Within 15 s the tiles come from ip.txt instead.
            assertNull(activity.vin);
            assertTrue(tablet.waitFor(() -> activity.vin != null, 15000));
            assertEquals("1號樁", activity.vin[0].getText().toString());
        }
    }

    @Test
    public void fourPolesGiveTheSixTileLayout() throws Exception {
        StringBuilder ip = new StringBuilder();
        for (int i = 2; i < 6; i++) ip.append("127.0.0.").append(i).append(";VIN0000000000000").append(i).append(";P00").append(i).append(";").append(i).append("號樁\n");
        tablet = new Tablet(tmp.getRoot().toPath()).write("config.txt", Tablet.T01).write("ip.txt", ip.toString());
        chargingpole activity = tablet.launch();
        // Four poles select the six-tile layout. The fourth tile's margins, its round6 background
        // and the tv_dialog6 view in alview are all checked.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.deviceview[3].getLayoutParams();
        assertEquals(120, lp.topMargin);
        assertEquals(610, lp.leftMargin);
        assertEquals(R.drawable.round6, shadowOf(activity.deviceview[3].getBackground()).getCreatedFromResId());
        assertNotNull(activity.alview.findViewById(R.id.tv_dialog6));
    }
}
