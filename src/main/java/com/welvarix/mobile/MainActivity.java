/*
 * Registers the bridge before loadUrl, because a WebView injects added interfaces on its next page
 * load, so index.html can reach window.pgl at once; onDestroy shuts the bridge down before the
 * activity tears down.
 */
package com.welvarix.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** 启动页：全屏 WebView 载入本地网页，原生桥挂在 window.pgl。 */
public class MainActivity extends Activity {
  private PglBridge bridge;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView wv = new WebView(this);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);
    bridge = new PglBridge(this, wv);
    wv.addJavascriptInterface(bridge, "pgl");
    setContentView(wv);
    wv.loadUrl("file:///android_asset/index.html");
  }

  @Override protected void onDestroy() {
    bridge.shutdown();
    super.onDestroy();
  }
}
