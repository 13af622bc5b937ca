/*
 * Checks the kiosk settings the app writes, the dimming and relighting of the screen, the reboot
 * at 04:46 when no pole charges, and the clock. The settings and reboot files are read from the
 * directory named by the STUB_RUN environment variable. start launches a tablet with the given
 * ip.txt content.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Screen and kiosk mode, the nightly reboot, the clock. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends TabletTest {
    chargingpole activity;
    final File settings = new File(System.getenv("STUB_RUN"), "settings.txt");
    final File reboot = new File(System.getenv("STUB_RUN"), "reboot.txt");

    chargingpole start(String ip) throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server().write("config.txt", Tablet.T01).write("ip.txt", ip);
        activity = tablet.launch();
        return activity;
    }

    @Test
    public void theScreenDimsAfter30sAndATouchLightsItAndHidesTheKeyboard() throws Exception {
        start("");
        // At start the app writes user_setup_complete=0 and the full immersive policy.
        assertTrue(Tablet.read(settings).contains("secure user_setup_complete=0\nglobal policy_control=immersive.full=*\n"));
        // After 30 seconds without a touch the brightness drops to 0.
        assertTrue(tablet.waitFor(() -> Tablet.read(settings).contains("system screen_brightness=0"), 20000));
        activity.setwifi(null);
        shadowOf(activity).setCurrentFocus(activity.edpw);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown on edpw before the touch, so the test can see the touch hide it.
        keyboard.showSoftInput(activity.edpw, 0);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 700, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(tablet.waitFor(() -> Tablet.read(settings).contains("system screen_brightness=255"), 5000));
    }

    @Test
    public void theTabletRebootsAt0446WhenIdle() throws Exception {
        start("");
        // The minute changes from 04:45 to 04:46 with a pause in between, so the app sees 04:46
        // arrive.
        Tablet.localTime("04:45");
        tablet.waitFor(() -> false, 1500);
        Tablet.localTime("04:46");
        assertTrue(tablet.waitFor(reboot::exists, 5000));
        assertEquals("系統重新啟動中...", activity.tvmsg.getText().toString());
    }

    @Test
    public void noRebootWhileAPoleCharges() throws Exception {
        start("127.0.0.2;VIN00000000000001;P001;1號樁\n");
        // The pole answers status 2 throughout, which must hold off the reboot.
        tablet.pole("127.0.0.2;VIN00000000000001;2;CAR00000000000001;100.0;1;150.0;650.0");
        Tablet.localTime("04:45");
        assertTrue(tablet.waitFor(() -> activity.status[0].getText().toString().equals("充電運行"), 20000));
        tablet.waitFor(() -> false, 1500);
        Tablet.localTime("04:46");
        tablet.waitFor(() -> false, 1500);
        // Even after 04:46 has come and gone, no reboot marker may be written.
        assertFalse(reboot.exists());
    }

    @Test
    public void theClockShowsTheTime() throws Exception {
        // Either minute counts, because the launch may cross a minute boundary.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        String before = clock.format(new Date());
        start("");
        tablet.waitFor(() -> false, 300);
        String shown = activity.tvtime.getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(clock.format(new Date())));
    }
}
