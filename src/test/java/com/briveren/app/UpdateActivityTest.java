/*
 * Runs the update screen after Host.start and checks the stable-channel flow end to end. It covers
 * fetching and verifying a signed manifest, refusing a payload edited after signing, and
 * downloading an archive whose signer does not match. Each test opens a fresh UpdateActivity with
 * the UpdateManager and MetricsQueue singletons cleared, presses buttons and waits on the
 * updater's checking and downloading flags. The updater's executor is shut down after every test.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;

import app.ui.MetricsQueue;
import app.ui.UpdateManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private UpdateActivity page;

    @Before public void open() throws Exception {
        Host.start();
        // Cleared so each test builds its own manager and queue instead of reusing ones from an
        // earlier test.
        UpdateManager.instance = null;
        MetricsQueue.instance = null;
        page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    @After public void close() {
        // shutdownNow interrupts any task still running so it cannot carry into the next test.
        page.updater.executor.shutdownNow();
    }

    private void check() throws InterruptedException {
        page.checkButton.performClick();
        // checking returns to false once the check has finished, with success or failure.
        Host.await(() -> !page.updater.checking);
    }

    @Test public void checksTheStableChannelAndVerifiesItsManifest() throws Exception {
        assertEquals("stable", page.updater.channel);
        check();
        // Offering 0.12.0 shows the version and size, then a bulleted note, with only download
        // offered.
        assertEquals("发现新版本 0.12.0，可查看说明后下载。", page.statusText.getText().toString());
        assertTrue(page.infoText.getText().toString().startsWith("0.12.0 · 0.1 MB\n• "));
        assertEquals(View.VISIBLE, page.downloadButton.getVisibility());
        assertEquals(View.GONE, page.installButton.getVisibility());
        // A positive highest_stable is stored once the channel's manifest is accepted.
        assertTrue(page.updater.prefs.getLong("highest_stable", 0) > 0);
    }

    @Test public void refusesAManifestWhoseSignatureDoesNotMatch() throws Exception {
        check();
        // The envelope kept after a successful check holds the payload in Base64; changing one
        // version string and re-encoding leaves the signature covering the old bytes.
        JSONObject envelope = new JSONObject(page.updater.prefs.getString("verified_envelope", ""));
        String payload = new String(Base64.getDecoder().decode(envelope.getString("payload")), StandardCharsets.UTF_8);
        envelope.put("payload", Base64.getEncoder().encodeToString(payload.replace("0.12.0", "0.12.1").getBytes(StandardCharsets.UTF_8)));
        // verifyManifest must throw rather than accept the edited payload.
        SecurityException refused = assertThrows(SecurityException.class, () -> page.updater.verifyManifest(envelope.toString(), "stable"));
        assertEquals("Metadata signature mismatch", refused.getMessage());
    }

    @Test public void downloadsTheFileInFullThenTheSignerCheckRefusesIt() throws Exception {
        check();
        // Robolectric cannot read signers out of an archive, so the package the stand-in's file
        // would be is declared: this app's name and the release's version, signed by one
        // certificate that is not the release key's.
        PackageInfo standIn = new PackageInfo();
        standIn.packageName = page.getPackageName();
        standIn.versionCode = page.updater.release.versionCode;
        standIn.versionName = page.updater.release.versionName;
        byte[] certificate = page.getAssets().open("updates/manifest-public.der").readAllBytes();
        standIn.signingInfo = new SigningInfo(2, Collections.singletonList(new Signature(certificate)), Collections.emptyList(), null);
        // Registered under partFile's path, where the download is written before it is checked.
        shadowOf(page.getPackageManager()).setPackageArchiveInfo(page.updater.partFile.getAbsolutePath(), standIn);
        page.downloadButton.performClick();
        // downloading is already true when the click returns, before the background work ends.
        assertTrue(page.updater.downloading);
        Host.await(() -> !page.updater.downloading);
        // Progress reaches 100, so the whole file arrived; the signer check then fails and deletes
        // both the part file and the ready file, so download is offered again.
        assertEquals(100, page.updater.progress);
        assertEquals("下载或校验未完成，请重新下载。", page.statusText.getText().toString());
        assertFalse(page.updater.readyFile.exists());
        assertFalse(page.updater.partFile.exists());
        assertEquals(View.VISIBLE, page.downloadButton.getVisibility());
        assertEquals(View.GONE, page.installButton.getVisibility());
    }
}
