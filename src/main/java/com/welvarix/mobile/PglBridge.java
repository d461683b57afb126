/*
 * Bridge whose annotated methods the WebView page calls. Synchronous calls return JSON strings
 * built from the local folder base or from mirror HTTP endpoints, and fall back to empty arrays or
 * objects when something fails. The start* calls return a task id at once and run their work on a
 * three-thread pool. Progress and completion reach the page through js, which posts a call to
 * window.onPglProgress onto the main looper. Paths derived from page or server input go through
 * within, which requires them to resolve strictly inside a given directory.
 */
package com.welvarix.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 暴露给网页的原生桥；进度通过原生回调执行 JS 回传。 */
public class PglBridge {
  /**
   * Both hosts can be overridden with the system properties pgl.bmcl and pgl.mcim. BMCL is the
   * base for the version manifest and asset objects; MCIM is the base for search, project versions
   * and Net.mirror.
   */
  private static final String BMCL = System.getProperty("pgl.bmcl", "https://bmclapi2.bangbang93.com");
  static final String MCIM = System.getProperty("pgl.mcim", "https://mod.mcimirror.top");

  private final Activity activity;
  private final WebView webView;
  private final File base;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * At most three tasks run at once; further start* calls wait in the queue until a thread is
   * free.
   */
  private final java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(3);

  PglBridge(Activity act, WebView wv) {
    this.activity = act;
    this.webView = wv;
    File root = act.getExternalFilesDir(null);
    // Falls back to internal app storage when getExternalFilesDir returns null.
    this.base = new File(root == null ? act.getFilesDir() : root, "PCLPGL");
    base.mkdirs();
  }

  /**
   * The WebView must be used on the main thread, so pool threads post the script through ui
   * instead of evaluating it directly.
   */
  private void js(final String code) {
    ui.post(new Runnable() { public void run() { if (webView != null) webView.evaluateJavascript(code, null); } });
  }

  private void progress(String id, double pct, String msg, boolean done) {
    // The message sits inside a single-quoted JS string, so backslashes and quotes are escaped
    // first; for example, a message of it's becomes 'it\'s' in the emitted call.
    js("window.onPglProgress && window.onPglProgress('" + id + "'," + pct + ",'" + (msg == null ? "" : msg.replace("\\", "\\\\").replace("'", "\\'")) + "'," + done + ");");
  }

  // ---- 同步接口 ----

  @JavascriptInterface public String ready() {
    // A failed put leaves the remaining keys out instead of failing the call.
    JSONObject o = new JSONObject();
    try {
      o.put("dir", base.getAbsolutePath());
      o.put("android", android.os.Build.VERSION.RELEASE);
      o.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    } catch (Exception ignored) {}
    return o.toString();
  }

  @JavascriptInterface public String versions() {
    JSONArray arr = new JSONArray();
    try {
      // Each subdirectory of versions is one version. Size, time and loader come from the
      // .pglmeta.json that downloadVersion writes, and default to 0 and empty strings when that
      // file is missing or unreadable.
      File[] dirs = new File(base, "versions").listFiles();
      if (dirs != null) for (File d : dirs) if (d.isDirectory()) {
        JSONObject o = new JSONObject();
        o.put("id", d.getName());
        long size = 0; String time = "", loader = "";
        File meta = new File(d, ".pglmeta.json");
        if (meta.exists()) { try { JSONObject m = new JSONObject(readFile(meta));
          size = m.optLong("size"); time = m.optString("time"); loader = m.optString("loader"); } catch (Exception ignored) {} }
        o.put("size", size); o.put("time", time); o.put("loader", loader); o.put("path", d.getAbsolutePath());
        arr.put(o);
      }
    } catch (Exception ignored) {}
    return arr.toString();
  }

