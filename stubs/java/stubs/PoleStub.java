/*
 * Stand-in for the charging poles. Each pole of a data file listens on its own loopback address
 * at port 30000 and answers every request frame (23 23 .. 40 .. 0D 0A) with a 62-byte status
 * frame built from its state. The state follows the pole's script, one step per request, the last
 * step holding; status 0 answers nothing. Run: java stubs.PoleStub poles.txt
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one pole from each line of the data file that is neither blank nor starts with #. The
 * constructor expands a script entry such as 2x3 into three steps of status 2. open binds the
 * pole's own address and starts its accept loop, and each accepted link gets a daemon thread that
 * collects bytes from a 0x23 up to CR LF. All links of a pole share one script position: next is
 * synchronized and steps on every request frame, whichever link it came from.
 */
public class PoleStub extends Thread {
    static final int START_SOC = 50;
    final String ip, vin, carVin;
    final double mileage, current, voltage;
    final long card;
    final List<Integer> script = new ArrayList<>();
    ServerSocket server;
    int step = 0, status = 0, soc = 0;
    double energy = 0;
    boolean car = false;

    // ip;VIN;script;car VIN;mileage km;card;current A;voltage V
    public PoleStub(String line) {
        String[] f = line.split(";");
        ip = f[0];
        vin = f[1];
        for (String part : f[2].split(",")) {
            String[] s = part.split("x");
            for (int n = s.length > 1 ? Integer.parseInt(s[1]) : 1; n > 0; n--) script.add(Integer.parseInt(s[0]));
        }
        carVin = f[3];
        mileage = Double.parseDouble(f[4]);
        card = Long.parseLong(f[5]);
        current = Double.parseDouble(f[6]);
        voltage = Double.parseDouble(f[7]);
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) new PoleStub(line).open();
        }
        Thread.currentThread().join();
    }

    public PoleStub open() throws IOException {
        server = new ServerSocket(30000, 5, InetAddress.getByName(ip));
        start();
        return this;
    }

    // stops listening; links already open stay open (the app's receive thread spins on a closed one)
    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int b, last = -1;
            while ((b = in.read()) != -1) {
                if (request.size() > 0 || b == 0x23) request.write(b);
                if (last == 0x0D && b == 0x0A) {
                    byte[] r = request.toByteArray();
                    if (r.length > 4 && r[1] == 0x23 && r[4] == 0x40) {
                        byte[] answer = next();
                        if (answer != null) s.getOutputStream().write(answer);
                    }
                    request.reset();
                }
                last = b;
            }
        } catch (IOException e) {
            // link closed
        }
    }

    // moves the pole one step along its script and builds its answer
    synchronized byte[] next() {
        int previous = status;
        status = script.get(Math.min(step++, script.size() - 1));
        if (status == 0) return null;
        if (previous == 5 && status == 2) {
            car = true;
            soc = START_SOC;
        }
        if (status == 6) {
            car = false;
            soc = 0;
            energy = 0;
        }
        if (status == 2) {
            soc = Math.min(100, soc + 1);
            energy += current * voltage * 6 / 3600 / 1000;
        }
        return frame();
    }

    byte[] frame() {
        boolean charging = status == 2;
        byte[] f = new byte[62];
        f[0] = 0x23;
        f[1] = 0x23;
        f[3] = 62;
        f[4] = 0x41;
        f[5] = 0x01;
        f[6] = (byte) status;
        put(f, 7, (vin + "                 ").substring(0, 17).getBytes(StandardCharsets.US_ASCII));
        put(f, 24, ((car ? carVin : "") + "                 ").substring(0, 17).getBytes(StandardCharsets.US_ASCII));
        number(f, 41, 4, car ? Math.round(mileage * 10) : 0);
        f[45] = (byte) soc;
        number(f, 46, 2, charging ? Math.round(current * 10) : 0);
        number(f, 48, 2, charging ? Math.round(voltage * 10) : 0);
        number(f, 50, 4, Math.round(energy * 10));
        number(f, 54, 4, car ? card : 0);
        byte bcc = 0;
        for (int i = 2; i < 58; i++) bcc ^= f[i];
        f[58] = bcc;
        f[59] = 0x2A;
        f[60] = 0x0D;
        f[61] = 0x0A;
        return f;
    }

    static void put(byte[] f, int offset, byte[] b) {
        System.arraycopy(b, 0, f, offset, b.length);
    }

    static void number(byte[] f, int offset, int n, long v) {
        for (int i = offset + n - 1; i >= offset; i--, v >>= 8) f[i] = (byte) v;
    }
}
