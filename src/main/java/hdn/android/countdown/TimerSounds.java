/*
 * Caches sounds loaded into one SoundPool under a key made of a Context and a resource id, then
 * plays, pauses and unloads them by that same pair. load must run before play, since play does
 * nothing for a pair that has no cached sound id. play records the returned stream id so that
 * pause reaches only the latest play of that sound. Keys compare contexts by identity, so loading
 * one resource through two different Context objects stores it twice.
 */
package hdn.android.countdown;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class TimerSounds {
    final HashMap<SoundKey, Integer> soundIds;
    // The stream of each sound's last play, which pause needs.
    final HashMap<SoundKey, Integer> streamIds = new HashMap<>();
    SoundPool soundPool;

    public TimerSounds() {
        soundIds = new HashMap<>();
        // At most four streams play at once, on the music stream; the last argument is the
        // sample-rate quality setting.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    }

    public void load(Context context, int resId) {
        SoundKey key = new SoundKey(context, resId);
        if (!soundIds.containsKey(key)) {
            // Priority 1 is passed with the resource; the id returned here is what play and unload
            // use later.
            int soundId = soundPool.load(context, resId, 1);
            soundIds.put(new SoundKey(context, resId), soundId);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        soundPool.release();
        super.finalize();
    }

    public void play(Context context, int sound, int loop, int volume) {
        Integer soundId = soundIds.get(new SoundKey(context, sound));
        if (soundId != null) {
            // Both channels get the same volume, priority is 1 and rate 1f is normal speed;
            // SoundPool reads loop 0 as play once and -1 as repeat forever.
            streamIds.put(new SoundKey(context, sound), soundPool.play(soundId, volume, volume, 1, loop, 1f));
        }
    }

    public void unload(Context context, int sound) {
        Integer soundId = soundIds.remove(new SoundKey(context, sound));
        if (soundId != null) {
            soundPool.unload(soundId);
        }
    }

    public void pause(Context context, int sound) {
        Integer streamId = streamIds.get(new SoundKey(context, sound));
        if (streamId != null) {
            soundPool.pause(streamId);
        }
    }

    class SoundKey {
        Context context;
        int resourceId;

        SoundKey(Context context, int resourceId) {
            this.context = context;
            this.resourceId = resourceId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SoundKey) {
                SoundKey key = ((SoundKey) o);
                return this.context == key.context && this.resourceId == key.resourceId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal keys share the same Context object and id, so they always get the same hash,
            // as equals requires.
            return context.hashCode() + resourceId;
        }
    }
}
