package com.valtelin.propertymanager;

import java.net.URI;

final class MicrophonePolicy {
  static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";
  private MicrophonePolicy() {}

  /**
   * Grants only a request for exactly one resource, audio capture, while the top page lies inside
   * origin, and only from a requesting origin with no path and the same host and port as origin.
   */
  static boolean allowed(URI origin, String topOrigin, String requestOrigin, String[] resources) {
    if (resources == null || resources.length != 1 || !AUDIO_CAPTURE.equals(resources[0])
        || origin == null || !OriginPolicy.allows(topOrigin, origin, false)) return false;
    URI requested = OriginPolicy.configured(requestOrigin, false);
    URI configured = OriginPolicy.configured(origin.toString(), false);
    String path = requested == null ? null : requested.getRawPath();
    return requested != null && configured != null && (path == null || path.isEmpty())
        && configured.getHost().equals(requested.getHost())
        && configured.getPort() == requested.getPort();
  }

  /**
   * A request stays valid for at most 60 seconds from requestedAt; a clock that goes backwards, a
   * changed nonce or a null expected id makes it stale.
   */
  static boolean current(long requestedAt, long now, long expectedNonce, long actualNonce,
      String expectedId, String actualId) {
    return now >= requestedAt && now - requestedAt <= 60_000
        && expectedNonce == actualNonce && expectedId != null && expectedId.equals(actualId);
  }
}
