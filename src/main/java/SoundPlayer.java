/*
 * Wraps the handset's AudioClip API to load and play numbered sound-effect and music clips.
 * loadClips fills a static clip table once, indexed by the ids declared at the top. Effect ids sit
 * below musicStartId and music ids at or above it. playClip and stopClip track the single clip
 * currently playing in shared static state. The volume methods adjust a per-category level from 0
 * to maxVolume and restart any playing music so the new level applies.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer {
    /**
     * Ids chain by one, so effects are 0 to 12, musicStartId is 13 and lastClipId is 14.
     */
    public static byte clipIdBase = 0, clipIdSecond = (byte) (clipIdBase + 1);
    public static byte clipIdThird = (byte) (clipIdSecond + 1), clipIdFourth = (byte) (clipIdThird + 1);
    public static byte clipIdFifth = (byte) (clipIdFourth + 1), clipIdSixth = (byte) (clipIdFifth + 1);
    public static byte clipIdSeventh = (byte) (clipIdSixth + 1), clipIdEighth = (byte) (clipIdSeventh + 1);
    public static byte clipIdNinth = (byte) (clipIdEighth + 1), clipIdTenth = (byte) (clipIdNinth + 1);
    public static byte clipIdEleventh = (byte) (clipIdTenth + 1), clipIdTwelfth = (byte) (clipIdEleventh + 1);
    public static byte clipIdThirteenth = (byte) (clipIdTwelfth + 1), musicStartId = (byte) (clipIdThirteenth + 1),
            lastClipId = (byte) (musicStartId + 1);

    private static AudioClip[] clips;
    public static int maxVolume;
    private static int musicVolume, sfxVolume;
    public static int currentClipId, currentVolume;
    public static boolean musicEnabled, sfxEnabled;

    private static String musicType;
    private static String sfxType;

    static {
        byte[] volumes = new byte[] {
            10, 10, 10, 10,
            1,  2,  1,  1,
            1,  1,  3,  3,
            0,  0,  0
        };
        clips = null;
        maxVolume = 5;
        musicVolume = 4;
        sfxVolume = 4;
        currentClipId = -1;
        currentVolume = -1;
        musicEnabled = true;
        sfxEnabled = true;
        musicType = "mid";
        sfxType = "mid";
    }

    /**
     * Maps a file extension to the format number passed to AudioClip; any other string gives -1.
     */
    private static int formatCode(String string) {
        final int maxidx = -1;
        final int mmf = 1;
        final int mp3 = 2;
        final int mid = 3;
        int formatCode = maxidx;

        if (string.equals("mmf")) {
            formatCode = mmf;
        } else if (string.equals("mp3")) {
            formatCode = mp3;
        } else if (string.equals("mid")) {
            formatCode = mid;
        }

        return formatCode;
    }

    /**
     * Runs only while clips is still null, so later calls do nothing; a slot whose clip fails to
     * load is left null.
     */
    public static void loadClips() {
        if (AudioClip.isSupported() && clips == null) {
            int idx;

            // Sized lastClipId + 1, which gives 15 slots, one per id.
            clips = new AudioClip[lastClipId + 1];
            for (idx = 0; idx < clips.length; idx++) {
                try {
                    if (idx < musicStartId) {
                        // MIDI sound effects only exist for the first 12 slots
                        if (sfxType == "mid" && idx >= 12) {
                            continue;
                        }
                        clips[idx] = new AudioClip(formatCode(sfxType), "/sound_fx_" + idx + "." + sfxType);
                    } else {
                        // Music file numbers restart at zero, so id 13 loads music_0 and id 14
                        // loads music_1.
                        clips[idx] = new AudioClip(formatCode(musicType), "/music_" + (idx - musicStartId) + "." + musicType);
                    }
                } catch (final Exception ex) {
                }
            }
        }
    }

    /**
     * A disabled category returns before stopClip, so the clip already playing keeps going.
     */
    public static void playClip(final int id, final int volume) {
        if (id >= musicStartId && !musicEnabled) {
            return;
        }

        if (id < musicStartId && !sfxEnabled) {
            return;
        }

        stopClip();
        try {
            // The first argument is the caller's value, with -1 replaced by 64; the second is the
            // level of the clip's category.
            clips[id].play((volume == -1) ? 64 : volume, (id < musicStartId) ? sfxVolume : musicVolume);
        } catch (final Exception ex) {
        }

        // These are recorded even when play threw, for example on a null slot.
        currentClipId = id;
        currentVolume = volume;
    }

    public static void stopClip() {
        if (currentClipId != -1) {
            try {
                clips[currentClipId].stop();
            } catch (final Exception ex) {
            }

            currentClipId = -1;
            // This resets to 0, not -1, so a restart after stopping passes 0 instead of the
            // default 64.
            currentVolume = 0;
        }
    }

    public static void increaseVolume(final boolean sfx, final int offset) {
        int sfxCurVolume;
        sfxCurVolume = sfx ? sfxVolume : musicVolume;
        // The offset is added only below the cap, then clamped: at 4 with offset 3 the sum is 7,
        // which is stored as 5.
        if (sfxCurVolume < maxVolume) {
            sfxCurVolume += offset;
        }
        sfxCurVolume = (sfxCurVolume > maxVolume) ? maxVolume : sfxCurVolume;
        if (sfx) {
            sfxVolume = sfxCurVolume;
        } else {
            musicVolume = sfxCurVolume;
        }
        if (currentClipId != -1) {
            final int id = currentClipId;
            // Saved before stopClip, which clears both fields; only music is restarted, and a
            // playing effect keeps its old level.
            final int volume = currentVolume;
            if (id >= musicStartId) {
                stopClip();
                playClip(id, volume);
            }
        }
    }

    public static void decreaseVolume(final boolean sfx, final int offset) {
        int sfxCurVolume;
        sfxCurVolume = sfx ? sfxVolume : musicVolume;
        if (sfxCurVolume > 0) {
            // Clamped at zero: at 1 with offset 3 the level is 0.
            sfxCurVolume -= offset;
        }
        sfxCurVolume = (sfxCurVolume < 0) ? 0 : sfxCurVolume;
        if (sfx) {
            sfxVolume = sfxCurVolume;
        } else {
            musicVolume = sfxCurVolume;
        }
        if (currentClipId != -1) {
            final int id = currentClipId;
            final int volume = currentVolume;
            if (id >= musicStartId) {
                stopClip();
                playClip(id, volume);
            }
        }
    }

    public static int getVolume(final boolean sfx) {
        return sfx ? sfxVolume : musicVolume;
    }

    /**
     * Stores the value without clamping and does not restart the playing clip.
     */
    public static void setVolume(final boolean sfx, final int newValue) {
        if (sfx) {
            sfxVolume = newValue;
        } else {
            musicVolume = newValue;
        }
    }
}
