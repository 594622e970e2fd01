/*
 * Decides which attachment types and sizes the chooser takes. accepted() turns a page's accept
 * list into a subset of ALLOWED. mime() normalizes type strings so that accepts() and
 * sizeAllowed() can compare the type a provider reports against that subset. Everything is static
 * and has no state.
 */
package com.valtelin.propertymanager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

final class AttachmentPolicy {
    static final int MAX_FILES = 3;
    /**
     * 8 MiB, the size limit for types without a smaller limit of their own.
     */
    static final long MAX_BYTES = 8L * 1024L * 1024L;
    static final String[] ALLOWED = {
        "image/jpeg",
        "image/png",
        "image/webp",
        "video/mp4",
        "video/webm",
        "application/pdf",
        "text/csv",
        "audio/webm",
        "audio/mp4",
        "audio/mpeg",
        "audio/wav",
        "audio/x-wav",
        "audio/ogg",
        "audio/aac",
        "audio/x-m4a"
    };

    private AttachmentPolicy() {
    }

    /**
     * Drops parameters, trims and lowercases, then maps the legacy CSV alias; for example
     * "Text/CSV; charset=utf-8" gives "text/csv". Null gives "", which matches no allowed type.
     */
    static String mime(String value) {
        String type = value == null
            ? ""
            : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return "text/comma-separated-values".equals(type) ? "text/csv" : type;
    }

    static String[] accepted(String[] requested) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (requested == null || requested.length == 0
            || Arrays.stream(requested).allMatch(value -> value == null || value.trim().isEmpty())) {
            // A copy is returned so callers cannot change the shared list.
            return ALLOWED.clone();
        }
        if (requested.length > 32) {
            return new String[0];
        }
        for (String item : requested) {
            if (item == null || item.length() > 512) {
                continue;
            }
            String[] parts = item.split(",");
            for (String part : parts) {
                String value = part.trim().toLowerCase(Locale.ROOT);
                switch (value) {
                    case ".jpg":
                    case ".jpeg":
                        value = "image/jpeg";
                        break;
                    case ".png":
                        value = "image/png";
                        break;
                    case ".webp":
                        value = "image/webp";
                        break;
                    case ".pdf":
                        value = "application/pdf";
                        break;
                    case ".csv":
                    case "text/comma-separated-values":
                        value = "text/csv";
                        break;
                    case ".mp3":
                        value = "audio/mpeg";
                        break;
                    case ".wav":
                        value = "audio/wav";
                        break;
                    case ".m4a":
                        value = "audio/mp4";
                        break;
                    default:
                        break;
                }
                for (String allowed : ALLOWED) {
                    if (value.equals(allowed) || value.equals("*/*")
                        || (value.endsWith("/*")
                            && allowed.startsWith(value.substring(0, value.length() - 1)))) {
                        values.add(allowed);
                    }
                }
            }
        }
        return values.toArray(new String[0]);
    }

    static boolean accepts(String[] accepted, String value) {
        return Arrays.asList(accepted).contains(mime(value));
    }

    /**
     * CSV is limited to 16 KiB, audio to 2 MiB and everything else to MAX_BYTES. A zero or
     * negative length, such as an unknown size, is always rejected.
     */
    static boolean sizeAllowed(String value, long length) {
        String type = mime(value);
        long limit = "text/csv".equals(type)
            ? 16L * 1024L
            : type.startsWith("audio/")
                ? 2L * 1024L * 1024L
                : MAX_BYTES;
        return length > 0L && length <= limit;
    }

    /**
     * The camera path always produces JPEG, so it is offered only when JPEG is accepted.
     */
    static boolean cameraAllowed(String[] accepted) {
        return accepts(accepted, "image/jpeg");
    }
}
