// A stand-in for the app's server (which cannot be had), for the tests and the start command.
// It answers the app's calls (a POST of form fields to /<command>, JSON {"code":"0000","msg":...})
// from stubs/data.json and its own memory (favourites per user_id, ring links), turns text into a WAV
// with espeak-ng for the synth call and the works' audio (/audio/<id>.wav), and serves the music in
// stubs/bgm (/bgm/<name>.wav), the ring page (/ring/<gen_id>) and the help page (/help).
// Data: samples 1001 (one speaker, music, a [sd500] pause), 1002 (two speakers), 1003 (scene 5),
// 1004 (works_type 3); user works 2001 (ring), 2002 (under moderation), 2003 (paid).
// Run alone: java stubs/StubServer.java 8090   (from the project folder)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern FILE = Pattern.compile("(audio|bgm)/(\\w+)\\.wav");

    private final HttpServer server;

    private final String base;

    private final Path audioDir;

    private final Map<String, Map<String, Object>> works = new HashMap<>();

    private final Map<String, Map<String, Object>> userWorks = new HashMap<>();

    private final Map<String, Map<String, Object>> scenes = new HashMap<>();

    private final Map<String, Set<String>> favorites = new HashMap<>();

    private final Map<String, Integer> ringPolls = new HashMap<>();

    private final Map<String, String> ringNames = new HashMap<>();

    private int nextId = 1;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    @SuppressWarnings("unchecked")
    private void load(Object list, Map<String, Map<String, Object>> into, String key) {
        for (Object o : (List<?>) list) {
            Map<String, Object> m = (Map<String, Object>) o;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().endsWith("_url")) {
                    e.setValue(base + e.getValue());
                }
            }
            into.put(String.valueOf(m.get(key)), m);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, Object> answer = answer(path, form(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
                if (answer != null) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
                    return;
                }
            } else if (path.equals("help")) {
                send(ex, 200, "text/html; charset=utf-8", page("使用帮助", "点击播放键试听作品；收藏、设彩铃、导出前请先登录。"));
                return;
            } else if (path.startsWith("ring/") && ringNames.containsKey(path.substring(5))) {
                send(ex, 200, "text/html; charset=utf-8", page("设置彩铃", "作品《" + ringNames.get(path.substring(5)) + "》的彩铃已生成。"));
                return;
            }
            Matcher m = FILE.matcher(path);
            if (m.matches()) {
                Path file = m.group(1).equals("bgm") ? Paths.get("stubs/bgm", m.group(2) + ".wav")
                        : audioFile(m.group(2));
                if (Files.exists(file)) {
                    send(ex, 200, "audio/wav", Files.readAllBytes(file));
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // A work's audio is made at its first request, from its text.
    private Path audioFile(String id) {
        Path file = audioDir.resolve(id + ".wav");
        Map<String, Object> w = works.containsKey(id) ? works.get(id) : userWorks.get(id);
        if (!Files.exists(file) && w != null) {
            String text = String.valueOf(w.get("works_text")).replaceAll("\\[sd[0-9]+\\]", "，");
            if (w.get("text_portions") != null) {
                for (Object p : (List<?>) w.get("text_portions")) {
                    text += ((Map<?, ?>) p).get("text");
                }
            }
            synth(text, String.valueOf(w.get("speaking_rate")), file);
        }
        return file;
    }

    private Map<String, Object> answer(String command, Map<String, String> f) {
        String user = f.get("user_id");
        String worksId = f.get("works_id");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", "0000");
        r.put("msg", "成功");
        switch (command) {
        case "works_qry":
            return found(r, "works", works.get(worksId), "1001", "作品不存在");
        case "user_works_qry_single":
            return found(r, "user_works", userWorks.get(worksId), "1001", "作品不存在");
        case "scene_qry2":
            return found(r, "scene", scenes.get(f.get("scene_no")), "1002", "场景不存在");
        case "user_favorite_qry":
            r.put("stored", user != null && favorites(user).contains(worksId));
            return r;
        case "user_favorite_store":
            if (user == null) {
                return fail(r, "2001", "请先登录");
            }
            if (!works.containsKey(worksId)) {
                return fail(r, "1001", "作品不存在");
            }
            favorites(user).add(worksId);
            return r;
        case "user_favorite_unstore":
            if (user == null) {
                return fail(r, "2001", "请先登录");
            }
            favorites(user).removeAll(Arrays.asList(String.valueOf(f.get("works_ids")).split(",")));
            return r;
        case "ring_h5url_gen":
            Map<String, Object> w = userWorks.containsKey(worksId) ? userWorks.get(worksId) : works.get(worksId);
            if (w == null) {
                return fail(r, "1001", "作品不存在");
            }
            String genId = "g" + nextId++;
            ringPolls.put(genId, 0);
            ringNames.put(genId, String.valueOf(w.get("works_name")));
            r.put("gen_id", genId);
            return r;
        case "ring_h5url_get":
            Integer polls = ringPolls.get(f.get("gen_id"));
            if (polls == null) {
                return fail(r, "3002", "链接不存在");
            }
            ringPolls.put(f.get("gen_id"), polls + 1);
            if (polls == 0) {
                return fail(r, "3001", "生成中");
            }
            r.put("url", base + "ring/" + f.get("gen_id"));
            return r;
        case "synth":
            String text = f.get("speaking_text");
            if (text == null || text.trim().isEmpty()) {
                return fail(r, "4001", "合成文本为空");
            }
            String id = "s" + nextId++;
            if (!synth(text, f.get("speaking_rate"), audioDir.resolve(id + ".wav"))) {
                return fail(r, "5001", "合成失败");
            }
            r.put("audio_url", base + "audio/" + id + ".wav");
            r.put("works_id", id);
            return r;
        default:
            return null;
        }
    }

    private Set<String> favorites(String user) {
        return favorites.computeIfAbsent(user, k -> new HashSet<>());
    }

    private static Map<String, Object> found(Map<String, Object> r, String key, Object value, String code,
            String msg) {
        if (value == null) {
            return fail(r, code, msg);
        }
        r.put(key, value);
        return r;
    }

    private static Map<String, Object> fail(Map<String, Object> r, String code, String msg) {
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    // speaking_rate 0..100 (50 normal) -> espeak-ng's 80..450 words a minute; absent: 175.
    private static boolean synth(String text, String rate, Path out) {
        int wpm = 175;
        try {
            int r = Math.max(0, Math.min(100, Integer.parseInt(rate)));
            wpm = r <= 50 ? 80 + r * 95 / 50 : 175 + (r - 50) * 275 / 50;
        } catch (NumberFormatException e) {
            // default rate
        }
        out.toFile().deleteOnExit();
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", "cmn", "-s", String.valueOf(wpm), "-w",
                    out.toString(), text).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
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
                f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // The smallest JSON reader and writer the data needs: objects, arrays, strings, integers, true/false/null.
    private static class Json {
        private final String s;

        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i++);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip() == '}') {
                    i++;
                    return m;
                }
                do {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                } while (skip() == ',' && i++ > 0);
                i++; // '}'
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (skip() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                } while (skip() == ',' && i++ > 0);
                i++; // ']'
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i - 1;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? Boolean.valueOf(w) : Long.valueOf(w);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (o instanceof List) {
                for (Object e : (List<?>) o) {
                    b.append(b.length() == 0 ? "[" : ",").append(write(e));
                }
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            if (o instanceof String) {
                return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(o);
        }
    }
}
