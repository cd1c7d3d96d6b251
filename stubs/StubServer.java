// A stand-in for the app's server (which cannot be had), for the tests and the start command.
// It answers the app's calls (a POST of form fields to /<command>, JSON {"code":"0000","msg":...})
// from stubs/data.json and its own memory (favourites per user_id, ring links), turns text into a WAV
// with espeak-ng for the synth call and the works' audio (/audio/<id>.wav), and serves the music in
// stubs/bgm (/bgm/<name>.wav), the ring page (/ring/<gen_id>), the help page (/help) and the
// website's page (/), where multi-speaker works are edited.
// Data: samples 1001 (one speaker, music, a [sd500] pause), 1002 (two speakers), 1003 (scene 5),
// 1004 (works_type 3); user works 2001 (ring), 2002 (under moderation), 2003 (paid).
// Run alone: java stubs/StubServer.java 8090   (from the project folder)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final Pattern FILE = Pattern.compile("(audio|bgm)/(\\w+)\\.wav");
    private final HttpServer server;
    private final String base;
    private final Path audioDir;
    private final Map<String, Map<String, Object>> works = new HashMap<>(), userWorks = new HashMap<>(),
            scenes = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    // Ring links by gen_id: the work's name; polled: asked for once (the first poll finds it not ready).
    private final Map<String, String> ringNames = new HashMap<>();
    private final Set<String> polled = new HashSet<>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        base = "http://localhost:" + port + "/";
        audioDir = Files.createTempDirectory("stubaudio");
        audioDir.toFile().deleteOnExit();
        Map<?, ?> data = (Map<?, ?>) new Json(Files.readString(Paths.get("stubs/data.json"))).value();
        load(data.get("works"), works, "works_id");
        load(data.get("user_works"), userWorks, "works_id");
        load(data.get("scenes"), scenes, "scene_no");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("StubServer on " + base);
    }

    public void stop() {
        server.stop(0);
    }

    // Keys ending in _url hold paths on this server.
    @SuppressWarnings("unchecked")
    private void load(Object list, Map<String, Map<String, Object>> into, String key) {
        for (Object o : (List<?>) list) {
            Map<String, Object> m = (Map<String, Object>) o;
            m.replaceAll((k, v) -> k.endsWith("_url") ? base + v : v);
            into.put(String.valueOf(m.get(key)), m);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Matcher m = FILE.matcher(path);
        String ring = path.startsWith("ring/") ? ringNames.get(path.substring(5)) : null;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, Object> answer = answer(path, form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                if (answer != null) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
                    return;
                }
            } else if (path.isEmpty()) {
                page(ex, "配音网站", "多主播作品请在本网站上编辑。");
                return;
            } else if (path.equals("help")) {
                page(ex, "使用帮助", "点击播放键试听作品；收藏、设彩铃、导出前请先登录。");
                return;
            } else if (ring != null) {
                page(ex, "设置彩铃", "作品《" + ring + "》的彩铃已生成。");
                return;
            }
            Path file = !m.matches() ? null : m.group(1).equals("bgm") ? Paths.get("stubs/bgm", m.group(2) + ".wav")
                    : audioFile(m.group(2));
            boolean found = file != null && Files.exists(file);
            send(ex, found ? 200 : 404, found ? "audio/wav" : "text/plain", found ? Files.readAllBytes(file) : "not found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e);
        }
    }

    // A work's audio is made at its first request, from its text.
    private Path audioFile(String id) {
        Path file = audioDir.resolve(id + ".wav");
        Map<String, Object> w = work(id);
        if (!Files.exists(file) && w != null) {
            String text = String.valueOf(w.get("works_text"));
            for (Object p : (List<?>) w.getOrDefault("text_portions", List.of())) {
                text += ((Map<?, ?>) p).get("text");
            }
            synth(text, String.valueOf(w.get("speaking_rate")), file);
        }
        return file;
    }

    // null: no such command. A refusal (need) gives its code and msg.
    private Map<String, Object> answer(String command, Map<String, String> f) {
        String user = f.get("user_id");
        String worksId = f.get("works_id");
        String genId = f.get("gen_id");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", "0000");
        r.put("msg", "成功");
        try {
            switch (command) {
            case "works_qry":
                r.put("works", need(works.get(worksId), "1001", "作品不存在"));
                break;
            case "user_works_qry_single":
                r.put("user_works", need(userWorks.get(worksId), "1001", "作品不存在"));
                break;
            case "scene_qry2":
                r.put("scene", need(scenes.get(f.get("scene_no")), "1002", "场景不存在"));
                break;
            case "user_favorite_qry":
                r.put("stored", user != null && favorites(user).contains(worksId));
                break;
            case "user_favorite_store":
                need(user, "2001", "请先登录");
                favorites(user).add(need(works.containsKey(worksId) ? worksId : null, "1001", "作品不存在"));
                break;
            case "user_favorite_unstore":
                favorites(need(user, "2001", "请先登录")).removeAll(Arrays.asList(String.valueOf(f.get("works_ids")).split(",")));
                break;
            case "ring_h5url_gen":
                Object name = need(work(worksId), "1001", "作品不存在").get("works_name");
                genId = "g" + nextId++;
                ringNames.put(genId, String.valueOf(name));
                r.put("gen_id", genId);
                break;
            case "ring_h5url_get":
                need(ringNames.get(genId), "3002", "链接不存在");
                r.put("url", need(polled.add(genId) ? null : base + "ring/" + genId, "3001", "生成中"));
                break;
            case "synth":
                String text = need(f.getOrDefault("speaking_text", "").trim().isEmpty() ? null : f.get("speaking_text"),
                        "4001", "合成文本为空");
                String id = "s" + nextId++;
                need(synth(text, f.get("speaking_rate"), audioDir.resolve(id + ".wav")) ? id : null, "5001", "合成失败");
                r.put("audio_url", base + "audio/" + id + ".wav");
                r.put("works_id", id);
                break;
            default:
                return null;
            }
        } catch (Refusal e) {
            r.put("code", e.code);
            r.put("msg", e.getMessage());
        }
        return r;
    }

    private static class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // The value, or the call is refused with code and msg when it is null.
    private static <T> T need(T value, String code, String msg) {
        if (value == null) {
            throw new Refusal(code, msg);
        }
        return value;
    }

    // A sample or a user work (their ids differ).
    private Map<String, Object> work(String id) {
        return works.getOrDefault(id, userWorks.get(id));
    }

    private Set<String> favorites(String user) {
        return favorites.computeIfAbsent(user, k -> new HashSet<>());
    }

    // speaking_rate 0..100 (50 normal) -> espeak-ng's 80..450 words a minute; absent: 175. [sdN]: a pause.
    private static boolean synth(String text, String rate, Path out) {
        int r = rate != null && rate.matches("-?\\d+") ? Math.max(0, Math.min(100, Integer.parseInt(rate))) : 50;
        int wpm = r <= 50 ? 80 + r * 95 / 50 : 175 + (r - 50) * 275 / 50;
        out.toFile().deleteOnExit();
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", "cmn", "-s", String.valueOf(wpm), "-w",
                    out.toString(), text.replaceAll("\\[sd[0-9]+\\]", "，")).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectErrorStream(true).start();
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 && Files.size(out) > 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                f.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        return f;
    }

    private static void page(HttpExchange ex, String title, String text) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><meta charset=\"utf-8\"><title>" + title
                + "</title><h3>" + title + "</h3><p>" + text);
    }

    // body: bytes, or text sent as UTF-8.
    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // The smallest JSON reader and writer the data needs: objects, arrays, strings (read without escapes),
    // integers, true/false/null.
    private static class Json {
        private static final Object END = new Object();
        private final Matcher m;

        Json(String s) {
            m = Pattern.compile("\"([^\"]*)\"|[-\\w.]+|[^\\s,:]").matcher(s);
        }

        // The next value; END at a closing bracket. Commas and colons are skipped.
        Object value() {
            m.find();
            String t = m.group();
            if (t.equals("}") || t.equals("]")) {
                return END;
            }
            if (t.equals("{") || t.equals("[")) {
                List<Object> l = new ArrayList<>();
                for (Object v; (v = value()) != END; ) {
                    l.add(v);
                }
                if (t.equals("[")) {
                    return l;
                }
                Map<String, Object> map = new LinkedHashMap<>();
                for (int k = 0; k + 1 < l.size(); k += 2) {
                    map.put((String) l.get(k), l.get(k + 1));
                }
                return map;
            }
            if (m.group(1) != null) {
                return m.group(1);
            }
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : Long.valueOf(t);
        }

        static String write(Object o) {
            if (o instanceof Map) {
                return ((Map<?, ?>) o).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (o instanceof List) {
                return ((List<?>) o).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            return !(o instanceof String) ? String.valueOf(o)
                    : "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
    }
}
