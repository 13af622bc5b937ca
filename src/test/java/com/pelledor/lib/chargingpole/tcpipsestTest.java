package com.pelledor.lib.chargingpole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pole's link: requests out, answers decoded, a charging session seen from start to end. */
@RunWith(RobolectricTestRunner.class)
public class tcpipsestTest extends TabletTest {

    @Test
    public void aChargingSessionReachesTheCallbacks() throws Exception {
        // The script 6,5,2x3,3 expands to the statuses 6, 5, 2, 2, 2, 3, one per request. Going
        // from 5 to 2 sets the SOC to 50, and each 2 adds one, which is why the start reads 51 and
        // the end reads 53.
        tablet = new Tablet(tmp.getRoot().toPath()).pole("127.0.0.2;VIN00000000000001;6,5,2x3,3;CAR00000000000001;12345.6;1234567;150.0;650.0");
        Tablet.Recorder recorder = new Tablet.Recorder();
        chargingpole request = new chargingpole();
        tcpipsest link = new tcpipsest(recorder);
        assertTrue(link.open("127.0.0.2", 30000));
        byte[] data = new byte[request.senddata.length];
        // senddata holds the request as hex strings; each is parsed into one byte.
        for (int j = 0; j < data.length; j++) data[j] = (byte) Integer.parseInt(request.senddata[j], 16);
        for (int i = 0; i < 6; i++) {
            assertTrue(link.send(data));
            // A condition that is never true turns waitFor into a pause of about 300 ms with the
            // looper running, giving the answer time to arrive before the next send.
            tablet.waitFor(() -> false, 300);
        }
        link.close();
        // The start callback is the third call recorded.
        assertEquals("getstatus 127.0.0.2 start", recorder.calls.get(2));
        assertTrue(recorder.calls.contains("getstatus 127.0.0.2 end"));
        assertTrue(recorder.calls.contains("getsenddata 127.0.0.2"));
        assertEquals("VIN00000" + "000000001", recorder.start.VIN1 + recorder.start.VIN2);
        assertEquals(51, recorder.start.SOC);
        assertEquals(53, recorder.end.SOC);
        assertEquals("CAR00000000000001", recorder.end.CarVIN);
        assertEquals("充電停止", link.getStatus());
    }

    @Test
    public void aLinkOpenedAgainAfterCloseReadsWithOneSender() throws Exception {
        tablet = new Tablet(tmp.getRoot().toPath()).pole("127.0.0.2;VIN00000000000001;6;CAR00000000000001;12345.6;1234567;150.0;650.0");
        Tablet.Recorder recorder = new Tablet.Recorder();
        chargingpole request = new chargingpole();
        byte[] data = new byte[request.senddata.length];
        for (int j = 0; j < data.length; j++) data[j] = (byte) Integer.parseInt(request.senddata[j], 16);
        // The count taken before opening is the baseline, so sender threads left by other tests
        // are ignored.
        long senders = senders();
        setting pole = new setting(recorder);
        pole.open("127.0.0.2", 30000);
        assertTrue(tablet.waitFor(pole::isIsconnect, 5000));
        pole.close();
        assertTrue(tablet.waitFor(() -> !pole.isIsconnect(), 5000));
        pole.open("127.0.0.2", 30000);
        assertTrue(tablet.waitFor(pole::isIsconnect, 5000));
        pole.send(data);
        assertTrue(tablet.waitFor(() -> recorder.calls.contains("getdata 127.0.0.2"), 5000));
        // The 1.5 s pause gives a sender from the first open time to end before the threads are
        // counted.
        tablet.waitFor(() -> false, 1500);
        assertEquals(senders + 1, senders());
        pole.close();
    }

    static long senders() {
        // Counts the live threads that are instances of setting.tcpsend.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof setting.tcpsend).count();
    }
}
