package io.dratenor.scanner.eclipse.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * The version-gate document hosted at the root of the plugin's p2 site,
 * fetched over HTTP for every mode (BTP and DrateNor):
 * <pre>{ "latest": "1.2.0", "minRequired": "1.0.0", "updateSite": "https://..." }</pre>
 *
 * <p>An installed version below {@code minRequired} means a required update;
 * when {@code latest} is ahead of the installed version, scanning is blocked
 * until the plugin is updated. Parsing is string-field based — no JSON library
 * is used.
 */
public record VersionInfo(Version latest, Version minRequired, String updateSite) {

    /** Parses the version.json body; returns null when neither version can be read. */
    static VersionInfo parse(String json) {
        if (json == null) {
            return null;
        }
        Version latest = version(string(json, "latest"));
        Version min = version(string(json, "minRequired"));
        String site = string(json, "updateSite");
        // A document with just one of the two versions is accepted, and the missing one stays
        // null.
        if (latest == null && min == null) {
            return null;
        }
        return new VersionInfo(latest, min, site);
    }

    private static String string(String json, String key) {
        // Matches only quoted string values, takes the first occurrence and does not handle
        // escaped quotes; a numeric value is not seen.
        Matcher m = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Version version(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            Version v = Version.parseVersion(s.trim());
            // The qualifier is dropped to match installed(), so "1.2.0.beta" compares as 1.2.0.
            return new Version(v.getMajor(), v.getMinor(), v.getMicro());
        } catch (Exception e) {
            // An unparseable version counts as absent instead of failing the whole document.
            return null;
        }
    }
}
