/*
 * Stand-in for the system WebView's android.webkit.ServiceWorkerController, which Robolectric
 * does not provide (its getInstance() throws). It keeps the client and the settings flags that the
 * app gives it, so a test can play the service worker's part. Registered in robolectric.properties.
 */
package com.valtelin.propertymanager.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final Controller INSTANCE = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  public static final class Controller extends ServiceWorkerController {
    private final Settings settings = new Settings();
    /**
     * The client is only kept for client(); unlike the WebView's controller, this stub never calls
     * its shouldInterceptRequest.
     */
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return settings;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }

    public ServiceWorkerClient client() {
      return client;
    }
  }

  /**
   * The flags are only stored and read back here; unlike the WebView's settings, they affect no
   * load.
   */
  static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode = WebSettings.LOAD_DEFAULT;
    private boolean contentAccess = true;
    private boolean fileAccess = true;
    private boolean blockNetworkLoads;

    @Override public void setCacheMode(int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
    @Override public boolean getAllowContentAccess() { return contentAccess; }
    @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
    @Override public boolean getAllowFileAccess() { return fileAccess; }
    @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
    @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
  }
}
