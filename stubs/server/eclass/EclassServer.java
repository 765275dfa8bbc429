// Stand-in for the school's eclass web API, which can't be had here. It answers login.php, getInfo.php and
// getGrade.php as Grade reads them, from the users and grades in a plain data file (grades.txt beside it),
// with fresh random tokens and sessions. Needs the JDK alone: java EclassServer.java PORT DATAFILE
package eclass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EclassServer {
    private static final String REFUSED = "{\"code\":\"-1\"}";
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static HttpServer start(int port, Path data) throws IOException {
        EclassServer eclass = new EclassServer();
        for (String line : Files.readAllLines(data, UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) eclass.records.add(line.split("\\|", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", eclass::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("eclass stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
        }
        String user = form.getOrDefault("username", "");
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.equals("/api/v1/login.php")) {
            answer = login(user, form.get("password"));
        } else if (path.equals("/api/v1/getInfo.php")) {
            answer = info(user, form.get("CASTGC") + " " + form.get("JSESSIONID"));
        } else if (path.equals("/api/v1/getGrade.php")) {
            answer = user.equals(sessions.get(form.getOrDefault("session", ""))) ? grades(user, form.get("xn"), form.get("xq")) : REFUSED;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String login(String user, String password) {
        for (String[] record : records) {
            if (record[0].equals("user") && record[1].equals(user) && record[2].equals(password)) {
                String castgc = UUID.randomUUID().toString();
                String jsessionid = UUID.randomUUID().toString();
                logins.put(castgc + " " + jsessionid, user);
                return "{\"code\":\"100\",\"CASTGC\":\"" + castgc + "\",\"JSESSIONID\":\"" + jsessionid + "\"}";
            }
        }
        return REFUSED;
    }

    private String info(String user, String tokens) {
        if (!user.equals(logins.get(tokens))) return "{\"code\":\"-111\"}";
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return "{\"code\":\"100\",\"session\":\"" + session + "\"}";
    }

    private String grades(String user, String xn, String xq) {
        List<String> begin = new ArrayList<>();
        List<String> re = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals("user") || !record[1].equals(user) || !record[2].equals(xn) || !record[3].equals(xq)) continue;
            if (record[0].equals("begin")) begin.add(row(record, "name", "grade", "grade_make", "grade_re", "credit"));
            else re.add(row(record, "name", "grade"));
        }
        return "{\"code\":\"100\",\"grade_begin\":" + table(begin) + ",\"grade_re\":" + table(re) + "}";
    }

    private static String row(String[] record, String... names) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            fields.add("\"" + names[i] + "\":\"" + record[i + 4].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return "{" + String.join(",", fields) + "}";
    }

    private static String table(List<String> rows) {
        return "{\"count\":" + rows.size() + ",\"data\":[" + String.join(",", rows) + "]}";
    }
}
