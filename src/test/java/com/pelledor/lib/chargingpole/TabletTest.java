package com.pelledor.lib.chargingpole;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test on a tablet of its own, closed after each test. */
abstract class TabletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Tablet tablet;

    @After
    public void tearDown() throws Exception {
        if (tablet != null) tablet.close();
    }
}
