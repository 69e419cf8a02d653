package app.data;

import app.ui.UpdateManifest;

/**
 * What a verified channel manifest yields: its sequence, stored as the channel's highest so an
 * older manifest is refused later, and its release, or null when the channel has none.
 */
public final class ManifestResult {
    public final int kind;
    public final long highestVersion;
    public final UpdateManifest manifest;

    public ManifestResult(int kind, long highestVersion, UpdateManifest manifest) {
        this.kind = kind;
        this.highestVersion = highestVersion;
        this.manifest = manifest;
    }
}
