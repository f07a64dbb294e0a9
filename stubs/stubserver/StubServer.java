// A plain stand-in for the NewWell2 backend (not the real server): the JSON API over HTTPS on
// 127.0.0.1 with in-memory state seeded from seed.json, and the custom map images over plain HTTP.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a JSON API from lists of maps that reset loads before either listener starts and that
 * requests then change in place. Each API call runs under the instance lock, where route turns the
 * method and path into a key such as "DELETE /groups/#/users/#", keeping the numbers as ids, and
 * every key except GET /time needs Basic credentials matching a seeded user whose subscription has
 * not ended. Handlers report errors by throwing Failure with a status; any other runtime exception
 * becomes 400. Posted stopwatch packets and moves stay stored until reset.
 */
public class StubServer {

    private static final String API = "/NewWell2/api";
    private static final Path DIR = Paths.get(System.getProperty("stubserver.dir", "stubs/stubserver"));
    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();
    private static final Pattern ID = Pattern.compile("/(\\d+)(?=/|$)");

    private final HttpsServer https;
    private final HttpServer http;
    private List<Map<String, Object>> users, competitors, groups, messages, maps, scores, invitations,
        stopwatchPackets, moves;

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }

    private StubServer(int httpsPort, int httpPort) throws Exception {
        reset();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("stub-keystore.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handleApi);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handleImage);
        https.start();
        http.start();
    }

    /** Drops all changes: the state is loaded again from the seed. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() throws IOException {
        competitors = new ArrayList<>();
        stopwatchPackets = new ArrayList<>();
        moves = new ArrayList<>();
        Map<String, Object> seed = (Map<String, Object>) new JSONDeserializer<Object>()
            .deserialize(new String(Files.readAllBytes(DIR.resolve("seed.json")), StandardCharsets.UTF_8));
        users = (List<Map<String, Object>>) seed.get("users");
        groups = (List<Map<String, Object>>) seed.get("groups");
        messages = (List<Map<String, Object>>) seed.get("messages");
        maps = (List<Map<String, Object>>) seed.get("maps");
        scores = (List<Map<String, Object>>) seed.get("weeklyScores");
        invitations = (List<Map<String, Object>>) seed.get("invitations");
        long now = System.currentTimeMillis();
        for (Map<String, Object> u : users) {
            Map<String, Object> c = (Map<String, Object>) u.remove("competitor");
            c.putAll(pick(u, "id", "firstName", "lastName"));
            c.put("dataUpdated", now);
            competitors.add(c);
        }
        for (Map<String, Object> m : messages) {
            m.put("timeCreated", (now - 60000L * num(m.remove("minutesAgo"))) / 1000 * 1000);
        }
    }

    public static StubServer start(int httpsPort, int httpPort) throws Exception {
        return new StubServer(httpsPort, httpPort);
    }

    /** Copies of the stored stopwatch packets and moves, for the tests to read. */
    public synchronized List<Map<String, Object>> stopwatchPackets() {
        return new ArrayList<>(stopwatchPackets);
    }

    public synchronized List<Map<String, Object>> moves() {
        return new ArrayList<>(moves);
    }

    public String apiUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + API;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.apiUrl());
    }

    private synchronized void handleApi(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "";
        try {
            Object result = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Authorization"), body);
            if (result != null) {
                reply = new JSONSerializer().exclude("*.class").deepSerialize(result);
            }
        } catch (Failure f) {
            status = f.status;
        } catch (RuntimeException e) {
            status = 400;
        }
        if (status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"NewWell2\"");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, status, reply.getBytes(StandardCharsets.UTF_8), body);
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Path file = DIR.resolve(name);
        if (name.matches("[\\w-]+\\.png") && Files.isRegularFile(file)) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            send(ex, 200, Files.readAllBytes(file), "");
        } else {
            send(ex, 404, new byte[0], "");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data, String requestBody) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status + " "
            + requestBody.replace('\n', ' '));
    }

    @SuppressWarnings("unchecked")
    private Object route(String method, String path, Map<String, String> query, String auth, String body) {
        if (!path.startsWith(API + "/")) {
            throw new Failure(404);
        }
        String route = method + " " + ID.matcher(path.substring(API.length())).replaceAll("/#");
        List<Long> ids = new ArrayList<>();
        for (Matcher m = ID.matcher(path); m.find();) {
            ids.add(Long.valueOf(m.group(1)));
        }
        if (route.equals("GET /time")) {
            return Map.of("time", System.currentTimeMillis());
        }
        Map<String, Object> me = authenticate(auth);
        Long myId = num(me.get("id"));
        Long id = ids.isEmpty() ? null : ids.get(0);
        Map<String, Object> group, c, b;
        switch (route) {
            case "POST /login":
                return pick(me, "id", "firstName", "lastName");
            case "GET /users/@me/competitor":
                return find(competitors, "id", myId);
            case "PUT /users/@me/competitor":
                c = find(competitors, "id", myId);
                for (Map.Entry<String, Object> e : parse(body).entrySet()) {
                    if (c.containsKey(e.getKey()) && !e.getKey().equals("id")) {
                        c.put(e.getKey(), e.getValue());
                    }
                }
                return c;
            case "GET /groups":
                return select(groups, g -> members(g).contains(myId), StubServer::groupJson);
            case "GET /groups/public":
                return select(groups, g -> num(g.get("public1")) == 2 && !members(g).contains(myId),
                    StubServer::groupJson);
            case "POST /groups":
                b = parse(body);
                Long publicity = num(b.get("public1"));
                if (!(b.get("name") instanceof String) || ((String) b.get("name")).trim().isEmpty()
                    || publicity == null || publicity < 1 || publicity > 2) {
                    throw new Failure(400);
                }
                group = new LinkedHashMap<>(Map.of("id", nextId(groups), "name", b.get("name"),
                    "groupType", "NORMAL", "ownerId", myId, "public1", publicity, "members", new ArrayList<>(List.of(myId))));
                group.put("description", b.get("description"));
                groups.add(group);
                return groupJson(group);
            case "DELETE /groups/#":
                group = ownGroup(id, myId);
                groups.remove(group);
                invitations.removeIf(i -> id.equals(num(i.get("groupId"))));
                return null;
            case "POST /groups/#/join":
                group = find(groups, "id", id);
                if (num(group.get("public1")) != 2 || members(group).contains(myId)) {
                    throw new Failure(403);
                }
                members(group).add(myId);
                return groupJson(group);
            case "DELETE /groups/#/users/@me":
                group = memberGroup(id, myId);
                if (myId.equals(num(group.get("ownerId")))) {
                    throw new Failure(403);
                }
                members(group).remove(myId);
                return null;
            case "DELETE /groups/#/users/#":
                group = ownGroup(id, myId);
                if (myId.equals(ids.get(1)) || !members(group).remove(ids.get(1))) {
                    throw new Failure(404);
                }
                return null;
            case "GET /groups/#/competitors":
                return select(competitors, inGroup(memberGroup(id, myId), "id"), x -> x);
            case "GET /groups/#/users":
                return select(users, inGroup(memberGroup(id, myId), "id"), u -> pick(u, "id", "firstName", "lastName"));
            case "GET /groups/#/messages":
                memberGroup(id, myId);
                return messagesAfter(query, m -> id.equals(num(m.get("groupId"))) && m.get("receiverId") == null);
            case "GET /messages":
                return messagesAfter(query, m -> m.get("receiverId") != null
                    && (myId.equals(num(m.get("receiverId"))) || myId.equals(num(m.get("senderId")))));
            case "POST /groups/#/messages":
            case "POST /groups/#/users/#/messages":
                group = memberGroup(id, myId);
                Long receiverId = ids.size() > 1 ? ids.get(1) : null;
                Object content = parse(body).get("content");
                if (receiverId != null && !members(group).contains(receiverId)) {
                    throw new Failure(404);
                }
                if (!(content instanceof String) || ((String) content).trim().isEmpty()) {
                    throw new Failure(400);
                }
                Map<String, Object> message = new HashMap<>(Map.of("id", nextId(messages), "groupId", id,
                    "senderId", myId, "content", content, "timeCreated", System.currentTimeMillis() / 1000 * 1000));
                message.put("receiverId", receiverId);
                messages.add(message);
                return messageJson(message);
            case "GET /groups/#/scores/weekly":
                return select(scores, inGroup(memberGroup(id, myId), "competitorId"), s -> s);
            case "GET /groups/#/maps":
                memberGroup(id, myId);
                return select(maps, m -> id.equals(num(m.get("groupId"))), m -> {
                    Map<String, Object> json = pick(m, "id", "mapName", "mapUrl", "calibrationString", "timeCreated");
                    json.put("mapUrl", ((String) m.get("mapUrl")).replace("{httpPort}", "" + http.getAddress().getPort()));
                    return json;
                });
            case "POST /mobile/data":
                b = parse(body);
                c = find(competitors, "id", myId);
                List<?> coordinates = (List<?>) b.get("coordinates");
                if (coordinates != null && !coordinates.isEmpty()) {
                    Map<?, ?> last = (Map<?, ?>) coordinates.get(coordinates.size() - 1);
                    c.put("latitude", last.get("latitude"));
                    c.put("longitude", last.get("longitude"));
                }
                List<?> hrData = (List<?>) b.get("hrData");
                if (hrData != null && !hrData.isEmpty()) {
                    c.put("bpmValue", ((Number) hrData.get(hrData.size() - 1)).doubleValue());
                }
                c.put("dataUpdated", System.currentTimeMillis());
                return null;
            case "POST /mobile/stopwatch":
                b = parse(body);
                b.put("userId", myId);
                stopwatchPackets.add(b);
                return null;
            case "GET /users/@me/invitations":
                return select(invitations, i -> myId.equals(num(i.get("receiverId"))), this::invitationJson);
            case "PUT /users/@me/invitations/#/accept":
            case "PUT /users/@me/invitations/#/decline":
                Map<String, Object> invitation = find(invitations, "id", id);
                if (!myId.equals(num(invitation.get("receiverId")))) {
                    throw new Failure(404);
                }
                Map<String, Object> answered = invitationJson(invitation);
                group = find(groups, "id", num(invitation.get("groupId")));
                invitations.remove(invitation);
                if (route.endsWith("accept") && !members(group).contains(myId)) {
                    members(group).add(myId);
                }
                return answered;
            case "POST /invitations":
                b = parse(body);
                group = ownGroup(num(b.get("groupId")), myId);
                Map<String, Object> receiver = find(users, "username", b.get("receiverUserName"));
                if (members(group).contains(num(receiver.get("id")))) {
                    throw new Failure(400);
                }
                invitation = new HashMap<>(Map.of("id", nextId(invitations), "groupId", group.get("id"),
                    "inviterId", myId, "receiverId", receiver.get("id")));
                invitation.put("freetext", b.get("freetext"));
                invitations.add(invitation);
                return invitationJson(invitation);
            case "POST /data/@me/suunto/moves":
                List<Map<String, Object>> sent = (List<Map<String, Object>>) parse(body).get("moves");
                if (sent == null || sent.isEmpty()) {
                    return Map.of("status", "NO_MOVES");
                }
                for (Map<String, Object> move : sent) {
                    Long start = num(move.get("startTime"));
                    Long stop = num(move.get("stopTime"));
                    if (start == null || stop == null || stop < start) {
                        return Map.of("status", "INVALID_TIME");
                    }
                }
                for (Map<String, Object> move : sent) {
                    move.put("userId", myId);
                    moves.add(move);
                }
                return Map.of("status", "OK");
            default:
                throw new Failure(404);
        }
    }

    private Map<String, Object> authenticate(String header) {
        Map<String, Object> user = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
            user = users.stream().filter(u -> pair[0].equals(u.get("username"))).findFirst().orElse(null);
            if (user != null && (pair.length < 2 || !pair[1].equals(user.get("password")))) {
                user = null;
            }
        }
        if (user == null) {
            throw new Failure(401);
        }
        if (LocalDate.parse((String) user.get("subscriptionEnds")).isBefore(LocalDate.now())) {
            throw new Failure(403);
        }
        return user;
    }

    private List<Object> messagesAfter(Map<String, String> query, Predicate<Map<String, Object>> which) {
        long after = Long.MIN_VALUE;
        if (query.containsKey("startDate")) {
            if (!"TIME_CREATED".equals(query.get("type"))) {
                throw new Failure(400);
            }
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                after = format.parse(query.get("startDate")).getTime();
            } catch (ParseException e) {
                throw new Failure(400);
            }
        }
        long startDate = after;
        List<Map<String, Object>> found = new ArrayList<>(messages);
        found.removeIf(m -> !which.test(m) || num(m.get("timeCreated")) <= startDate);
        found.sort(Comparator.comparing(m -> num(m.get("timeCreated"))));
        return select(found, m -> true, this::messageJson);
    }

    private Map<String, Object> messageJson(Map<String, Object> m) {
        Map<String, Object> json = pick(m, "id", "content", "timeCreated");
        Map<String, Object> sender = find(users, "id", num(m.get("senderId")));
        json.put("senderFirstName", sender.get("firstName"));
        json.put("senderLastName", sender.get("lastName"));
        if (m.get("receiverId") != null) {
            Map<String, Object> receiver = find(users, "id", num(m.get("receiverId")));
            json.put("receiverFirstName", receiver.get("firstName"));
            json.put("receiverLastName", receiver.get("lastName"));
        }
        return json;
    }

    private Map<String, Object> invitationJson(Map<String, Object> i) {
        Map<String, Object> json = pick(i, "id", "freetext");
        Map<String, Object> inviter = find(users, "id", num(i.get("inviterId")));
        json.put("groupName", find(groups, "id", num(i.get("groupId"))).get("name"));
        json.put("inviterName", inviter.get("firstName") + " " + inviter.get("lastName"));
        return json;
    }

    private static Map<String, Object> groupJson(Map<String, Object> g) {
        return pick(g, "id", "name", "description", "groupType", "ownerId", "public1");
    }

    private Map<String, Object> memberGroup(Long id, Long userId) {
        Map<String, Object> group = find(groups, "id", id);
        if (!members(group).contains(userId)) {
            throw new Failure(403);
        }
        return group;
    }

    private Map<String, Object> ownGroup(Long id, Long userId) {
        Map<String, Object> group = find(groups, "id", id);
        if (!userId.equals(num(group.get("ownerId")))) {
            throw new Failure(403);
        }
        return group;
    }

    private static Predicate<Map<String, Object>> inGroup(Map<String, Object> group, String idKey) {
        return m -> members(group).contains(num(m.get(idKey)));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> members(Map<String, Object> group) {
        return (List<Object>) group.get("members");
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> m : list) {
            Object v = m.get(key);
            if (value != null && (value.equals(v) || v instanceof Number && value.equals(num(v)))) {
                return m;
            }
        }
        throw new Failure(404);
    }

    private static List<Object> select(List<Map<String, Object>> list, Predicate<Map<String, Object>> which,
        Function<Map<String, Object>, Object> json) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> m : list) {
            if (which.test(m)) {
                result.add(json.apply(m));
            }
        }
        return result;
    }

    private static Map<String, Object> pick(Map<String, Object> source, String... keys) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, source.get(key));
        }
        return result;
    }

    private static long nextId(List<Map<String, Object>> list) {
        long max = 0;
        for (Map<String, Object> m : list) {
            max = Math.max(max, num(m.get("id")));
        }
        return max + 1;
    }

    private static Long num(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String body) {
        return (Map<String, Object>) new JSONDeserializer<Object>().deserialize(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }
}
