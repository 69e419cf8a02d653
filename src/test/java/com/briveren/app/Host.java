package com.briveren.app;

import app.ui.net.Endpoints;

import com.briveren.stubs.AndroidKeyStoreProvider;
import com.briveren.stubs.StandInServer;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's side for tests: installs the AndroidKeyStore stand-in and starts the stand-in server
 * once per Robolectric sandbox, with briveren.endpoints pointing at it.
 */
final class Host {
    private static MockWebServer server;

    static synchronized MockWebServer start() throws IOException {
        AndroidKeyStoreProvider.install();
        if (server == null) server = StandInServer.start(0);
        System.setProperty(Endpoints.PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs the main looper while background threads work, until done holds; fails after 60 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** 16 kHz mono 16-bit little-endian PCM of text spoken by espeak-ng, resampled by sox. */
    static byte[] speech(String text) throws Exception {
        File wav = File.createTempFile("spoken", ".wav"), raw = File.createTempFile("spoken", ".raw");
        try {
            run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), text);
            run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", raw.getPath());
            return Files.readAllBytes(raw.toPath());
        } finally {
            wav.delete();
            raw.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw new IOException(command[0] + " failed");
    }

    /** Bytes of the last feed that the microphone has handed out. */
    static volatile int fed;

    /** Makes the microphone (Robolectric's AudioRecord) deliver pcm, then empty reads. */
    static void feed(byte[] pcm) {
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, pcm.length - fed);
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(pcm, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
    }

    /** root and every view below it, in tree order. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private Host() {}
}
