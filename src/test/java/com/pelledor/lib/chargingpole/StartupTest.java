package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Tablet tablet;

    @After
    public void tearDown() throws Exception {
        tablet.close();
    }

    @Test
    public void twoPolesOfIpTxtGiveTwoTiles() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath())
                .write("config.txt", "1.0;業者一;1;;;T01;127.0.0.1;127.0.0.1")
                .write("ip.txt", "127.0.0.2;VIN00000000000001;P001;1號樁\n127.0.0.3;VIN00000000000002;P002;2號樁\n");
        chargingpole activity = tablet.launch();
        assertEquals(2, activity.deviceview.length);
        assertEquals("1號樁", activity.vin[0].getText().toString());
        assertEquals("2號樁", activity.vin[1].getText().toString());
        assertTrue(activity.Rl.indexOfChild(activity.deviceview[1]) >= 0);
    }
}
