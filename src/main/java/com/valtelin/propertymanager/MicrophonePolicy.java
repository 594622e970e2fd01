package com.valtelin.propertymanager;

import java.net.URI;

final class MicrophonePolicy {
  static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";
  private MicrophonePolicy() {}

  /**
   * Grants only a request for exactly one resource, audio capture, from an origin that the top
   * origin allows and whose host and port match a configured base with no path.
   */
  static boolean allowed(URI origin, String topOrigin, String configuredBase, String[] resources) {
    if (resources == null || resources.length != 1 || !AUDIO_CAPTURE.equals(resources[0])
        || origin == null || !OriginPolicy.allows(topOrigin, origin, false)) return false;
    URI configured = OriginPolicy.configured(configuredBase, false);
    URI requested = OriginPolicy.configured(origin.toString(), false);
    String path = configured == null ? null : configured.getRawPath();
    return configured != null && requested != null && (path == null || path.isEmpty())
        && requested.getHost().equals(configured.getHost())
        && requested.getPort() == configured.getPort();
  }

  /**
   * A grant stays valid for at most 60 seconds from grantedAt; a clock that goes backwards, a
   * changed nonce or a null expected id makes it stale.
   */
  static boolean current(long grantedAt, long now, long expectedNonce, long actualNonce,
      String expectedId, String actualId) {
    return now >= grantedAt && now - grantedAt <= 60_000
        && expectedNonce == actualNonce && expectedId != null && expectedId.equals(actualId);
  }
}
