/*
 * Stand-in for the station server: its HTTP API on 127.0.0.1:20184, its FTP server on
 * 127.0.0.1:21 and the update host on 127.0.0.1:80. Stations and poles come from a data file;
 * each accepted POST is appended as one line to <run>/server/<endpoint>.txt, uploads land under
 * <run>/ftp/. Run: java stubs.StationServer server.txt updatefolder run
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sorts the data lines by their first field into stations, poles and an IMEI-to-tablet map. start
 * then brings up both HTTP servers and the FTP server, saving one user with write permission for
 * each FTP_USERS entry, all with <run>/ftp as home. A GET builds a JSON list from that data:
 * OperatorStations, Tablets looked up by tablet name, or VINInformation looked up by IMEI. When
 * that list is empty, as it is for any other endpoint, the GET gets a refusal. POSTs are checked
 * only for ChargingData and Station_Tablet_Mapping, and an accepted mapping adds to the IMEI map
 * that later VINInformation lookups read. Update requests get the update folder's file with the
 * same name as the path's last segment, or a 404.
 */
public class StationServer {
    static final String OK = "[{\"ReturnCode\":\"0\",\"ReturnMessage\":\"成功\"}]";
    // the FTP users of tcpipsest.connectftp and httpthread.connectftp
    static final String[][] FTP_USERS = {{"ftpuser", "YOUR_FTP_PASSWORD"}, {"FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER"}};
    final List<String[]> stations = new ArrayList<>();
    final List<String[]> poles = new ArrayList<>();
    final Map<String, String> tablets = new ConcurrentHashMap<>();
    final Path update, run;
    HttpServer api, updates;
    FtpServer ftp;

    // station;tablet_name;OperatorCode;OperatorName;IP  pole;tablet_name;VIN;IP_Pillar;pid;name  imei;IMEI;tablet_name
    public StationServer(List<String> data, Path update, Path run) {
        for (String line : data) {
            String[] f = line.split(";");
            if (f[0].equals("station")) stations.add(f);
            if (f[0].equals("pole")) poles.add(f);
            if (f[0].equals("imei")) tablets.put(f[1], f[2]);
        }
        this.update = update;
        this.run = run;
    }

    public static void main(String[] args) throws Exception {
        new StationServer(Files.readAllLines(Paths.get(args[0])), Paths.get(args[1]), Paths.get(args[2])).start();
    }

    public StationServer start() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 20184), 20);
        api.createContext("/api/", this::api);
        api.start();
        updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 5);
        updates.createContext("/AutoUpdata/", this::updates);
        updates.start();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        Files.createDirectories(run.resolve("ftp"));
        for (String[] u : FTP_USERS) {
            BaseUser user = new BaseUser();
            user.setName(u[0]);
            user.setPassword(u[1]);
            user.setHomeDirectory(run.resolve("ftp").toString());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            users.save(user);
        }
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
        return this;
    }

    public void stop() {
        api.stop(0);
        updates.stop(0);
        ftp.stop();
    }

    void updates(HttpExchange ex) throws IOException {
        Path file = update.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) answer(ex, 200, Files.readAllBytes(file));
        else answer(ex, 404, "not found".getBytes());
    }

    void api(HttpExchange ex) throws IOException {
        String endpoint = Paths.get(ex.getRequestURI().getPath()).getFileName().toString();
        String query = ex.getRequestURI().getRawQuery();
        String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
        if (ex.getRequestMethod().equals("GET")) {
            JsonArray list = new JsonArray();
            if (endpoint.equals("OperatorStations")) {
                for (String[] s : stations) list.add(object("tablet_name", s[1], "OperatorCode", s[2], "OperatorName", s[3], "IP", s[4]));
            } else if (endpoint.equals("Tablets") || endpoint.equals("VINInformation")) {
                String tablet = endpoint.equals("Tablets") ? value : tablets.get(value);
                for (String[] p : poles) {
                    if (!p[1].equals(tablet)) continue;
                    if (endpoint.equals("Tablets")) list.add(object("VIN", p[2], "IP_Pillar", p[3], "pid", p[4], "name", p[5]));
                    else list.add(object("VIN", p[2], "IP_Pillar", p[3]));
                }
            }
            answer(ex, 200, list.size() == 0 ? refusal("查無資料: " + value) : list.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        String error = null;
        if (endpoint.equals("ChargingData")) {
            for (String key : new String[]{"VIN_charging", "start_time", "end_time"}) {
                if (text(json, key).isEmpty()) error = "缺少 " + key;
            }
            if (error == null && poles.stream().noneMatch(p -> p[4].equals(text(json, "charging_pid")))) {
                error = "查無充電樁 " + text(json, "charging_pid");
            }
            // a missing field is refused in the answer's message alone, an unknown pole with status 400 too
            if (error != null) {
                answer(ex, error.startsWith("缺少") ? 200 : 400, refusal(error));
                return;
            }
        }
        if (endpoint.equals("Station_Tablet_Mapping")) {
            String tablet = text(json, "tablet_name");
            if (stations.stream().noneMatch(s -> s[1].equals(tablet))) {
                answer(ex, 200, refusal("查無平板 " + tablet));
                return;
            }
            tablets.put(text(json, "IMEI"), tablet);
        }
        Files.createDirectories(run.resolve("server"));
        synchronized (this) {
            Files.write(run.resolve("server").resolve(endpoint + ".txt"), (body + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(ex, 200, OK.getBytes(StandardCharsets.UTF_8));
    }

    static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // the server's answer to a request it refuses
    static byte[] refusal(String message) {
        return ("[" + object("ReturnCode", "-1", "ReturnMessage", message) + "]").getBytes(StandardCharsets.UTF_8);
    }

    static JsonObject object(String... keyvalues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyvalues.length; i += 2) o.addProperty(keyvalues[i], keyvalues[i + 1]);
        return o;
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
