// Stand-in for the two servers that the app calls and that can't be had here: the app's web
// service (https://app.social-monitor.example/userinfo.php and postdata.php) and Facebook's
// mobile friends pages (https://m.facebook.com/friends/center/friends/?ppk=N). One HTTPS server
// on 127.0.0.1:443 serves both; the tests' JVM maps both host names to this machine and trusts
// the build's keystore (see pom.xml). It reads its data folder at each request:
//   users.txt               a user a line: token,user_id,first_name
//   friends/FACEBOOK_ID.txt a friend a line: friend_id,name
// It is also the licence server: every user has a free licence with no searches, unless a test's
// own call to grantFreeSearches gives some.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int FRIENDS_PER_PAGE = 5;

    private static final Pattern FRIEND = Pattern.compile("\\[\"([^\"]*)\",\"([^\"]*)\",(?:true|false)\\]");
    private static final Pattern C_USER = Pattern.compile("(?:^|[;\\s])c_user=([^;\\s]+)");

    /** What the service remembers of a user, by token. */
    private static class Account {
        String facebookId = "";
        int freeChecks;
        int checksCounter;
        Map<String, String> lastFriends;
    }

    private final Path data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(Path data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/userinfo.php", this::userInfo);
        server.createContext("/postdata.php", this::postData);
        server.createContext("/friends/center/friends/", this::friendsPage);
    }

    /** Starts the server on 127.0.0.1:443 with the given data folder. */
    public static StandInServer start(Path data) throws Exception {
        StandInServer standIn = new StandInServer(data);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The licence server's one way to give free searches: a test's own call. */
    public synchronized void grantFreeSearches(String token, int searches) {
        accounts.computeIfAbsent(token, t -> new Account()).freeChecks += searches;
    }

    private synchronized void userInfo(HttpExchange exchange) throws IOException {
        String token = form(exchange).get("token");
        String[] user = user(token);
        if (user == null) {
            reply(exchange, 200, "application/json", "{\"error\":\"Unknown user: please sign in again\"}");
            return;
        }
        Account account = accounts.computeIfAbsent(token, t -> new Account());
        reply(exchange, 200, "application/json", "{\"error\":\"\""
                + ",\"facebook_id\":\"" + json(account.facebookId) + "\""
                + ",\"first_name\":\"" + json(user[2]) + "\""
                + ",\"user_id\":\"" + json(user[1]) + "\""
                + ",\"licensed\":false"
                + ",\"free_checks\":" + account.freeChecks
                + ",\"checks_counter\":" + account.checksCounter + "}");
    }

    private synchronized void postData(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String token = form.get("token");
        if (user(token) == null) {
            reply(exchange, 403, "text/plain", "Forbidden");
            return;
        }
        Map<String, String> friends = new LinkedHashMap<>();
        Matcher friend = FRIEND.matcher(form.getOrDefault("friends", ""));
        while (friend.find()) {
            friends.put(friend.group(1), friend.group(2));
        }
        Account account = accounts.computeIfAbsent(token, t -> new Account());
        account.facebookId = form.getOrDefault("facebookid", "");
        account.checksCounter++;

        StringBuilder html = new StringBuilder("<p>Friends: " + friends.size() + "</p>");
        if (account.lastFriends == null) {
            html.append("<p>This is your first friends list: there is nothing to compare it with yet.</p>");
        } else {
            html.append("<p>New friends: ").append(names(friends, account.lastFriends)).append("</p>");
            html.append("<p>Unfriended: ").append(names(account.lastFriends, friends)).append("</p>");
        }
        account.lastFriends = friends;
        String query = exchange.getRequestURI().getRawQuery();
        String language = query != null && query.startsWith("language=") ? "&" + query : "";
        html.append("<a href=\"https://app.social-monitor.example/friends.html?type=unfriended").append(language)
                .append("\" class=\"btn btn-primary\">See who unfriended you</a> ");
        html.append("<a href=\"http://www.social-monitor.example/close.html\" class=\"btn btn-default\">Close</a>");
        reply(exchange, 200, "text/html", html.toString());
    }

    private void friendsPage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int page = query != null && query.matches("ppk=\\d+") ? Integer.parseInt(query.substring(4)) : 0;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher cUser = C_USER.matcher(cookies == null ? "" : cookies);
        List<String[]> friends = cUser.find() ? lines(data.resolve("friends").resolve(cUser.group(1) + ".txt"))
                : Collections.<String[]>emptyList();

        StringBuilder html = new StringBuilder("<html><body><div id=\"friends_center_main\">");
        for (int i = page * FRIENDS_PER_PAGE; i < Math.min(friends.size(), (page + 1) * FRIENDS_PER_PAGE); i++) {
            String id = html(friends.get(i)[0]), name = html(friends.get(i)[1]);
            html.append("<div class=\"_55wp _4g33 _5pxa\"><a href=\"/a/add_friend.php?id=").append(id)
                    .append("&amp;hf=friends\" aria-label=\"").append(name).append("\">").append(name).append("</a></div>");
        }
        reply(exchange, 200, "text/html", html.append("</div></body></html>").toString());
    }

    /** The users.txt line of a token (token, user_id, first_name), or null. */
    private String[] user(String token) throws IOException {
        for (String[] user : lines(data.resolve("users.txt"))) {
            if (user.length == 3 && user[0].equals(token)) {
                return user;
            }
        }
        return null;
    }

    private static List<String[]> lines(Path file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    String[] fields = line.split(",", -1);
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = fields[i].trim();
                    }
                    lines.add(fields);
                }
            }
        }
        return lines;
    }

    /** The names in these friends whose ids are not in those, or "none". */
    private static String names(Map<String, String> these, Map<String, String> those) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> friend : these.entrySet()) {
            if (!those.containsKey(friend.getKey())) {
                names.add(html(friend.getValue()));
            }
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
