/*
 * Shared helpers for the skin tests: copying the pom-built skin APKs from the test classpath into
 * app storage, computing the signer certificate's MD5 with the production ViewSkinUtil, reading
 * skin sounds from their sources, and waiting for asynchronous loads. Recorder is the SkinCallback
 * every test passes to initPlugin. Its await spins waitUntil, which idles the Robolectric main
 * looper so callbacks posted there are delivered.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.netease.ntunisdk.ngplugin.skin.SkinCallback;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Test data access and waiting for the loader's worker thread. */
public final class SkinTestSupport {
    private SkinTestSupport() {
    }

    /** The signed test skin (built by the pom from src/test/skin) copied to a file. */
    public static String skinFile(Context context) throws Exception {
        return skinFile(context, "skin.apk");
    }

    /** A skin built by the pom (skin.apk, or bare-skin.apk that declares no components) copied to a file. */
    public static String skinFile(Context context, String name) throws Exception {
        // Each call overwrites files/skins/<name>, so repeated tests always load a fresh copy.
        File out = new File(context.getFilesDir(), "skins/" + name);
        out.getParentFile().mkdirs();
        // getResourceAsStream returns null for a resource that is not on the classpath, and
        // transferTo then throws.
        try (InputStream in = SkinTestSupport.class.getResourceAsStream("/" + name);
             OutputStream os = new FileOutputStream(out)) {
            in.transferTo(os);
        }
        return out.getAbsolutePath();
    }

    /** MD5 of the test signer's certificate, as exported by keytool. */
    public static String signerMd5() throws Exception {
        try (InputStream in = SkinTestSupport.class.getResourceAsStream("/skin.cer")) {
            // Hashes the raw certificate bytes with the same md5 and bytesToHex the loader code
            // uses, so the value compares directly with what the loader computes.
            return ViewSkinUtil.bytesToHex(ViewSkinUtil.md5(in.readAllBytes()));
        }
    }

    /** A sound of the test skin, read from its sources (src/test/skin/assets/mpay_sounds). */
    public static byte[] skinSound(String name) throws Exception {
        // A relative path: the tests must run with the module directory as working directory.
        return Files.readAllBytes(Paths.get("src/test/skin/assets/mpay_sounds", name));
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 10000 ms deadline is checked before each idle, so a condition that never holds fails
        // with "timed out" instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs whatever the worker thread has posted to the main looper, including onFinish;
            // the sleep gives the worker thread time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records whether and on which looper a skin load finished. */
    public static class Recorder implements SkinCallback {
        /**
         * Volatile so that values written by onFinish on the main looper are seen by the polling
         * loop without locking.
         */
        public volatile int calls;
        public volatile boolean onMainThread;

        @Override
        public void onFinish() {
            // Compares loopers, not thread objects, to tell whether the callback ran on the main
            // thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            calls++;
        }

        public void await() throws Exception {
            waitUntil(() -> calls > 0);
        }
    }
}
