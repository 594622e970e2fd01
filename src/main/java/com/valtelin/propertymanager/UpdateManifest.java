package com.valtelin.propertymanager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the update manifest, for example {"versionCode": 11, "versionName": "0.5.0",
 * "minSdk": 26, "downloadUrl": "https://…/downloads/app.apk", "notes": {"zh": "…", "en": "…"}}.
 */
final class UpdateManifest {
  private UpdateManifest() {}

  /** Throws JSONException when a field is missing or the download address is not allowed. */
  static UpdatePolicy.Metadata parse(String text) throws JSONException {
    JSONObject json = new JSONObject(text);
    JSONObject notes = json.getJSONObject("notes");
    Map<String, String> values = new HashMap<>();
    for (Iterator<String> keys = notes.keys(); keys.hasNext(); ) {
      String language = keys.next();
      values.put(language, notes.getString(language));
    }
    if (!values.containsKey(UpdatePolicy.Metadata.FALLBACK)) {
      throw new JSONException("No value for notes." + UpdatePolicy.Metadata.FALLBACK);
    }
    String download = json.getString("downloadUrl");
    if (!UpdatePolicy.allowedDownload(download)) throw new JSONException("downloadUrl");
    return new UpdatePolicy.Metadata(json.getInt("versionCode"), json.getString("versionName"),
        json.getInt("minSdk"), download, values);
  }
}