  @JavascriptInterface public String manifest() {
    JSONArray out = new JSONArray();
    try {
      // Blocks for the HTTP round trip; any failure returns the entries collected so far, or an
      // empty array.
      String text = Net.getText(BMCL + "/mc/game/version_manifest_v2.json");
      JSONArray vs = new JSONObject(text).optJSONArray("versions");
      if (vs != null) for (int i = 0; i < vs.length(); i++) {
        JSONObject v = vs.getJSONObject(i);
        JSONObject o = new JSONObject();
        o.put("id", v.optString("id"));
        o.put("type", v.optString("type"));
        // Keeps the first 10 characters, which is the date part of an ISO-8601 timestamp; shorter
        // values pass through unchanged.
        o.put("time", v.optString("releaseTime").length() > 10 ? v.optString("releaseTime").substring(0, 10) : v.optString("releaseTime"));
        o.put("url", v.optString("url"));
        out.put(o);
      }
    } catch (Exception ignored) {}
    return out.toString();
  }

  // ---- 异步接口（返回任务id，进度经 onPglProgress 回传）----

  @JavascriptInterface public String startVersionDownload(final String jsonUrl, final String id, final boolean assets) {
    // The id is "v" plus the current millisecond time, and the page matches callbacks against it.
    // Any exception from downloadVersion ends the task with a done=true progress that carries the
    // message.
    final String taskId = "v" + System.currentTimeMillis();
    pool.execute(new Runnable() { public void run() {
      try { downloadVersion(taskId, jsonUrl, id, assets); }
      catch (Exception e) { progress(taskId, 0, "下载失败：" + shortMsg(e), true); }
    }});
    return taskId;
  }

  /**
   * Fetches the version JSON and gathers the client jar, library artifacts and asset index into
   * the index-aligned lists items and sizes. It downloads them one after another, optionally
   * fetches asset objects, then writes .pglmeta.json and sends the final done=true progress.
   */
  private void downloadVersion(String taskId, String jsonUrl, String id, boolean assets) throws Exception {
    progress(taskId, 0, "读取版本信息…", false);
    JSONObject v = new JSONObject(Net.getText(jsonUrl));
    File vdir = new File(new File(base, "versions"), id);
    // Rejects ids such as ../x that would resolve outside versions before anything is created.
    if (!within(new File(base, "versions"), vdir)) throw new IOException("无效的版本名 " + id);
    vdir.mkdirs();

    // 收集需要下载的文件 [url, 本地路径]，大小另存于 sizes
    List<String[]> items = new ArrayList<String[]>();
    List<Long> sizes = new ArrayList<Long>();
    JSONObject downloads = v.optJSONObject("downloads");
    JSONObject client = downloads == null ? null : downloads.optJSONObject("client");
    if (client != null) {
      items.add(new String[]{client.optString("url"), new File(vdir, id + ".jar").getAbsolutePath()});
      // optLong gives 0 for a missing size, so such entries add nothing to total.
      sizes.add(client.optLong("size"));
    }
    JSONArray libs = v.optJSONArray("libraries");
    if (libs != null) for (int i = 0; i < libs.length(); i++) {
      JSONObject ds = libs.getJSONObject(i).optJSONObject("downloads");
      JSONObject a = ds == null ? null : ds.optJSONObject("artifact");
      // Libraries without an artifact URL or path are skipped, as are paths that resolve outside
      // libraries.
      if (a == null || a.optString("url").isEmpty()) continue;
      String path = a.optString("path");
      if (path.isEmpty()) continue;
      File libDir = new File(base, "libraries");
      File libFile = new File(libDir, path);
      if (!within(libDir, libFile)) continue;
      items.add(new String[]{a.optString("url"), libFile.getAbsolutePath()});
      sizes.add(a.optLong("size"));
    }
    JSONObject ai = v.optJSONObject("assetIndex");
    if (ai != null && !ai.optString("url").isEmpty()) {
      File idxDir = new File(new File(base, "assets"), "indexes");
      // The index file is named after assetIndex.id, or legacy.json when no id is present.
      File idxFile = new File(idxDir, ai.optString("id", "legacy") + ".json");
      if (within(idxDir, idxFile)) {
        items.add(new String[]{ai.optString("url"), idxFile.getAbsolutePath()});
        sizes.add(ai.optLong("size"));
      }
    }

    long total = 0, done = 0;
    for (long s : sizes) total += s;
    // 还要下资源文件时，主文件占 0–80%，资源文件占 80–98%
    final double share = assets && ai != null ? 80.0 : 100.0;
    for (int i = 0; i < items.size(); i++) {
      final String[] it = items.get(i);
      final long part = sizes.get(i);
      // Worked example: sizes 60 and 40 with share 80 give a total of 100. The second file starts
      // at 60*80/100 = 48%, and its callback reports (60 + d)*80/100.
      final double basePct = total > 0 ? done * share / total : 0;
      // The anonymous callback can only capture final locals, hence these copies.
      final long doneBefore = done, allTotal = total;
      progress(taskId, basePct, "下载 " + new File(it[1]).getName(), false);
      try {
        Net.download(it[0], new File(it[1]), new Net.Progress() {
          public void onProgress(long d, long t) {
            // Nothing is reported when all declared sizes are 0, which avoids dividing by zero.
            if (allTotal > 0) progress(taskId, (doneBefore + d) * share / allTotal, new File(it[1]).getName(), false);
          }
        });
      } catch (IOException ioe) {
        // 单个文件失败不中断整体
        progress(taskId, total > 0 ? done * share / total : 0, "跳过 " + new File(it[1]).getName(), false);
      }
      // done advances by the declared size even for a skipped file, so the next base percentage
      // stays on the planned scale; negative sizes count as 0.
      done += Math.max(part, 0);
    }

    // downloadAssets reports on its own 80–98 scale, based on the count of objects.
    if (assets && ai != null) downloadAssets(taskId, ai, total, done);

    // 元数据
    JSONObject meta = new JSONObject();
    // time uses the device's default-locale date format.
    meta.put("id", id); meta.put("time", java.text.DateFormat.getDateInstance().format(new java.util.Date()));
    // size is the sum of declared sizes accumulated in done, not a measurement of bytes on disk.
    meta.put("size", done); meta.put("loader", "");
    writeFile(new File(vdir, ".pglmeta.json"), meta.toString());
    progress(taskId, 100, "完成：" + id, true);
  }

