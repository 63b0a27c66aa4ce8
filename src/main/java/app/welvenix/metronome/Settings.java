/*
 * Holds a settings snapshot that normalizes raw input: the tempo is clamped to the allowed range,
 * and an unknown meter or voice name falls back to a default.
 */
package app.welvenix.metronome;

final class Settings {
    static final int MIN_BPM = 20;
    static final int MAX_BPM = 300;
    static final int DEFAULT_BPM = 96;
    static final String[] METERS = {"1/4", "2/4", "3/4", "4/4", "5/4", "6/8"};
    static final String[] VOICES = {"wood", "electronic", "bell"};
    static final String[] VOICE_NAMES = {"木块", "电子", "铃音"};

    final int bpm;
    final String meter;
    final int beats;
    final int voice;
    final boolean accent;

    Settings(int bpm, String meter, String voice, boolean accent) {
        this.bpm = Math.max(MIN_BPM, Math.min(MAX_BPM, bpm));
        // An unknown meter falls back to index 3, "4/4".
        this.meter = METERS[indexOf(METERS, meter, 3)];
        // Beats per bar come from the meter's leading digit, so "6/8" gives 6; this relies on
        // every meter starting with a single digit.
        this.beats = this.meter.charAt(0) - '0';
        // An unknown voice name falls back to index 0, "wood".
        this.voice = indexOf(VOICES, voice, 0);
        this.accent = accent;
    }

    private static int indexOf(String[] values, String value, int fallback) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return fallback;
    }
}
