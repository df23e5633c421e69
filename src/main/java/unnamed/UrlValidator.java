package unnamed;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public abstract class UrlValidator {
    public static final Set TRUSTED_HOSTS = CompanionUtils.setOf(new String[]{"github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com"});

    // Lowercase hex, two digits per byte
    public static String toHex(byte[] byArray) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int n = 0;
        for (byte by : byArray) {
            if (++n > 1) {
                builder.append("");
            }
            // by & 0xFF keeps negative bytes unsigned, so bytes {10, -1} become "0aff" rather than
            // a sign-extended value.
            builder.append(String.format("%02x", Arrays.copyOf(new Object[]{by & 0xFF}, 1)));
        }
        builder.append("");
        return builder.toString();
    }

    /**
     * Accepts only a release asset URL of this repository with a plain tag, for example
     * .../download/v1.2/pinky-android.apk.
     */
    public static boolean isReleaseUrl(String string) {
        if (!string.startsWith("https://github.com/author/pinky/releases/download/")) return false;
        if (!string.endsWith("/pinky-android.apk")) {
            return false;
        }
        // Prefix and suffix share the slash in too short a URL
        if (string.length() < 50 + 18) return false;
        // The release tag between the download prefix and the asset name
        String tag = string.substring(50, string.length() - 18);
        // The prefix is 50 characters and the suffix 18; an empty, "." or ".." tag would change
        // the path instead of naming a release.
        if (tag.length() == 0) return false;
        if (tag.equals(".")) return false;
        if (tag.equals("..")) return false;
        // Character 37 is '%', so percent-encoded tags are refused before the character check.
        if (tag.indexOf(37, 0) >= 0) return false;
        for (int n2 = 0; n2 < tag.length(); n2++) {
            char c = tag.charAt(n2);
            // Only ASCII letters and digits plus '.', '_' and '-' are allowed.
            if ((!Character.isLetterOrDigit(c) || c >= '\u0080') && "._-".indexOf(c, 0) < 0) {
                return false;
            }
        }
        URI uRI = null;
        try {
            uRI = new URI(string);
        }
        catch (Exception exception) {
            // not a valid URI
        }
        // The parsed URI must also have no explicit port, query, fragment or user info.
        return uRI != null && CompanionUtils.equalsNullSafe(uRI.getScheme(), "https") && CompanionUtils.equalsNullSafe(uRI.getHost(), "github.com") && uRI.getPort() == -1 && uRI.getRawQuery() == null && uRI.getRawFragment() == null && uRI.getRawUserInfo() == null;
    }

    /**
     * Allows https to the listed hosts on the default port or 443; the host is lowercased with
     * Locale.ROOT and user info is refused.
     */
    public static boolean isTrustedHost(String string) {
        URI uRI = null;
        try {
            uRI = new URI(string);
        }
        catch (Exception exception) {
            // not a valid URI
        }
        if (uRI != null && CompanionUtils.equalsNullSafe(uRI.getScheme(), "https") && uRI.getRawUserInfo() == null
                && (uRI.getPort() == -1 || uRI.getPort() == 443)) {
            String host = uRI.getHost();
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

    public static boolean isSha256Hex(String string) {
        if (string.length() != 64) {
            return false;
        }
        for (int n = 0; n < string.length(); n++) {
            char c = string.charAt(n);
            // ':' follows '9' and 'g' follows 'f', so only 0-9 and lowercase a-f pass; uppercase
            // hex is rejected.
            if (('0' > c || c >= ':') && ('a' > c || c >= 'g')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidSize(long l) {
        // Accepts 1 through 209715200 bytes, which is 200 MiB.
        if (1L > l) return false;
        if (l >= 209715200L + 1L) return false;
        return true;
    }
}
