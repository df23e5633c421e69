/*
 * Holds the details of one app update as an immutable value whose equals, hashCode and toString
 * all cover the same six fields in the same order.
 */
package unnamed;

/** One available app update. */
public final class UpdateInfo {

    /** The version name. */
    public final String version;
    /** The version number. */
    public final int versionCode;
    /** The URL of the update. */
    public final String url;
    /** The expected SHA-256 digest. */
    public final String sha256;
    /** The size. */
    public final long size;
    /** The release notes. */
    public final String notes;

    /**
     * Stores each value as given; code becomes versionCode.
     */
    public UpdateInfo(String version, int code, String url, String sha256, long size, String notes) {
        this.version = version;
        this.versionCode = code;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    /** Compares two values for equality across all their fields. */
    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once and any non-UpdateInfo, null included, is unequal;
        // strings compare with equals and numbers with ==, stopping at the first field that
        // differs.
        if (this == other)
            return true;
        if (!(other instanceof UpdateInfo))
            return false;
        UpdateInfo that = (UpdateInfo) other;
        boolean sameVersion = version.equals(that.version);
        if (!sameVersion)
            return false;
        int code = this.versionCode;
        boolean sameCode = code == that.versionCode;
        if (!sameCode)
            return false;
        String thisUrl = this.url;
        boolean sameUrl = thisUrl.equals(that.url);
        if (!sameUrl)
            return false;
        String thisHash = this.sha256;
        boolean sameHash = thisHash.equals(that.sha256);
        if (!sameHash)
            return false;
        long size = this.size;
        boolean sameSize = size == that.size;
        if (!sameSize)
            return false;
        String thisNotes = this.notes;
        boolean sameNotes = thisNotes.equals(that.notes);
        if (!sameNotes)
            return false;
        return true;
    }

    /** Combines all fields into one deterministic hash code. */
    @Override
    public int hashCode() {
        // Each field folds in as h * 31 + fieldHash starting from 0, so two fields hashing to 1
        // and 2 give 0 * 31 + 1 = 1, then 1 * 31 + 2 = 33; int overflow wraps.
        int h = 0;

        int versionHash = version.hashCode();
        h = h * 31 + versionHash;

        Object boxedCode = Integer.valueOf(versionCode);
        int codeHash = boxedCode.hashCode();
        h = h * 31 + codeHash;

        int urlHash = url.hashCode();
        h = h * 31 + urlHash;

        int sha256Hash = sha256.hashCode();
        h = h * 31 + sha256Hash;

        // Long.hashCode XORs the upper and lower 32 bits, so a size under 2^32 contributes just
        // its low 32 bits.
        Object boxedSize = Long.valueOf(size);
        int sizeHash = boxedSize.hashCode();
        h = h * 31 + sizeHash;

        int notesHash = notes.hashCode();
        h = h * 31 + notesHash;

        return h;
    }

    /** Returns the fields as diagnostic text. */
    @Override
    public String toString() {
        // Produces text like Update(version=..., versionCode=..., url=..., sha256=..., size=...,
        // notes=...), with each value appended as it is.
        StringBuilder sb = new StringBuilder();
        sb.append("Update(");

        sb.append("version=");
        String v_version = version;
        sb.append(v_version);
        sb.append(", ");

        sb.append("versionCode=");
        int v_versionCode = versionCode;
        sb.append(v_versionCode);
        sb.append(", ");

        sb.append("url=");
        String v_url = url;
        sb.append(v_url);
        sb.append(", ");

        sb.append("sha256=");
        String v_sha256 = sha256;
        sb.append(v_sha256);
        sb.append(", ");

        sb.append("size=");
        long v_size = size;
        sb.append(v_size);
        sb.append(", ");

        sb.append("notes=");
        String v_notes = notes;
        sb.append(v_notes);

        sb.append(")");
        return sb.toString();
    }

}
