package com.pelledor.lib.chargingpole;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.PoleStub;
import stubs.RunApp;
import stubs.StationServer;

/** A tablet as the host lays it out for a test: storage, IMEI, stand-ins, the app launched. */
class Tablet {
    /**
     * CONFIG and T01 differ only in the fourth and fifth semicolon-separated fields, which T01
     * leaves empty.
     */
    static final String CONFIG = "1.0;業者一;1;OP01;第一站;T01;127.0.0.1;127.0.0.1";
    // the same tablet before a station is chosen
    static final String T01 = "1.0;業者一;1;;;T01;127.0.0.1;127.0.0.1";
    final Path run;
    final GlobalVariable app;
    /**
     * Each pole added by pole() is closed in close().
     */
    final List<PoleStub> poles = new ArrayList<>();
    // the zone before any test moved the clock; a test may move it before its tablet is made
    static final TimeZone ZONE = TimeZone.getDefault();
    StationServer server;
    ActivityController<chargingpole> controller;

    Tablet(Path tmp) throws Exception {
        run = tmp;
        // External storage is redirected into this test's own folder, so files written by one test
        // are not seen by the next.
        ShadowEnvironment.setExternalStorageDirectory(tmp.resolve("sdcard"));
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        new File(app.getLogpath()).mkdirs();
        RunApp.host(app);
        // Both files are deleted from the folder named by the STUB_RUN environment variable. If
        // that variable is unset, new File(null, f) resolves f against the working directory.
        for (String f : new String[]{"reboot.txt", "settings.txt"}) new File(System.getenv("STUB_RUN"), f).delete();
    }

    /**
     * Every helper reading or writing app files goes through here, so all of them share the app's
     * log path.
     */
    File file(String name) {
        return new File(app.getLogpath(), name);
    }

    /**
     * Existing files are overwritten. Returning this lets a test chain several writes onto the
     * constructor. UTF-8 keeps the Chinese labels intact.
     */
    Tablet write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * A missing file reads as an empty string, and an IOException is rethrown unchecked, so the
     * method can be used inside lambdas and asserts.
     */
    static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // the station server stand-in: one station T01 with the poles 127.0.0.2 and 127.0.0.3
    Tablet server(String... extra) throws Exception {
        // The station line comes first, then the two pole lines; any extra lines are appended
        // after them.
        List<String> data = new ArrayList<>(Arrays.asList("station;T01;OP01;第一站;127.0.0.1",
                "pole;T01;VIN00000000000001;127.0.0.2;P001;1號樁", "pole;T01;VIN00000000000002;127.0.0.3;P002;2號樁"));
        data.addAll(Arrays.asList(extra));
        Files.createDirectories(run.resolve("update"));
        server = new StationServer(data, run.resolve("update"), run).start();
        return this;
    }

    /**
     * Gives an empty string when nothing was ever stored for that endpoint.
     */
    String posted(String endpoint) {
        return read(run.resolve("server").resolve(endpoint + ".txt").toFile());
    }

    Tablet pole(String line) throws Exception {
        // open() binds port 30000 on the pole's own loopback address immediately, before the app
        // is launched.
        poles.add(new PoleStub(line).open());
        return this;
    }

    chargingpole launch() {
        // setup() takes the activity through create, start and resume. The controller is kept so a
        // test can drive further lifecycle steps and close() can reach the activity's setting
        // links.
        controller = Robolectric.buildActivity(chargingpole.class).setup();
        return controller.get();
    }

    // one tablet second of the main looper every 150 ms until the condition holds
    boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        // Each pass advances the looper clock by 1 s but takes a little over 150 ms of wall time,
        // so tablet time runs several times faster than real time. A call such as waitFor(() ->
        // false, 300) serves as a plain pause.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(150);
        }
        // Checked once more after the deadline, so a condition that became true during the last
        // sleep still counts.
        return condition.getAsBoolean();
    }

    // the default time zone that makes the local time now HH:mm:30
    static void localTime(String hhmm) {
        long day = 24 * 3600_000L, now = System.currentTimeMillis() % day;
        // hhmm must look like "08:15", with the minutes starting at index 3. For that input, want
        // = (8*60+15)*60000 + 30000 = 29,730,000 ms after midnight.
        long want = (Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3))) * 60_000L + 30_000;
        // Example: at 10:00 UTC, now = 36,000,000. want - now = -6,270,000, and the double modulo
        // gives 80,130,000. That is above 12 h, so the offset used is -6,270,000 ms, and local
        // time reads 08:15:30.
        long offset = ((want - now) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * 3600_000L ? offset - day : offset), "local"));
    }

    String devicelog() {
        StringBuilder all = new StringBuilder();
        // listFiles gives null when the folder is missing, which yields an empty string. Its order
        // is unspecified, so the files may be joined in any order.
        File[] logs = file("devicelog").listFiles();
        for (File f : logs == null ? new File[0] : logs) all.append(read(f));
        return all.toString();
    }

    /** The app's context for the classes that call back into chargingpole, recording the calls. */
    static class Recorder extends android.content.ContextWrapper implements datacallback {
        /**
         * The links' threads add entries while the test thread reads them, hence a thread-safe
         * list.
         */
        final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * Holds the pair from the latest getsenddata call; the test reads them as a session's
         * start and end readings.
         */
        rs485.parameter start, end;

        Recorder() {
            // Wraps the Robolectric application, so calls on this context reach the same app the
            // activity uses.
            super(RuntimeEnvironment.getApplication());
        }

        public void getdata(String ip, String msg) {
            calls.add("getdata " + ip);
        }

        public void getsenddata(String ip, rs485.parameter r1, rs485.parameter r2) {
            start = r1;
            end = r2;
            calls.add("getsenddata " + ip);
        }

        public void setstationUI(String stationstring) {
            calls.add("setstationUI " + stationstring);
        }

        public void getstatus(String ip, String status, String msg) {
            calls.add("getstatus " + ip + " " + status);
        }
    }

    void close() throws Exception {
        // The setting array, or entries in it, may be null when no links were made.
        if (controller != null && controller.get().setting != null) {
            for (setting s : controller.get().setting) if (s != null) s.close();
        }
        for (PoleStub p : poles) p.close();
        if (server != null) server.stop();
        TimeZone.setDefault(ZONE);
    }
}
