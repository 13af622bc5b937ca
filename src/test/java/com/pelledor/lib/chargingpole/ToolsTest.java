/*
 * Four checks that need no Tablet. They cover testUI's preview dialog and layout helpers, testUI's
 * cksum, the cmdline MainActivity button that appends bytes to a fixed storage file, and
 * cmd.do_exec's handling of both output streams.
 */
package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelledor.lib.cmdline.MainActivity;
import com.pelledor.lib.cmdline.cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The layout preview, the check digit, the serial test screen, the root shell. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void thePreviewShowsTheSixSlotAlarm() {
        testUI activity = Robolectric.buildActivity(testUI.class).setup().get();
        // The preview window must carry the full-screen flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each of the six slots reads its zero-based index, a colon and the same three rows; the
        // first slot shows 0 and the sixth shows 5.
        assertEquals("0:\n123\n456\n789\n", ((TextView) dialog.findViewById(R.id.tv_dialog1)).getText().toString());
        assertEquals("5:\n123\n456\n789\n", ((TextView) dialog.findViewById(R.id.tv_dialog6)).getText().toString());
        activity.adddeviceview6();
        activity.adddetail();
        // After both helpers run, the second-to-last child of rootLayout is a tile whose vin shows
        // "5".
        assertEquals("5", ((TextView) activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 2).findViewById(R.id.vin)).getText().toString());
        assertNotNull(activity.rootLayout.findViewById(R.id.tvhistory));
    }

    @Test
    public void theCheckDigitWeighsTheDigits2121() {
        testUI ui = Robolectric.buildActivity(testUI.class).get();
        assertEquals("7", ui.cksum("1234567890123"));
        // Thirteen zeros give the check digit "0".
        assertEquals("0", ui.cksum("0000000000000"));
    }

    @Test
    public void sendAppendsTheBytesThroughTheRootShell() throws Exception {
        // This is an absolute path on the machine running the test. Its length is taken first, so
        // only the bytes the click appends are compared; a file that does not exist yet has length
        // 0.
        File sd = new File("/storage/D089-DE3A/111.txt");
        long before = sd.length();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(com.pelledor.lib.cmdline.R.id.bt1).performClick();
        byte[] all = Files.readAllBytes(sd.toPath());
        assertArrayEquals(new byte[]{0x31, 0x32, 0x32, 0x33, 0x0D, 0x0A, 0x0A}, Arrays.copyOfRange(all, (int) before, all.length));
    }

    @Test(timeout = 20000)
    public void doExecGivesStdoutThenStderr() {
        // stdout comes first even though the script writes to stderr first, and each line ends
        // with a space rather than a newline.
        assertEquals("out err ", new cmd().do_exec("echo err >&2; echo out"));
        // more than a pipe holds, on each stream
        assertEquals(2 * 20000 * 6, new cmd().do_exec("seq 10000 29999; seq 10000 29999 >&2").length());
    }
}