  /**
   * All exceptions are swallowed, so a bad index or a failed object never fails the version task.
   */
  private void downloadAssets(String taskId, JSONObject ai, long total, long done) {
    try {
      JSONObject idx = new JSONObject(Net.getText(ai.optString("url")));
      JSONObject objects = idx.optJSONObject("objects");
      if (objects == null) return;
      List<String> hashes = new ArrayList<String>();
      java.util.Iterator<String> it = objects.keys();
      while (it.hasNext()) hashes.add(objects.getJSONObject(it.next()).optString("hash"));
      int n = hashes.size();
      for (int i = 0; i < n; i++) {
        String h = hashes.get(i);
        if (h.length() < 2) continue;
        String sub = h.substring(0, 2);
        File objDir = new File(new File(base, "assets"), "objects");
        // Objects live at objects/<first two hash chars>/<hash>, the same layout the download URL
        // uses.
        File f = new File(objDir, sub + "/" + h);
        if (!within(objDir, f)) continue;
        // Existing files are skipped, so a rerun fetches only missing objects.
        if (!f.exists()) {
          try { Net.download(BMCL + "/assets/" + sub + "/" + h, f, null); } catch (IOException ignored) {}
          // Progress is sent only for downloaded objects whose index is a multiple of 40; for
          // example, i=200 of n=1000 gives 80 + 200*18/1000 = 83.6%.
          if (i % 40 == 0) progress(taskId, 80 + i * 18.0 / Math.max(1, n), "资源文件 " + i + "/" + n, false);
        }
      }
    } catch (Exception ignored) {}
  }

