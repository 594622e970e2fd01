package com.valtelin.propertymanager;

import java.util.Map;

final class UpdatePolicy {
  private UpdatePolicy() {}

  /**
   * Only an HTTPS address inside the scope of BuildConfig.VALTELIN_ORIGIN, as OriginPolicy judges
   * it, may be opened in the browser.
   */
  static boolean allowedDownload(String url) {
    return OriginPolicy.allows(url, OriginPolicy.configured(BuildConfig.VALTELIN_ORIGIN));
  }

  /**
   * One release from the update manifest. Notes are keyed by language; FALLBACK is the language of
   * the app's own texts and must be present.
   */
  static final class Metadata {
    static final String FALLBACK = "zh";
    final int versionCode;
    final String versionName;
    final int minSdk;
    final String downloadUrl;
    private final Map<String, String> notes;

    Metadata(int versionCode, String versionName, int minSdk, String downloadUrl,
        Map<String, String> notes) {
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.minSdk = minSdk;
      this.downloadUrl = downloadUrl;
      this.notes = notes;
    }

    /** A higher version code than the installed one that also supports this SDK level. */
    boolean newerThan(int installedVersionCode, int sdk) {
      return versionCode > installedVersionCode && sdk >= minSdk;
    }

    String note(String language) {
      return notes.getOrDefault(language, notes.get(FALLBACK));
    }
  }
}
