/*
 * Stand-in for the two mirror servers the app reaches (written here, not their code):
 * the game-file mirror (setting pgl.bmcl: version manifest, version JSONs, client,
 * library and asset files) and the Modrinth API mirror (setting pgl.mcim: search,
 * a project's versions, and the CDN files under /data/ that Net.mirror sends to it).
 * It serves the files of its data folder by path, with its own address in place of
 * @BASE@ in JSON files; API answers and JSON files come gzip-encoded when asked.
 * Start: java stubs/mirror/Mirror.java <port> <data folder> (port 0: any free one),
 * then -Dpgl.bmcl=<address> -Dpgl.mcim=<address>.
 */
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Mirror {
  private static final Pattern VERSIONS = Pattern.compile("/modrinth/v2/project/([^/]+)/version");

  private Mirror() {}

  /** Listens on 127.0.0.1; its address is http://127.0.0.1:{getAddress().getPort()}. */
  public static HttpServer start(int port, File data) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", ex -> {
      try { answer(ex, data, base); } catch (Exception e) { send(ex, 500, new byte[0], false); } finally { ex.close(); }
    });
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    return server;
  }

  private static void answer(HttpExchange ex, File data, String base) throws IOException {
    String path = ex.getRequestURI().getPath();
    boolean gzip = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
    Matcher m = VERSIONS.matcher(path);
    if (path.equals("/modrinth/v2/search")) {
      send(ex, 200, search(data, query(ex.getRequestURI().getRawQuery())).getBytes(UTF_8), gzip);
    } else if (m.matches()) {
      File[] vs = new File(data, "data/" + m.group(1) + "/versions").listFiles();
      if (vs == null) { send(ex, 404, new byte[0], false); return; }
      Arrays.sort(vs);
      StringJoiner out = new StringJoiner(",", "[", "]");
      for (File v : vs) {
        File[] fs = v.listFiles();
        if (fs == null || fs.length == 0) continue;
        out.add("{\"id\":\"" + v.getName() + "\",\"name\":\"" + v.getName() + "\",\"files\":[{\"filename\":\"" + fs[0].getName()
            + "\",\"size\":" + fs[0].length() + ",\"url\":\"https://cdn.modrinth.com/data/" + m.group(1) + "/versions/"
            + v.getName() + "/" + fs[0].getName() + "\"}]}");
      }
      send(ex, 200, out.toString().getBytes(UTF_8), gzip);
    } else {
      File f = new File(data, path);
      if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator)) {
        send(ex, 404, new byte[0], false);
        return;
      }
      byte[] b = Files.readAllBytes(f.toPath());
      boolean json = path.endsWith("json");
      if (json) b = new String(b, UTF_8).replace("@BASE@", base).getBytes(UTF_8);
      send(ex, 200, b, gzip && json);
    }
  }

  /** Query in title or description, the project_type facet, at most limit hits. */
  private static String search(File data, Map<String, String> q) throws IOException {
    String projects = new String(Files.readAllBytes(new File(data, "projects.json").toPath()), UTF_8);
    String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
    Matcher facet = Pattern.compile("project_type:(\\w+)").matcher(q.getOrDefault("facets", ""));
    String type = facet.find() ? facet.group(1) : null;
    int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
    StringJoiner hits = new StringJoiner(",", "{\"hits\":[", "]}");
    Matcher p = Pattern.compile("\\{[^{}]*\\}").matcher(projects);
    for (int n = 0; n < limit && p.find(); ) {
      String o = p.group();
      if (type != null && !type.equals(field(o, "project_type"))) continue;
      if (!field(o, "title").toLowerCase(Locale.ROOT).contains(text)
          && !field(o, "description").toLowerCase(Locale.ROOT).contains(text)) continue;
      hits.add(o);
      n++;
    }
    return hits.toString();
  }

  private static String field(String object, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(object);
    return m.find() ? m.group(1) : "";
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return q;
  }

  private static void send(HttpExchange ex, int code, byte[] body, boolean gzip) throws IOException {
    if (gzip) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try (GZIPOutputStream z = new GZIPOutputStream(bo)) { z.write(body); }
      body = bo.toByteArray();
      ex.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("mirror on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