  @JavascriptInterface public String startUrlDownload(final String url, final String name, final String kind0) {
    final String taskId = "u" + System.currentTimeMillis();
    // Characters not allowed in file names become underscores, so a/b:c.jar becomes a_b_c.jar; a
    // null name becomes file and a null kind becomes other.
    final String safe = (name == null ? "file" : name).replaceAll("[\\\\/:*?\"<>|]", "_");
    final String kind = kind0 == null ? "other" : kind0;
    pool.execute(new Runnable() { public void run() {
      try {
        File dlDir = new File(base, "downloads");
        File dir = new File(dlDir, kind);
        // kind is a subfolder name from the page. Values that resolve outside downloads, or to
        // downloads itself such as ".", are refused because within demands a strict child.
        if (!within(dlDir, dir)) throw new IOException("无效的类型 " + kind);
        dir.mkdirs();
        File out = new File(dir, safe);
        if (!within(dir, out)) throw new IOException("无效的文件名 " + safe);
        // The percentage uses the length the server reports, so it stays 0 when that length is -1
        // (gzip or unknown).
        Net.download(Net.mirror(url), out, new Net.Progress() {
          public void onProgress(long d, long t) { progress(taskId, t > 0 ? d * 100.0 / t : 0, "下载 " + safe, false); }
        });
        progress(taskId, 100, "完成：" + safe, true);
      } catch (Exception e) { progress(taskId, 0, "下载失败：" + shortMsg(e), true); }
    }});
    return taskId;
  }

  @JavascriptInterface public String search(String kind, String query) {
    JSONArray out = new JSONArray();
    // Any other kind uses an empty facet list, so results are not filtered by project type.
    String facet = "shader".equals(kind) ? "[[\"project_type:shader\"]]"
        : "resourcepack".equals(kind) ? "[[\"project_type:resourcepack\"]]"
        : "modpack".equals(kind) ? "[[\"project_type:modpack\"]]" : "[]";
    try {
      // The query and the facet JSON are URL-encoded, and the limit parameter caps results at 20.
      String url = MCIM + "/modrinth/v2/search?limit=20&query=" + enc(query) + "&facets=" + enc(facet);
      JSONArray hits = new JSONObject(Net.getText(url)).optJSONArray("hits");
      if (hits != null) for (int i = 0; i < hits.length(); i++) {
        JSONObject h = hits.getJSONObject(i);
        JSONObject o = new JSONObject();
        o.put("id", h.optString("project_id")); o.put("name", h.optString("title"));
        o.put("author", h.optString("author")); o.put("downloads", h.optLong("downloads"));
        o.put("desc", h.optString("description"));
        out.put(o);
      }
    } catch (Exception ignored) {}
    return out.toString();
  }

  @JavascriptInterface public String resourceVersions(String projectId) {
    JSONArray out = new JSONArray();
    try {
      String url = MCIM + "/modrinth/v2/project/" + projectId + "/version";
      JSONArray vs = new JSONArray(Net.getText(url));
      // Only the first 30 entries are examined, each listed by its first file; entries without
      // files are skipped but still count toward the 30.
      for (int i = 0; i < vs.length() && i < 30; i++) {
        JSONObject v = vs.getJSONObject(i);
        JSONArray files = v.optJSONArray("files");
        if (files == null || files.length() == 0) continue;
        JSONObject f = files.getJSONObject(0);
        JSONObject o = new JSONObject();
        o.put("id", v.optString("id"));
        o.put("name", v.optString("name") + " · " + f.optString("filename"));
        o.put("size", f.optLong("size"));
        o.put("url", f.optString("url"));
        out.put(o);
      }
    } catch (Exception ignored) {}
    return out.toString();
  }

