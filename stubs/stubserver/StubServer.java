// Stand-in for the app's REST server and its VAST ad server: answers from the JSON files in stubserver/data.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final ObjectMapper M = new ObjectMapper();
    private static final String API = "/api/rest/v1/", JSON = "application/json; charset=utf-8";
    private static final String[][] LANGS = {{"de", "Deutsch", "Untertitel"}, {"en", "English", "Subtitle"}};
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private static final int SEG = 2;

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final List<JsonNode> eventlogs = Collections.synchronizedList(new ArrayList<JsonNode>());
    public long sessionLifetimeMillis = 3600000L;
    public volatile Map<String, List<String>> lastHeaders;

    private HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, long[]> sessions = new ConcurrentHashMap<>(); // id -> {user id, login time}
    private final Map<Long, ObjectNode> assets = new LinkedHashMap<>(), collections = new LinkedHashMap<>();
    private final Map<Long, Map<Long, ObjectNode>> relations = new HashMap<>();
    private final Set<String> people = new TreeSet<>();
    private final JsonNode users, config, pages, tv, epg, ads;

    private static class Req {
        HttpExchange ex;
        Map<String, String> q;
        String sid;
        long uid = -1;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 0)).base());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        users = load("users");
        config = load("config");
        tv = load("tv");
        epg = load("epg");
        ads = load("ads");
        for (JsonNode a : load("assets")) {
            ObjectNode o = (ObjectNode) a;
            if (!o.has("images")) o.set("images", images("a" + o.get("asset_id").asLong()));
            assets.put(o.get("asset_id").asLong(), o);
            for (JsonNode c : o.path("production_credits")) for (JsonNode i : c.path("items")) people.add(i.path("name").asText());
        }
        for (JsonNode c : load("collections")) {
            ((ObjectNode) c).set("images", images("c" + c.get("collection_id").asLong()));
            collections.put(c.get("collection_id").asLong(), (ObjectNode) c);
        }
        pages = load("pages");
        for (JsonNode p : pages) for (JsonNode w : p.path("widgets")) if (w.has("collections")) {
            ArrayNode cs = M.createArrayNode();
            for (JsonNode id : w.get("collections")) cs.add(expand(collections.get(id.asLong())));
            ((ObjectNode) w).set("collections", cs);
        }
        Iterator<Map.Entry<String, JsonNode>> it = load("relations").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            long uid = Long.parseLong(e.getKey());
            for (JsonNode r : e.getValue()) mine(uid).put(r.get("asset_id").asLong(), (ObjectNode) relation(uid, r.get("asset_id").asLong()).setAll((ObjectNode) r));
        }
        listen(port);
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** After stop(): listens on the same port again, with sessions and relations kept. */
    public void restart() throws IOException {
        listen(port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    // Reads a data file; every "<name>_offset" field becomes "<name>" = now + offset (seconds).
    private static JsonNode load(String name) throws IOException {
        return offsets(M.readTree(StubServer.class.getResourceAsStream("/stubserver/data/" + name + ".json")), now());
    }

    private static JsonNode offsets(JsonNode n, long now) {
        if (n.isObject()) {
            List<String> fs = new ArrayList<>();
            n.fieldNames().forEachRemaining(fs::add);
            for (String f : fs) if (f.endsWith("_offset")) ((ObjectNode) n).put(f.substring(0, f.length() - 7), now + ((ObjectNode) n).remove(f).asLong());
        }
        for (JsonNode c : n) offsets(c, now);
        return n;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static ObjectNode images(String key) {
        ObjectNode im = M.createObjectNode();
        for (String s : new String[]{"image:768x288", "image:1920x720", "small_image:256x144", "small_image:640x360", "small_image:768x432", "small_image:1280x720"}) {
            String[] k = s.split(":");
            im.with(k[0]).put(k[1], "{base}/img/" + key + "/" + k[1] + ".png");
        }
        return im;
    }

    private ObjectNode expand(ObjectNode c) {
        ObjectNode x = c.deepCopy();
        ArrayNode subs = x.putArray("subcollections");
        for (JsonNode id : c.path("subcollections")) subs.add(sub(id.asLong()));
        return x;
    }

    private ObjectNode sub(long id) {
        ObjectNode s = collections.get(id).deepCopy();
        s.putArray("subcollections");
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        lastHeaders = ex.getRequestHeaders();
        Req r = new Req();
        r.ex = ex;
        Reply rep;
        try {
            r.q = query(u.getRawQuery());
            r.sid = cookie(ex);
            long[] s = r.sid == null ? null : sessions.get(r.sid);
            if (s != null && System.currentTimeMillis() - s[1] < sessionLifetimeMillis) r.uid = s[0];
            else if (s != null) sessions.remove(r.sid);
            rep = route(r, u.getPath());
        } catch (Exception e) {
            rep = error(400, e.toString());
        }
        String line = ex.getRequestMethod() + " " + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()) + " " + rep.status;
        System.out.println(line);
        log.add(line);
        ex.getResponseHeaders().set("X-Fl-User-Type", r.uid >= 0 ? "customer" : "guest");
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
        if (rep.body.length > 0) ex.getResponseBody().write(rep.body);
        ex.close();
    }

    private Reply route(Req r, String p) throws Exception {
        if (p.startsWith(API)) return rest(r, r.ex.getRequestMethod(), p.substring(API.length()).split("/"));
        if (p.equals("/ptv")) return vast(r.q.get("kw_scope"));
        String[] s = p.split("/");
        if (s.length == 4 && s[1].equals("img")) return png(s[2], s[3]);
        if (s.length == 4 && s[1].equals("media")) return media(s[2], s[3]);
        // Only the ad id is passed on and the width part of the path is dropped. Every MediaFile
        // width listed in the VAST reply therefore gets the same bytes, whereas a real progressive
        // MP4 per width would differ in resolution.
        if (s.length == 4 && s[1].equals("ad")) return mp4(s[2]);
        if (s.length > 1 && s[1].equals("px")) return new Reply(200, "image/gif", image(1, 1, 0xFFFFFF, "gif"));
        if (s.length > 1 && (s[1].equals("landing") || s[1].equals("files"))) return text(200, "text/html; charset=utf-8", "<html><body>" + p + "</body></html>");
        return error(404, "Nicht gefunden: " + p);
    }

    private synchronized Reply rest(Req r, String m, String[] s) throws Exception {
        String e = s[0], id = s.length > 1 ? s[1] : null;
        Map<String, String> q = r.q;
        boolean pred = "1".equals(q.get("predicted_rating"));
        if (e.equals("login") && m.equals("POST")) {
            JsonNode b = M.readTree(r.ex.getRequestBody());
            for (JsonNode u : users) {
                if (!u.path("email").asText().equalsIgnoreCase(b.path("username").asText().trim()) || !u.path("password").asText().equals(b.path("password").asText())) continue;
                r.sid = UUID.randomUUID().toString();
                r.uid = u.path("user_id").asLong();
                sessions.put(r.sid, new long[]{r.uid, System.currentTimeMillis()});
                r.ex.getResponseHeaders().add("Set-Cookie", "SID=" + r.sid + "; Path=/; HttpOnly");
                ObjectNode c = u.deepCopy();
                c.remove("password");
                return json(200, c);
            }
            return error(401, "E-Mail oder Passwort falsch.");
        }
        if (e.equals("login") && m.equals("DELETE")) {
            if (r.sid != null) sessions.remove(r.sid);
            r.uid = -1;
            r.ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
            return json(200, M.createObjectNode());
        }
        if (e.equals("relations") && m.equals("POST")) {
            ArrayNode out = M.createArrayNode();
            long uid = r.uid, now = now();
            if (uid >= 0) for (JsonNode b : M.readTree(r.ex.getRequestBody())) {
                ObjectNode rel = mine(uid).computeIfAbsent(b.path("asset_id").asLong(), a -> relation(uid, a));
                if (b.path("visited").asBoolean()) rel.put("visited", now);
                if (b.has("bookmarked")) rel.put("bookmarked", b.get("bookmarked").asBoolean() ? now : 0);
                if (b.has("rating")) rel.put("rating", b.get("rating").floatValue()).put("rated", now);
                out.add(pred ? predicted(uid, rel) : rel);
            }
            return json(200, out);
        }
        if (e.equals("eventlogs") && m.equals("POST")) {
            JsonNode body = M.readTree(r.ex.getRequestBody());
            for (JsonNode ev : body) {
                eventlogs.add(ev);
                System.out.println("  eventlog #" + eventlogs.size() + " " + ev);
            }
            return json(200, M.createObjectNode().put("received", body.size()).put("total", eventlogs.size()));
        }
        if (!m.equals("GET")) return error(404, "Nicht gefunden: " + m + " " + e);
        ArrayNode out = M.createArrayNode();
        switch (e) {
            case "config":
                return json(200, config);
            case "tv":
                return json(200, tv);
            case "pages":
                return one(pages.get(id));
            case "assets": {
                if (id != null) return one(assets.get(Long.parseLong(id)));
                Set<Long> ids = ids(q.get("asset_ids"));
                long since = q.containsKey("updated_since") ? Long.parseLong(q.get("updated_since")) : Long.MIN_VALUE;
                for (long a : ids != null ? ids : assets.keySet()) {
                    ObjectNode n = assets.get(a);
                    if (n != null && n.path("updated_at").asLong() > since) out.add(n);
                }
                return json(200, cap(out, q));
            }
            case "collections": {
                ObjectNode c = collections.get(Long.parseLong(id));
                if (c == null) return one(null);
                c = expand(c);
                if (q.getOrDefault("append", "").contains("asset_ids")) cap(c.withArray("asset_ids"), M.readTree(q.getOrDefault("append_params", "{}")).path("limit").asInt(Integer.MAX_VALUE));
                else c.remove("asset_ids");
                return json(200, c);
            }
            case "relations": {
                Set<Long> ids = ids(q.get("asset_ids"));
                String types = q.get("relation_types");
                Map<Long, ObjectNode> mine = r.uid >= 0 ? mine(r.uid) : new HashMap<Long, ObjectNode>();
                for (long a : ids != null ? ids : mine.keySet()) {
                    ObjectNode rel = mine.get(a);
                    if (rel == null && pred && r.uid >= 0 && assets.containsKey(a)) rel = relation(r.uid, a);
                    if (rel == null || types != null && !hasType(rel, types)) continue;
                    out.add(pred ? predicted(r.uid, rel) : rel);
                }
                return json(200, out);
            }
            case "recommendations": {
                ObjectNode a = assets.get(Long.parseLong(q.get("asset_id")));
                if (a == null) return one(null);
                for (JsonNode i : a.path("recommended_asset_ids")) out.add(suggestion(assets.get(i.asLong())));
                ObjectNode o = M.createObjectNode();
                o.set("recommendations", cap(out, q));
                return json(200, o);
            }
            case "search":
            case "suggestions": {
                String t = q.getOrDefault("q", "").toLowerCase(Locale.GERMAN);
                for (ObjectNode a : assets.values()) {
                    if ((a.path("name").asText() + "\n" + a.path("name_supplement").asText()).toLowerCase(Locale.GERMAN).contains(t)) out.add(suggestion(a));
                }
                if (e.equals("suggestions")) for (String n : people) {
                    if (n.toLowerCase(Locale.GERMAN).contains(t)) out.addObject().put("asset_id", 0).put("name", n).put("info", "Person").put("sort_string", n).put("thumbnail", "{base}/img/person/256x144.png");
                }
                ObjectNode o = M.createObjectNode().put("q", q.get("q"));
                o.set("results", cap(out, q));
                return json(200, o);
            }
            case "epg": {
                JsonNode cycle = epg.path("cycle");
                long now = now(), len = 0;
                for (JsonNode a : cycle) len += duration(a);
                long start = now - now % len;
                int i = 0;
                while (start + duration(cycle.get(i)) <= now) start += duration(cycle.get(i++));
                for (int k = 0; k < 3; k++) {
                    JsonNode a = cycle.get((i + k) % cycle.size());
                    out.addObject().put("position", k).put("asset_id", a.asLong()).put("event_start_time", start).put("server_time", now);
                    start += duration(a);
                }
                return json(200, out);
            }
            case "events":
                for (ObjectNode a : assets.values()) if ("live".equals(a.path("asset_type").asText())) out.add(a);
                return json(200, out);
            case "videos": {
                ObjectNode a = assets.get(Long.parseLong(id));
                if (a == null || a.path("duration").asLong() == 0) return one(null);
                boolean live = "live".equals(a.path("asset_type").asText());
                ObjectNode v = M.createObjectNode().put("license_type", live ? "live" : "feature".equals(a.path("video_type").asText()) ? "svod" : "free");
                ObjectNode d = v.putObject("templates").putObject("default");
                if (!live) d.putObject("mpd").put("url", "{base}/media/" + id + "/manifest.mpd").put("container", "mpd");
                d.putObject("m3u8").put("url", "{base}/media/" + id + "/master.m3u8").put("container", "m3u8");
                return json(200, v);
            }
        }
        return error(404, "Nicht gefunden: " + e);
    }

    private Map<Long, ObjectNode> mine(long uid) {
        return relations.computeIfAbsent(uid, k -> new LinkedHashMap<Long, ObjectNode>());
    }

    private static ObjectNode relation(long uid, long aid) {
        ObjectNode r = M.createObjectNode().put("asset_id", aid).put("user_id", uid).put("playback_position", 0);
        for (String f : new String[]{"played", "watched", "visited", "bookmarked", "rated"}) r.put(f, 0);
        return r.putNull("rating");
    }

    private static boolean hasType(JsonNode rel, String types) {
        for (String t : types.split(",")) if (rel.path(t.trim()).asLong() != 0) return true;
        return false;
    }

    // Predicted rating 0..1: the mean of the user's ratings of assets sharing a main genre with this one.
    private ObjectNode predicted(long uid, ObjectNode rel) {
        ObjectNode me = assets.get(rel.get("asset_id").asLong());
        JsonNode g = me == null ? M.createObjectNode() : me.path("genres_main");
        double sum = 0;
        int n = 0;
        for (ObjectNode o : mine(uid).values()) {
            ObjectNode a = assets.get(o.get("asset_id").asLong());
            if (o.path("rated").asLong() == 0 || a == null) continue;
            for (Iterator<String> it = a.path("genres_main").fieldNames(); it.hasNext(); ) {
                if (g.has(it.next())) {
                    sum += (o.path("rating").asDouble() + 1) / 2;
                    n++;
                    break;
                }
            }
        }
        return rel.deepCopy().put("predicted_rating", n == 0 ? 0.6f : (float) (sum / n));
    }

    private ObjectNode suggestion(ObjectNode a) {
        Iterator<JsonNode> g = a.path("genres_main").elements();
        String name = a.path("name").asText();
        return M.createObjectNode().put("asset_id", a.get("asset_id").asLong()).put("name", name)
                .put("info", g.hasNext() ? g.next().asText() : a.path("asset_type").asText())
                .put("sort_string", name.replaceFirst("^(Der|Die|Das|La|Il) ", ""))
                .put("thumbnail", a.path("images").path("small_image").path("256x144").asText());
    }

    private long duration(JsonNode assetId) {
        return assets.get(assetId.asLong()).path("duration").asLong();
    }

    private static ArrayNode cap(ArrayNode a, Map<String, String> q) {
        return cap(a, q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE);
    }

    private static ArrayNode cap(ArrayNode a, int limit) {
        while (a.size() > limit) a.remove(a.size() - 1);
        return a;
    }

    private static Set<Long> ids(String s) {
        if (s == null) return null;
        Set<Long> ids = new LinkedHashSet<>();
        for (String t : s.split(",")) if (!t.trim().isEmpty()) ids.add(Long.parseLong(t.trim()));
        return ids;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : h.split(";")) if (c.trim().startsWith("SID=")) return c.trim().substring(4);
        }
        return null;
    }

    private Reply vast(String scope) {
        JsonNode ad = null;
        for (JsonNode a : ads) if (a.path("scope").asText().equals(scope)) ad = a;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (ad == null) return text(200, "application/xml; charset=utf-8", x.append("<VAST version=\"2.0\"/>\n"));
        String id = ad.path("ad_id").asText(), px = "{base}/px/" + id + "/";
        int d = ad.path("duration").asInt();
        x.append("<VAST version=\"2.0\">\n<Ad id=\"").append(id).append("\"><InLine>\n").append(cdata("AdSystem", "stubserver"))
                .append(cdata("AdTitle", ad.path("title").asText())).append(cdata("Impression", px + "impression"))
                .append("<Creatives><Creative><Linear>\n<Duration>").append(String.format("%02d:%02d:%02d", d / 3600, d / 60 % 60, d % 60))
                .append("</Duration>\n<TrackingEvents>\n");
        for (String ev : EVENTS) x.append("<Tracking event=\"").append(ev).append("\"><![CDATA[").append(px).append(ev).append("]]></Tracking>\n");
        x.append("</TrackingEvents>\n<VideoClicks>\n").append(cdata("ClickThrough", ad.path("click_through").asText()))
                .append(cdata("ClickTracking", px + "click")).append("</VideoClicks>\n<MediaFiles>\n");
        for (JsonNode w : ad.path("widths")) {
            x.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"").append(w.asInt()).append("\" height=\"").append(w.asInt() * 9 / 16)
                    .append("\"><![CDATA[{base}/ad/").append(id).append('/').append(w.asInt()).append(".mp4]]></MediaFile>\n");
        }
        return text(200, "application/xml; charset=utf-8", x.append("</MediaFiles>\n</Linear></Creative></Creatives>\n</InLine></Ad>\n</VAST>\n"));
    }

    private static String cdata(String tag, String v) {
        return "<" + tag + "><![CDATA[" + v + "]]></" + tag + ">\n";
    }

    // A minimal MP4 (ftyp + moov/mvhd version 0, timescale 1000) carrying the ad's duration.
    private Reply mp4(String adId) {
        for (JsonNode ad : ads) {
            if (!ad.path("ad_id").asText().equals(adId)) continue;
            ByteBuffer b = ByteBuffer.allocate(140);
            b.putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp41"));
            // The movie box holds only a movie header and no track box. The file reports the ad's
            // duration but carries no video, unlike a real ad creative.
            b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000)
                    .putInt(ad.path("duration").asInt() * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
            for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
            b.put(new byte[24]).putInt(1);
            return new Reply(200, "video/mp4", b.array());
        }
        return error(404, "Nicht gefunden: Werbung " + adId);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // HLS (master, video and subtitle playlists; live without ENDLIST), DASH manifest, WebVTT and empty segments.
    private Reply media(String key, String file) {
        ObjectNode a = key.equals("tv") ? null : assets.get(Long.parseLong(key));
        if (a == null && !key.equals("tv")) return error(404, "Nicht gefunden: " + key);
        boolean live = a == null || "live".equals(a.path("asset_type").asText());
        long dur = live ? 0 : a.path("duration").asLong();
        String name = a == null ? "TV" : a.path("name").asText(), hls = "application/vnd.apple.mpegurl";
        StringBuilder b = new StringBuilder();
        if (file.equals("master.m3u8")) {
            b.append("#EXTM3U\n#EXT-X-VERSION:3\n");
            if (!live) for (String[] l : LANGS) {
                b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"").append(l[0]).append("\",NAME=\"").append(l[1])
                        .append("\",AUTOSELECT=YES,URI=\"sub_").append(l[0]).append(".m3u8\"\n");
            }
            return text(200, hls, b.append("#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720").append(live ? "" : ",SUBTITLES=\"subs\"").append("\nvideo.m3u8\n"));
        }
        if (file.equals("video.m3u8")) {
            b.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEG).append('\n');
            long seq = live ? now() / SEG : 0;
            b.append(live ? "" : "#EXT-X-PLAYLIST-TYPE:VOD\n").append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (long t = 0, n = seq; live ? n < seq + 3 : t < dur; t += SEG, n++) b.append("#EXTINF:").append(live ? SEG : Math.min(SEG, dur - t)).append(".0,\nseg").append(n).append(".ts\n");
            return text(200, hls, b.append(live ? "" : "#EXT-X-ENDLIST\n"));
        }
        if (file.startsWith("sub_")) {
            return text(200, hls, b.append("#EXTM3U\n#EXT-X-TARGETDURATION:").append(dur).append("\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:").append(dur).append(".0,\n")
                    .append(file.substring(4, 6)).append(".vtt\n#EXT-X-ENDLIST\n"));
        }
        if (file.endsWith(".vtt")) {
            String word = file.startsWith("de") ? LANGS[0][2] : LANGS[1][2];
            b.append("WEBVTT\n");
            for (long t = 0, n = 1; t < dur; t += SEG, n++) b.append('\n').append(ts(t)).append(" --> ").append(ts(Math.min(t + SEG, dur))).append('\n').append(word).append(' ').append(n).append(": ").append(name).append('\n');
            return text(200, "text/vtt; charset=utf-8", b);
        }
        if (file.equals("manifest.mpd")) {
            b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"")
                    .append(" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT").append(dur).append("S\">\n<Period>\n")
                    .append("<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n<SegmentTemplate timescale=\"1\" duration=\"")
                    .append(SEG).append("\" startNumber=\"0\" initialization=\"seg-init.mp4\" media=\"seg$Number$.m4s\"/>\n")
                    .append("<Representation id=\"v720\" codecs=\"avc1.4d401f\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/>\n</AdaptationSet>\n");
            for (String[] l : LANGS) {
                b.append("<AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"").append(l[0]).append("\"><Representation id=\"sub_").append(l[0])
                        .append("\" bandwidth=\"256\"><BaseURL>{base}/media/").append(key).append('/').append(l[0]).append(".vtt</BaseURL></Representation></AdaptationSet>\n");
            }
            return text(200, "application/dash+xml", b.append("</Period>\n</MPD>\n"));
        }
        // Media segments come back with 200 and an empty body. This also covers the DASH
        // "seg-init.mp4" initialization request, since it starts with "seg". So the HLS and DASH
        // playlists are well formed but point at no media data, unlike real MPEG-TS or fragmented
        // MP4 segments.
        if (file.startsWith("seg")) return new Reply(200, "application/octet-stream", new byte[0]);
        return error(404, "Nicht gefunden: " + file);
    }

    private static String ts(long s) {
        return String.format("%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60);
    }

    // Placeholder PNG: one colour per key, the size named in the URL scaled down to at most 128 px.
    private Reply png(String key, String file) throws IOException {
        String[] wh = file.replace(".png", "").split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        double f = Math.min(1, 128.0 / Math.max(w, h));
        return new Reply(200, "image/png", image(Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), 0x404040 | key.hashCode() * 0x9E3779B1, "png"));
    }

    private static byte[] image(int w, int h, int rgb, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb & 0xFFFFFF);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private Reply one(JsonNode n) throws IOException {
        return n == null ? error(404, "Nicht gefunden.") : json(200, n);
    }

    private Reply json(int status, JsonNode n) throws IOException {
        return text(status, JSON, M.writeValueAsString(n));
    }

    private Reply text(int status, String type, CharSequence s) {
        return new Reply(status, type, s.toString().replace("{base}", base()).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int code, String message) {
        ObjectNode root = M.createObjectNode(), ms = root.putObject("messages");
        ms.putArray("error").addObject().put("code", code).put("message", message);
        ms.putArray("warning");
        ms.putArray("notice");
        return text(code, JSON, root.toString());
    }
}
