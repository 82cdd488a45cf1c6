/*
 * Parses and compares major.minor.patch version strings and tracks the app version last recorded
 * in preferences. parseVersion turns a string such as "5.30.0-beta" into a Version and returns the
 * shared Version.ZERO on any mismatch. getCurrentVersion and isNewerThanCurrent see only ZERO
 * until loadVersionPreference has run, and that method reads the preference at most once per
 * process. isNewerBuild uses VERSION_COMPARATOR, which compares field by field.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.os.Build;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.common.base.Objects;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    /**
     * Immutable triple whose equality and hash use all three fields.
     */
    public static final class Version {
        public final int major;
        public final int minor;
        public final int patch;
        public static final Version ZERO = new Version(0, 0, 0);

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof Version) {
                final Version rhs = (Version) other;
                return major == rhs.major &&
                        minor == rhs.minor &&
                        patch == rhs.patch;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(major, minor, patch);
        }

        @Override
        public String toString() {
            return new StringBuilder().append(major).append('.').append(minor).append('.').append(patch).toString();
        }

        /**
         * Strictly newer, comparing major, then minor, then patch, so equal versions give false.
         * For 5.30.1 against 5.30.0, major and minor tie and patch 1 > 0, so the result is true.
         */
        boolean isNewerThan(Version other) {
            return  major > other.major ||
                    (major == other.major && minor > other.minor) ||
                    (major == other.major && minor == other.minor && patch > other.patch);
        }
    }

    /**
     * Stays ZERO until loadVersionPreference finds and parses a stored version.
     */
    private static Version currentVersion     = Version.ZERO;

    public static final Version MIN_VERSION     = new Version(5, 30, 0);

    /**
     * Set in the finally block, so an empty preference or a thrown parse error still marks loading
     * as done, and it is never retried.
     */
    private static boolean initialized;


    public static void loadVersionPreference() {
        if(initialized) {
            return;
        }

        try {
            final String versionInfo = QuickLaunchPreferenceHelper.getVersionHistories();
            if (TextUtils.isEmpty(versionInfo)) {
                return;
            }
            // Only the last ';'-separated entry is parsed. For "5.29.0;5.30.1" the last ';' is at
            // index 6, so the substring starts at 7 and reads "5.30.1". With no ';', the whole
            // string is used.
            int versionEndIndex = versionInfo.lastIndexOf(";");
            int versionStartIndex = 0 < versionEndIndex ? versionEndIndex + 1 : 0;
            final String versionString = versionInfo.substring(versionStartIndex, versionInfo.length());
            currentVersion = parseVersion(versionString);
        } finally {
            initialized = true;
        }
    }

    public static Version getCurrentVersion() {
        return currentVersion;
    }

    public static Version parseVersion(CharSequence versionString) {
        if (TextUtils.isEmpty(versionString)) {
            return Version.ZERO;
        }

        // Requires three dot-separated digit groups at the start, and whatever follows is allowed
        // and ignored. "5.30.0-beta" gives 5.30.0, "5.30" fails and gives ZERO, and digit groups
        // too large for an int make parseInt throw NumberFormatException.
        final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$");
        final Matcher m = versionPattern.matcher(versionString);
        if (m.matches()) {
            int major, minor, patch;

            // NOTE match the first part of pattern
            int groupIndex = 0;
            int[] version = new int[3];
            // groupIndex is pre-incremented, so groups 1, 2 and 3 fill major, minor and patch;
            // group 0 would be the whole match.
            for (int idx = 0; idx < version.length; ++idx) {
                version[idx] = Integer.parseInt(m.group(++groupIndex));
            }
            major   = version[0];
            minor   = version[1];
            patch   = version[2];

            return new Version(major, minor, patch);
        }

        return Version.ZERO;
    }

    /**
     * Check if latestVersion is newer than buildVersion
     * @param buildVersion build version
     * @param latestVersion latest version
     * @return true if latestVersion is newer than buildVersion, false otherwise or if either version is invalid
     */
    public static boolean isNewerBuild(CharSequence buildVersion, CharSequence latestVersion) {
        final Version bv = parseVersion(buildVersion);
        // This is a reference check, which works because every parse failure returns the shared
        // ZERO instance. A string that parses to "0.0.0" builds a new Version, so it is not
        // rejected here.
        if (Version.ZERO == bv) {
            Log.e("VersionUtils", "Build version \"" + buildVersion + "\" is a invalid version.");
            return false;
        }
        final Version lv = parseVersion(latestVersion);
        if (Version.ZERO == lv) {
            Log.e("VersionUtils", "Latest version \"" + latestVersion + "\" is a invalid version.");
            return false;
        }

        // The result is true only when the latest version sorts strictly after the build. For
        // build 5.29.9 against latest 5.30.0, the minors give 29 - 30 = -1, so the result is true.
        if(VERSION_COMPARATOR.compare(bv, lv) >= 0) {
            Log.info("VersionUtils", "Newest build!!");
            return false;
        }
        return true;
    }

    /**
     * Returns the difference of the first differing field, so only the sign matters: 5.30.0
     * against 5.28.7 gives 30 - 28 = 2.
     */
    public static final Comparator<Version> VERSION_COMPARATOR = new Comparator<Version>() {
        @Override
        public int compare(Version lhs, Version rhs) {
            if (Objects.equal(lhs, rhs)) {
                return 0;
            }
            if(lhs.major != rhs.major) {
                return lhs.major - rhs.major;
            }
            if(lhs.minor != rhs.minor) {
                return lhs.minor - rhs.minor;
            }
            return lhs.patch - rhs.patch;
        }
    };



    /**
     * Always false while the current version is the ZERO instance, that is, before
     * loadVersionPreference has parsed a stored version or after that parse failed.
     */
    public static boolean isNewerThanCurrent(Version version) {
        return Version.ZERO != getCurrentVersion() && version.isNewerThan(getCurrentVersion());
    }

    /**
     * Lollipop is API level 21.
     */
    public static boolean isAtLeastLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
