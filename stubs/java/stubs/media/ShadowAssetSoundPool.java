/*
 * Stand-in for the device's audio: a Robolectric shadow of SoundPool. Robolectric does not shadow
 * SoundPool.load(AssetFileDescriptor, int), so this one reads the sound's bytes, registers them
 * under a key made of their MD5 ("asset-md5:<hex>") and reports the load complete on the main
 * looper, as a device does once a sound is decoded. Every sound played is recorded, by key and
 * volume, in PLAYED (the speaker). Registered in src/test/resources/robolectric.properties.
 */
package stubs.media;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {
    public static final List<String> PLAYED = new CopyOnWriteArrayList<>();

    private final Map<Integer, String> keys = new HashMap<>();

    public static String keyOf(byte[] sound) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sound);
        return "asset-md5:" + String.format("%032x", new BigInteger(1, md5));
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        final String key;
        try (InputStream in = afd.createInputStream()) {
            byte[] sound = new byte[(int) afd.getLength()];
            int read = 0;
            while (read < sound.length) {
                int n = in.read(sound, read, sound.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            key = keyOf(sound);
        } catch (IOException e) {
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int soundId = load(key, priority);
        keys.put(soundId, key);
        // Every load is reported as a success here, whatever the bytes hold, whereas a device's
        // SoundPool reports a failure status for data it cannot decode.
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(key, true));
        return soundId;
    }

    @Implementation
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
        PLAYED.add(keys.get(soundId) + "@" + left);
        return super._play(soundId, left, right, priority, loop, rate, playerIId);
    }
}
