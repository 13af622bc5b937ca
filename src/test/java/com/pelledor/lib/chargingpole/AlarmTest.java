/*
 * Runs the activity against a test tablet that has two poles. The first pole answers status 6 and
 * the second answers a fault script; the tests check the fault on the second tile, the dialog, the
 * sound, and how the alarm ends, either by confirming it or by the pole answering normally again.
 * Each test launches its own tablet through fault.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/** A pole's fault raises the alarm until it is confirmed or the pole recovers. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends TabletTest {
    chargingpole activity;
    /**
     * Counts MediaPlayer creations as the number of sounds started.
     */
    final AtomicInteger sounds = new AtomicInteger();

    /**
     * Clears alflag on the activity after every test, whatever the test's outcome.
     */
    @After
    public void silence() {
        activity.alflag = false;
    }

    /**
     * Waits up to 20 seconds for a dialog to show and returns it.
     */
    Dialog fault(String script) throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).server()
                .write("config.txt", Tablet.T01)
                .write("ip.txt", "127.0.0.2;VIN00000000000001;P001;1號樁\n127.0.0.3;VIN00000000000002;P002;2號樁\n")
                .pole("127.0.0.2;VIN00000000000001;6;CAR00000000000001;100.0;1;150.0;650.0")
                .pole("127.0.0.3;VIN00000000000002;" + script + ";CAR00000000000002;100.0;1;150.0;650.0");
        // Registered before launch so that sounds played at start are counted too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        activity = tablet.launch();
        assertTrue(tablet.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFaultShowsTheAlarmUntilConfirmed() throws Exception {
        Dialog dialog = fault("6,11");
        // Index 1 is the second pole, following the line order of ip.txt.
        assertEquals("主接觸器故障重啟", activity.status[1].getText().toString());
        assertEquals(R.drawable.roundred, shadowOf(activity.deviceview[1].getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.error, shadowOf(activity.icon[1].getDrawable()).getCreatedFromResId());
        String slot = ((TextView) dialog.findViewById(R.id.tv_dialog2)).getText().toString();
        // The dialog text is a timestamp line, the pole name taken from ip.txt, and the status
        // text.
        assertTrue(slot, slot.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n充電樁: 2號樁\n異常狀態: 主接觸器故障重啟"));
        assertTrue(tablet.waitFor(() -> sounds.get() > 0, 5000));
        // Confirming closes the dialog, clears alflag and empties the alarm text of that pole.
        dialog.findViewById(R.id.btn_input_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.alflag);
        assertEquals("", activity.altv[1].getText().toString());
    }

    @Test
    public void aPoleBackToNormalCancelsTheAlarm() throws Exception {
        // The script ends with status 6, and the dialog must close with no click at all.
        Dialog dialog = fault("6,4x3,6");
        assertTrue(tablet.waitFor(() -> !dialog.isShowing(), 20000));
        assertFalse(activity.alflag);
        assertEquals("待機", activity.status[1].getText().toString());
        assertEquals(R.drawable.round, shadowOf(activity.deviceview[1].getBackground()).getCreatedFromResId());
    }
}
