import javax.microedition.media.Manager;

/**
 * Sound effects as plain tones through MIDP's media API (there is no sound art): effect id n is a
 * short tone of its own pitch, repeated loops times. Nothing plays while the sound option is off.
 */
final class Sound implements Runnable {
    private static boolean enabled = true;
    private static volatile int playingId = -1;
    private static volatile int repeats;

    private final int id;

    private Sound(int id) {
        this.id = id;
    }

    /** Plays effect id on the one channel there is; loops 0 plays it once. */
    static void play(int channel, int id, int loops) {
        // Only one tone thread runs at a time, so a call made while one plays is dropped, not
        // queued.
        if (enabled && !Game.soundMuted && playingId == -1) {
            playingId = id;
            // Loops of 0 or below still play once.
            repeats = Math.max(1, loops);
            new Thread(new Sound(id)).start();
        }
    }

    static void playSfx(int id) {
        play(0, id, 1);
    }

    static boolean isPlaying() {
        return playingId != -1;
    }

    static void stopAll() {
        // The running thread sees 0 and stops after its current tone; playingId clears when that
        // thread ends.
        repeats = 0;
    }

    /** Sound may be held off for a while without changing the player's option. */
    static void setSoundEnabled(boolean on) {
        enabled = on;
    }

    public void run() {
        try {
            for (; repeats > 0; repeats--) {
                // Pitch runs 60 to 83, so ids 5 and 29 both play note 65; each tone lasts 120 ms
                // at volume 60.
                Manager.playTone(60 + id % 24, 120, 60);
            }
        } catch (Throwable noAudio) {
            // With no audio, the loop stops instead of the thread throwing.
            repeats = 0;
        }
        // This is cleared last, so play refuses new effects until this thread has finished.
        playingId = -1;
    }
}
