/*
 * Checks values that describe a downloadable release: the exact GitHub release URL shape, whether
 * a URL points at one of a few listed hosts, a SHA-256 digest in hex, and a file size bound. toHex
 * of a 32-byte digest gives the 64-character lowercase form that isSha256Hex accepts.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public abstract class UrlValidator {
    public static final Set TRUSTED_HOSTS = CompanionUtils.setOf(new String[]{"github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com"});

    // Lowercase hex, two digits per byte
    public static String toHex(byte[] bytes) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int n = 0;
        for (byte b : bytes) {
            if (++n > 1) {
                builder.append("");
            }
            // b & 0xFF keeps negative bytes unsigned, so bytes {10, -1} become "0aff" rather than
            // a sign-extended value.
            builder.append(String.format("%02x", Arrays.copyOf(new Object[]{b & 0xFF}, 1)));
        }
        builder.append("");
        return builder.toString();
    }

    public static boolean isReleaseUrl(String url) {
        // 50 is the length of this download prefix and 18 the length of the asset name with its
        // slash; both are used in the length check and the substring below.
        if (!url.startsWith("https://github.com/author/pinky/releases/download/")) return false;
        if (!url.endsWith("/pinky-android.apk")) {
            return false;
        }
        // Prefix and suffix share the slash in too short a URL
        if (url.length() < 50 + 18) return false;
        // The release tag between the download prefix and the asset name
        String tag = url.substring(50, url.length() - 18);
        // The tag must be a single plain segment: not empty, not . or .., and made of ASCII
        // letters, digits, dot, underscore or hyphen; for example,
        // .../download/v1.2/pinky-android.apk gives tag v1.2, which passes.
        if (tag.length() == 0) return false;
        if (tag.equals(".")) return false;
        if (tag.equals("..")) return false;
        if (tag.indexOf(37, 0) >= 0) return false;
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // isLetterOrDigit also accepts non-ASCII letters, which the check against u0080
            // rejects.
            if ((!Character.isLetterOrDigit(c) || c >= '\u0080') && "._-".indexOf(c, 0) < 0) {
                return false;
            }
        }
        URI uri = null;
        try {
            uri = new URI(url);
        }
        catch (Exception exception) {
            // not a valid URI
        }
        // Parsing is the final check: scheme and host must match exactly, and no port, query,
        // fragment or user info may appear.
        return uri != null && CompanionUtils.equalsNullSafe(uri.getScheme(), "https") && CompanionUtils.equalsNullSafe(uri.getHost(), "github.com") && uri.getPort() == -1 && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getRawUserInfo() == null;
    }

    public static boolean isTrustedHost(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        }
        catch (Exception exception) {
            // not a valid URI
        }
        // Unlike isReleaseUrl, any path, query or fragment is allowed here; only scheme, user
        // info, port and the lowercased host are checked, with port 443 accepted as the explicit
        // https default.
        if (uri != null && CompanionUtils.equalsNullSafe(uri.getScheme(), "https") && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)) {
            String host = uri.getHost();
            String lowerHost = null;
            if (host != null) {
                lowerHost = host.toLowerCase(Locale.ROOT);
            }
            if (TRUSTED_HOSTS.contains(lowerHost)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSha256Hex(String hex) {
        if (hex.length() != 64) {
            return false;
        }
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            // Only 0-9 and lowercase a-f pass, since : follows 9 and g follows f; uppercase hex is
            // rejected.
            if (('0' > c || c >= ':') && ('a' > c || c >= 'g')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidSize(long size) {
        if (1L > size) return false;
        // Accepts 1 to 209715200 inclusive; zero and negative sizes fail.
        if (size >= 209715200L + 1L) return false;
        return true;
    }
}
