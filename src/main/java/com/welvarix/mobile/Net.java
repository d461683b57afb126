/*
 * Dependency-free HTTP helpers. open builds a configured connection. getText reads a whole 2xx
 * body into a UTF-8 string. download streams a 2xx body into a file while reporting progress, and
 * deletes the partial file on any IOException. Both decompress gzip bodies when the response says
 * so. mirror rewrites URLs that start with one fixed CDN prefix onto PglBridge.MCIM.
 */
package com.welvarix.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/** 无第三方依赖的联网工具：文本/文件下载，自动跟随重定向，失败抛 IOException。 */
final class Net {
  private Net() {}

  /**
   * Redirects are followed and gzip is requested, so readers must check Content-Encoding; range is
   * sent as a Range header only when non-null, and both callers here pass null.
   */
  private static HttpURLConnection open(String url, String range) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("User-Agent", "PCLPGL-Mobile/1.0 (Android)");
    c.setRequestProperty("Accept-Encoding", "gzip");
    if (range != null) c.setRequestProperty("Range", range);
    return c;
  }

  /** 读取文本（清单/版本 json）。 */
  static String getText(String url) throws IOException {
    HttpURLConnection c = open(url, null);
    try {
      int code = c.getResponseCode();
      // Non-2xx codes are rejected before the body is read, so error pages never come back as
      // text.
      if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + url);
      InputStream in = c.getInputStream();
      if ("gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      c.disconnect();
    }
  }

  /**
   * Receives bytes written so far and the expected total, which is -1 for gzip bodies or an
   * unknown length; it is called on the downloading thread.
   */
  interface Progress { void onProgress(long done, long total); }

  /** 流式下载到文件；失败删除残片并抛出。 */
  static void download(String url, File target, Progress prog) throws IOException {
    File parent = target.getParentFile();
    // The second exists() check tolerates the directory appearing between the first check and
    // mkdirs.
    if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
      throw new IOException("无法创建目录 " + parent);
    HttpURLConnection c = open(url, null);
    InputStream in = null; FileOutputStream out = null;
    try {
      int code = c.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
      boolean gz = "gzip".equalsIgnoreCase(c.getContentEncoding());
      // gzip 时 Content-Length 是压缩后的长度，不作总量
      long total = gz ? -1 : c.getContentLength();
      in = new BufferedInputStream(c.getInputStream(), 65536);
      if (gz) in = new GZIPInputStream(in);
      out = new FileOutputStream(target);
      byte[] buf = new byte[65536]; int n; int reads = 0; long done = 0;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        done += n;
        // 每 8 次读取或读完时回报一次进度
        if (prog != null && (++reads % 8 == 0 || done == total)) {
          prog.onProgress(done, total);
        }
      }
      out.flush(); out.close(); in.close();
      // A short body is caught only when the length is known; total is -1 for gzip or a missing
      // length and 0 for an empty body, so those cases pass.
      if (total > 0 && done != total) throw new IOException("下载不完整 " + done + "/" + total);
    } catch (IOException e) {
      // Streams are closed quietly before the partial file is deleted, and the original exception
      // is rethrown.
      if (out != null) try { out.close(); } catch (IOException ignored) {}
      if (in != null) try { in.close(); } catch (IOException ignored) {}
      target.delete();
      throw e;
    } finally {
      c.disconnect();
    }
  }

  /** modrinth CDN → 国内镜像 */
  static String mirror(String url) {
    if (url == null) return null;
    String m = "https://cdn.modrinth.com/";
    // For example, the prefix followed by data/x.jar becomes MCIM + "/data/x.jar"; any other URL
    // returns unchanged, and null returns null.
    return url.startsWith(m) ? PglBridge.MCIM + "/" + url.substring(m.length()) : url;
  }
}
