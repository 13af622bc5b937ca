package com.pelledor.lib.chargingpole;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.TelephonyManager;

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
import java.util.function.BooleanSupplier;

import stubs.PoleStub;
import stubs.StationServer;

/** A tablet as the host lays it out for a test: storage, IMEI, stand-ins, the app launched. */
class Tablet {
    static final String CONFIG = "1.0;業者一;1;OP01;第一站;T01;127.0.0.1;127.0.0.1";
    final Path run;
    final GlobalVariable app;
    final List<PoleStub> poles = new ArrayList<>();
    StationServer server;
    ActivityController<chargingpole> controller;

    Tablet(Path tmp) throws Exception {
        run = tmp;
        ShadowEnvironment.setExternalStorageDirectory(tmp.resolve("sdcard"));
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        new File(app.getLogpath()).mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        app.setFtpIP("127.0.0.1");
    }

    File file(String name) {
        return new File(app.getLogpath(), name);
    }

    Tablet write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    // the station server stand-in: one station T01 with the poles 127.0.0.2 and 127.0.0.3
    Tablet server(String... extra) throws Exception {
        List<String> data = new ArrayList<>(Arrays.asList("station;T01;OP01;第一站;127.0.0.1",
                "pole;T01;VIN00000000000001;127.0.0.2;P001;1號樁", "pole;T01;VIN00000000000002;127.0.0.3;P002;2號樁"));
        data.addAll(Arrays.asList(extra));
        Files.createDirectories(run.resolve("update"));
        server = new StationServer(data, run.resolve("update"), run).start();
        return this;
    }

    String posted(String endpoint) throws Exception {
        return read(run.resolve("server").resolve(endpoint + ".txt").toFile());
    }

    Tablet pole(String line) throws Exception {
        poles.add(new PoleStub(line).open());
        return this;
    }

    chargingpole launch() {
        controller = Robolectric.buildActivity(chargingpole.class).setup();
        return controller.get();
    }

    // idles the main looper in real time until the condition holds
    boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    void close() throws Exception {
        if (controller != null && controller.get().setting != null) {
            for (setting s : controller.get().setting) if (s != null) s.close();
        }
        for (PoleStub p : poles) p.close();
        if (server != null) server.stop();
    }
}
