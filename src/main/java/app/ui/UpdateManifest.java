/*
 * Parses a release manifest from JSON and keeps its fields only when every rule holds. An
 * out-of-range value, a download URL outside the allowed form or a bad note throws
 * SecurityException from the constructor, and a malformed URL throws URISyntaxException. A
 * constructed object therefore always holds checked values.
 */
package app.ui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManifest {
    public final String versionName;
    public final int versionCode;
    public final int minSdk;
    public final long bytes;
    public final String sha256;
    public final String downloadUrl;
    public final ArrayList<String> notes;

    public UpdateManifest(JSONObject root)
            throws URISyntaxException, JSONException {
        // The seven expected keys are passed to LingoHelpers.checkExactFields before any field is
        // read.
        LingoHelpers.checkExactFields(root, "version_name version_code min_sdk bytes sha256 url notes");
        versionName = root.getString("version_name");
        versionCode = LingoHelpers.getBoundedInt(root, "version_code");
        minSdk = LingoHelpers.getBoundedInt(root, "min_sdk");
        bytes = root.getLong("bytes");
        sha256 = root.getString("sha256");
        downloadUrl = root.getString("url");
        // Requires a version name of three dot-separated numbers of 1 to 4 digits, a min SDK of 26
        // to 100, a size from 100,000 bytes to 128 MiB (134,217,728), and a hash of exactly 64
        // lowercase hex digits.
        if (!versionName.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                || versionCode < 1 || minSdk < 26 || minSdk > 100
                || bytes < 100_000L || bytes > 128L * 1024L * 1024L
                || !sha256.matches("[a-f0-9]{64}")) {
            throw new SecurityException("Invalid release");
        }
        URI uri = new URI(downloadUrl);
        // Both allowed paths are built from versionName, so for 1.2.3 the file name must carry
        // 1.2.3, either at the root or under /preview/1.2.3/.
        String expectedRoot = "/BriveRen-" + versionName + ".apk";
        String expectedPath = "/preview/" + versionName + "/BriveRen-" + versionName + ".apk";
        // Accept the APK only over plain HTTPS from the release host and its known paths
        if (!"https".equals(uri.getScheme())
                || !"downloads.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || !(uri.getRawPath().equals(expectedRoot)
                    || uri.getRawPath().equals(expectedPath))) {
            throw new SecurityException("Untrusted download URL");
        }
        JSONArray encodedNotes = root.getJSONArray("notes");
        // Allows at most 8 notes, each 1 to 200 characters long and with no character that
        // ControlCharPredicate matches.
        if (encodedNotes.length() > 8) throw new SecurityException("Too many notes");
        notes = new ArrayList<>();
        for (int i = 0; i < encodedNotes.length(); i++) {
            String note = encodedNotes.getString(i);
            if (note.isEmpty() || note.length() > 200
                    || note.chars().anyMatch(new ControlCharPredicate())) {
                throw new SecurityException("Invalid note");
            }
            notes.add(note);
        }
    }
}
