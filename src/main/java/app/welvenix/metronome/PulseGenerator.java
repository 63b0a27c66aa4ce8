/*
 * Produces a metronome click track as 16-bit samples, one block per call. The constructor
 * synthesizes every voice's normal and accented click once, up front. Each render call first
 * applies any tempo or meter change from a Settings snapshot. It then fills the block, starting a
 * click and notifying the listener each time the running frame counter reaches the next scheduled
 * beat. Frame count, beat schedule and the sounding click carry over between calls, so blocks must
 * be rendered in order to stay continuous.
 */
package app.welvenix.metronome;

import java.util.Arrays;

final class PulseGenerator {
    interface BeatListener {
        void onBeat(long frame, int beatIndex, long sequence, int bpm);
    }

    private final int sampleRate;
    // Per voice: [0] = normal click, [1] = accented click
    private final short[][][] clicks = new short[Settings.VOICES.length][2][];
    private long frame;
    /**
     * Beat time in fractional frames, rounded only when compared, so rounding error does not build
     * up from beat to beat.
     */
    private double nextBeat;
    private long sequence;
    private int index;
    private int beats;
    private int bpm;
    private double period;
    private short[] sounding;
    private int soundOffset;

    PulseGenerator(int sampleRate) {
        this.sampleRate = sampleRate;
        for (int voice = 0; voice < clicks.length; voice++) {
            clicks[voice][0] = synthesize(voice, false);
            clicks[voice][1] = synthesize(voice, true);
        }
    }

    void render(short[] out, int frames, Settings settings, BeatListener listener) {
        if (settings.bpm != bpm) {
            // Frames per beat; for example, 48000 Hz at 120 bpm gives 24000.
            double next = sampleRate * 60.0 / settings.bpm;
            // Rescale the remaining time to the next beat to the new tempo
            if (period > 0) nextBeat = frame + Math.max(0.0, nextBeat - frame) * next / period;
            period = next;
            bpm = settings.bpm;
        }
        if (settings.beats != beats) {
            beats = settings.beats;
            // Restart the bar so the accent lands on the first beat of the new meter.
            index = 0;
        }
        for (int written = 0; written < frames; ) {
            // On the first call frame and nextBeat are both 0, so a beat fires at once and
            // sounding is set before it is read below.
            if (frame >= Math.round(nextBeat)) {
                sounding = clicks[settings.voice][settings.accent && index == 0 ? 1 : 0];
                soundOffset = 0;
                listener.onBeat(frame, index, sequence++, bpm);
                index = (index + 1) % beats;
                nextBeat += period;
            }
            // Advance to the block end or the next beat, whichever comes first, so each pass
            // starts at most one click.
            int step = (int) Math.min(frames - written, Math.round(nextBeat) - frame);
            // Copy what is left of the click and fill the rest of the step with silence; once the
            // click has run out, play is 0 and the whole step is zeros.
            int play = Math.min(step, sounding.length - soundOffset);
            System.arraycopy(sounding, soundOffset, out, written, play);
            written += play;
            Arrays.fill(out, written, written + step - play, (short) 0);
            soundOffset += play;
            frame += step;
            written += step - play;
        }
    }

    private short[] synthesize(int voice, boolean accent) {
        // The bell voice rings longer than the other two.
        double length = voice == 2 ? .132 : .074;
        short[] data = new short[(int) Math.ceil(sampleRate * length)];
        double pitch = accent ? 1.27 : 1.0;
        int noise = 0x0D13;
        for (int i = 0; i < data.length; i++) {
            double t = i / (double) sampleRate;
            double s;
            if (voice == 0) {
                // Linear congruential generator for the noise burst
                noise = noise * 1_664_525 + 1_013_904_223;
                double body = Math.sin(2 * Math.PI * pitch * (790 * t + .46 * (1 - Math.exp(-300 * t)))) * .72 * Math.exp(-84 * t);
                double strike = Math.sin(2 * Math.PI * 1720 * pitch * t) * .22 * Math.exp(-140 * t);
                s = body + strike + noise / 2147483648.0 * .1 * Math.exp(-480 * t);
            } else if (voice == 1) {
                double a = 2 * Math.PI * 1050 * pitch * t;
                s = (Math.sin(a) * .86 + Math.sin(a * 3) * .14) * Math.exp(-65 * t);
            } else {
                double a = 2 * Math.PI * 1110 * pitch * t;
                s = Math.sin(a) * .58 * Math.exp(-39 * t) + Math.sin(a * 2.73) * .3 * Math.exp(-63 * t) + Math.sin(a * 4.11) * .12 * Math.exp(-90 * t);
            }
            // Short attack and release ramps to avoid clicks at the edges
            double fade = Math.min(1, t / .0008) * Math.min(1, (length - t) / .005);
            // Accented clicks use a larger gain than normal ones.
            data[i] = (short) Math.round(s * fade * (accent ? 27_500 : 20_700));
        }
        return data;
    }
}
