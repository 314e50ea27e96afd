package com.bribetra.iface;

/**
 * A version: of the SDK (with its name and revision) or of a template (major and minor only).
 */
public class Version {

    private final String name;
    private final int major;
    private final int minor;
    private final int revision;

    Version(String name, int major, int minor, int revision) {
        this.name = name;
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    Version(int major, int minor) {
        // Template versions have no name. Their revision of 0 is stored but left out of toString.
        this(null, major, minor, 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Version)) {
            return false;
        }
        Version that = (Version) obj;
        // Objects.equals treats two null names as equal, so template versions compare by major and
        // minor.
        return java.util.Objects.equals(that.name, name) && that.major == major && that.minor == minor
                && that.revision == revision;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, major, minor, revision);
    }

    @Override
    public String toString() {
        // Version("IFace", 1, 0, 0) gives "IFace 1.0.0", and a template version 2, 1 gives "2.1".
        String number = major + "." + minor + (name == null ? "" : "." + revision);
        return name == null ? number : name + " " + number;
    }
}
