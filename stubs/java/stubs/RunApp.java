/*
 * Launcher for stubs/run.sh, standing in for the Android host: it lays out external storage at
 * <run>/sdcard (config.txt from stubs/data/sdcard when none is there), grants READ_PHONE_STATE,
 * gives an IMEI, plays every sound as 300 ms of media, points the FTP address at this machine,
 * starts the real activity in Robolectric, idles its main looper in real time for the seconds
 * given and writes <run>/screen.png of the window. Not a test: mvn test does not run it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelledor.lib.chargingpole.GlobalVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RunApp {
    // what the tablet gives the app: the phone permission, an IMEI, sound, this machine's FTP server
    public static void host(GlobalVariable app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        app.setFtpIP("127.0.0.1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @Test
    public void run() throws Exception {
        Path run = Paths.get(System.getProperty("stub.run", "run"));
        String name = System.getProperty("run.activity", "chargingpole");
        long seconds = Long.getLong("run.seconds", 60);
        ShadowEnvironment.setExternalStorageDirectory(run.resolve("sdcard"));
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        File config = new File(app.getLogpath(), "config.txt");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            Files.copy(Paths.get("stubs/data/sdcard/config.txt"), config.toPath());
        }
        host(app);

        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.pelledor.lib.chargingpole." + name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(run.resolve("screen.png").toFile())) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