  @JavascriptInterface public String localIp() {
    try {
      // Prefers an IPv4 address on an up, non-loopback interface whose name starts with wlan or
      // eth.
      for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        String name = ni.getName() == null ? "" : ni.getName();
        if (!name.startsWith("wlan") && !name.startsWith("eth")) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
          if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
      }
      // 兜底：WifiManager
      WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      int ip = wm == null ? 0 : wm.getConnectionInfo().getIpAddress();
      // getIpAddress packs the lowest octet in the lowest byte, so 0x0501A8C0 formats as
      // 192.168.1.5.
      if (ip != 0) return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    } catch (Exception ignored) {}
    // Returned when no address is found or the lookup throws.
    return "192.168.1.10";
  }

  @JavascriptInterface public String space() {
    JSONObject o = new JSONObject();
    try {
      // used is the recursive byte total of the regular files under base; count is always 0.
      long used = dirSize(base);
      o.put("used", used);
      o.put("count", 0);
    } catch (Exception ignored) {}
    return o.toString();
  }

  @JavascriptInterface public void copy(String text) {
    try {
      ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("PCL PGL", text));
    } catch (Exception ignored) {}
  }

  @JavascriptInterface public void toast(final String msg) {
    // Toasts must be shown on the main thread, hence the post.
    ui.post(new Runnable() { public void run() { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); } });
  }

  @JavascriptInterface public void openDir() {
    try {
      Intent it = new Intent(Intent.ACTION_VIEW);
      // If no activity handles this intent, startActivity throws and the catch shows the path in a
      // toast instead.
      it.setDataAndType(Uri.fromFile(base), "resource/folder");
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(it);
    } catch (Exception e) { toast("没有可用的文件管理器：" + base.getAbsolutePath()); }
  }

  @JavascriptInterface public void deleteVersion(String id) {
    try {
      File vdir = new File(new File(base, "versions"), id);
      // Only a strict subfolder of versions is deleted recursively; ids that resolve to versions
      // itself or to anywhere outside it are ignored.
      if (within(new File(base, "versions"), vdir)) deleteRec(vdir);
    } catch (Exception ignored) {}
  }

  @JavascriptInterface public void openUrl(String url) {
    try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(it); } catch (Exception ignored) {}
  }

  /**
   * shutdownNow interrupts running tasks and discards queued ones, and any later execute on the
   * pool is rejected.
   */
  void shutdown() { pool.shutdownNow(); }

  // ---- 工具 ----
  private static String enc(String s) { try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
  /**
   * Falls back to the exception's class name when it has no message, so the page always gets some
   * text.
   */
  private static String shortMsg(Exception e) { String m = e.getMessage(); return m == null ? e.getClass().getSimpleName() : m; }
  private static boolean within(File dir, File f) throws IOException {
    // Compares canonical paths, so .. segments and symlinks are resolved first. The appended
    // separator makes the directory itself, and siblings such as versions2, fail.
    return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
  }
  private static long dirSize(File d) {
    // Only regular-file lengths are counted; directories that cannot be listed add 0.
    if (d == null) return 0; if (d.isFile()) return d.length();
    long s = 0; File[] c = d.listFiles();
    if (c != null) for (File f : c) s += dirSize(f); return s;
  }
  /**
   * Deletes children first because File.delete cannot remove a non-empty directory.
   */
  private static void deleteRec(File f) { if (f == null || !f.exists()) return; File[] c = f.listFiles(); if (c != null) for (File x : c) deleteRec(x); f.delete(); }
  private static String readFile(File f) throws IOException {
    FileInputStream in = new FileInputStream(f); ByteArrayOutputStream bo = new ByteArrayOutputStream();
    // Reads the whole file into memory and decodes it as UTF-8.
    byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close(); return new String(bo.toByteArray(), "UTF-8");
  }
  /**
   * Creates the parent directories, then writes the UTF-8 bytes, replacing any existing content.
   */
  private static void writeFile(File f, String s) throws IOException { File p = f.getParentFile(); if (p != null) p.mkdirs(); FileOutputStream o = new FileOutputStream(f); try { o.write(s.getBytes("UTF-8")); } finally { o.close(); } }
}
