/*
 * Boots MainActivity under Robolectric and calls the bridge object it registers as pgl straight
 * from Java, with its mirror settings pointed at a local HTTP server from the mirror package. The
 * server starts once for the class and its address goes into the pgl.bmcl and pgl.mcim properties.
 * Each test then builds a new activity, its WebView and bridge, and reads the app folder from
 * ready(). Background downloads are observed only through the scripts the bridge evaluates in the
 * WebView, which await polls until the task's final call shows up.
 */
package com.welvarix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import mirror.Mirror;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app as it starts: MainActivity, its page and the bridge under window.pgl, against the mirror stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static HttpServer server;
  private static String mirror;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private PglBridge pgl;
  private File base;

  @BeforeClass public static void startMirror() throws Exception {
    server = Mirror.start(0, new File("stubs/mirror/files"));
    mirror = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("pgl.bmcl", mirror);
    System.setProperty("pgl.mcim", mirror);
  }

  @AfterClass public static void stopMirror() { server.stop(0); }

  @Before public void start() throws Exception {
    // setup() runs create, start and resume, so onCreate has already built the WebView and the
    // bridge.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // setContentView(wv) makes the WebView the only child of the content frame.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The Robolectric shadow keeps what addJavascriptInterface received, so this is the very
    // bridge the page would see as window.pgl.
    pgl = (PglBridge) shadowOf(webView).getJavascriptInterface("pgl");
    base = new File(new JSONObject(pgl.ready()).getString("dir"));
  }

  /**
   * Destroying runs onDestroy and so shuts the bridge down; the next test gets a fresh one.
   */
  @After public void stop() { controller.destroy(); }

  /** Idles the main looper until the task reports done through window.onPglProgress; returns that report. */
  private String await(String task) throws Exception {
    // At most 300 rounds of 20 ms, about six seconds. Idling the main looper runs any work posted
    // to it, so scripts evaluated from it become visible. Only the latest script is checked, and
    // it must name the task and end with a true last argument, as in ",100.0,'…1.20.1',true);".
    for (int i = 0; i < 300; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("('" + task + "',") && js.endsWith(",true);")) return js;
    }
    throw new AssertionError("task did not end: " + task);
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(base, path).toPath()), UTF_8);
  }

  @Test public void startShowsThePageWithTheBridge() throws Exception {
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(pgl != null);
    // open throws if index.html is not among the assets, which fails the test.
    activity.getAssets().open("index.html").close();
    assertEquals("PCL PGL", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
  }

  @Test public void readyNamesTheAppFolder() throws Exception {
    assertTrue(base.isDirectory());
    assertEquals(new File(activity.getExternalFilesDir(null), "PCLPGL"), base);
    assertEquals(android.os.Build.VERSION.RELEASE, new JSONObject(pgl.ready()).getString("android"));
  }

  @Test public void spaceCountsTheFolder() throws Exception {
    // Writing 1234 bytes into the folder must raise used by exactly 1234.
    long before = new JSONObject(pgl.space()).getLong("used");
    try (FileOutputStream out = new FileOutputStream(new File(base, "some.bin"))) { out.write(new byte[1234]); }
    assertEquals(before + 1234, new JSONObject(pgl.space()).getLong("used"));
  }

  @Test public void localIpIsDottedIpv4() {
    assertTrue(pgl.localIp().matches("\\d{1,3}(\\.\\d{1,3}){3}"));
  }

  @Test public void copyAndToast() {
    pgl.copy("192.168.0.7");
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("192.168.0.7", cm.getPrimaryClip().getItemAt(0).getText().toString());
    pgl.toast("已复制");
    // The main looper is idled first, so any toast posted to it has been shown.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("已复制", ShadowToast.getTextOfLatestToast());
  }

  @Test public void openDirAndOpenUrlStartViews() {
    pgl.openDir();
    // Started intents come back in start order, so the folder view comes before the URL view.
    Intent dir = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dir.getAction());
    assertEquals(Uri.fromFile(base), dir.getData());
    pgl.openUrl("https://modrinth.com/project/p-sky");
    Intent url = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, url.getAction());
    assertEquals(Uri.parse("https://modrinth.com/project/p-sky"), url.getData());
  }

  @Test public void manifestListsTheMirrorsVersions() throws Exception {
    // The mirror swaps its own address in for @BASE@ in JSON files, which is why the version URL
    // starts with the local address.
    JSONArray vs = new JSONArray(pgl.manifest());
    assertEquals(2, vs.length());
    JSONObject release = vs.getJSONObject(1);
    assertEquals("1.20.1", release.getString("id"));
    assertEquals("release", release.getString("type"));
    assertEquals("2023-06-12", release.getString("time"));
    assertEquals(mirror + "/version/1.20.1/json", release.getString("url"));
    assertEquals("snapshot", vs.getJSONObject(0).getString("type"));
  }

  @Test public void versionDownloadThenListAndDelete() throws Exception {
    // The true flag brings assets too: this run finds asset objects, while the false 23w31a run
    // leaves no assets/objects folder.
    String done = await(pgl.startVersionDownload(mirror + "/version/1.20.1/json", "1.20.1", true));
    assertTrue(done, done.endsWith(",100.0,'完成：1.20.1',true);"));
    assertEquals("client 1.20.1\n", read("versions/1.20.1/1.20.1.jar"));
    assertEquals("core 1.0\n", read("libraries/org/demo/core/1.0/core-1.0.jar"));
    assertEquals("text 2.1\n", read("libraries/org/demo/text/2.1/text-2.1.jar"));
    // Asset objects are stored under the first two hex characters of their hash.
    assertTrue(read("assets/indexes/5.json").contains("5f36b2ea290645ee34d943220a14b54ee5ea5be5"));
    assertEquals("{}\n", read("assets/objects/5f/5f36b2ea290645ee34d943220a14b54ee5ea5be5"));
    assertEquals("icon16\n", read("assets/objects/86/86631472b6dabb3ed62376a697c578235c058f2e"));
    JSONArray vs = new JSONArray(pgl.versions());
    assertEquals("1.20.1", vs.getJSONObject(0).getString("id"));
    // 320 in all; the client and library files read above are 14, 9 and 9 bytes, so the asset
    // objects are not in the total.
    assertEquals(14 + 9 + 9 + 288, vs.getJSONObject(0).getLong("size")); // client, libraries, index as the JSON sizes them
    // ".." names no version, so the list keeps its one entry.
    pgl.deleteVersion("..");
    assertEquals(1, new JSONArray(pgl.versions()).length());
    pgl.deleteVersion("1.20.1");
    assertEquals("[]", pgl.versions());
  }

  @Test public void versionDownloadSkipsMissingFilesAndRefusesEscapes() throws Exception {
    // The 23w31a JSON lists a library that the mirror cannot serve; the task still completes and
    // simply leaves that jar absent.
    String done = await(pgl.startVersionDownload(mirror + "/version/23w31a/json", "23w31a", false));
    assertTrue(done, done.contains("'完成：23w31a'"));
    assertEquals("client 23w31a\n", read("versions/23w31a/23w31a.jar"));
    assertFalse(new File(base, "libraries/org/demo/gone/0.9/gone-0.9.jar").exists());
    assertFalse(new File(base, "assets/objects").exists());
    // A bad version name is reported through the same progress call, with the done flag, not
    // thrown.
    String bad = await(pgl.startVersionDownload(mirror + "/version/23w31a/json", "../x", false));
    assertTrue(bad, bad.contains("'下载失败：无效的版本名 ../x'"));
  }

  @Test public void searchNarrowsByQueryAndKind() throws Exception {
    // The mirror matches the query case-insensitively against title or description, so "SKY" and
    // "sky" match alike.
    assertEquals(4, new JSONArray(pgl.search("mod", "")).length());
    assertEquals(2, new JSONArray(pgl.search("mod", "SKY")).length());
    JSONArray shaders = new JSONArray(pgl.search("shader", "sky"));
    assertEquals(1, shaders.length());
    JSONObject hit = shaders.getJSONObject(0);
    assertEquals("p-sky", hit.getString("id"));
    assertEquals("Soft Sky", hit.getString("name"));
    assertEquals(800, hit.getLong("downloads"));
  }

  @Test public void resourceFileDownloadsThroughTheMirror() throws Exception {
    // Each entry's name joins the version and its first file name.
    JSONObject v = new JSONArray(pgl.resourceVersions("p-sky")).getJSONObject(0);
    assertEquals("2.0 · soft-sky-2.0.zip", v.getString("name"));
    String url = v.getString("url");
    assertEquals("https://cdn.modrinth.com/data/p-sky/versions/2.0/soft-sky-2.0.zip", url);
    // The saved text matches data/p-sky/versions/2.0 on the mirror, so the CDN URL is served from
    // there.
    String done = await(pgl.startUrlDownload(url, "soft-sky-2.0.zip", "shader"));
    assertTrue(done, done.contains("'完成：soft-sky-2.0.zip'"));
    assertEquals("p-sky 2.0\n", read("downloads/shader/soft-sky-2.0.zip"));
    // The kind names a folder under downloads, so "../x" is refused before any file is written.
    String bad = await(pgl.startUrlDownload(url, "soft-sky-2.0.zip", "../x"));
    assertTrue(bad, bad.contains("'下载失败：无效的类型 ../x'"));
    // The mirror answers 404 for a file it lacks, and the failure text carries that status.
    String lacking = await(pgl.startUrlDownload(mirror + "/data/none.zip", "none.zip", "mod"));
    assertTrue(lacking, lacking.contains("'下载失败：HTTP 404'"));
  }
}
