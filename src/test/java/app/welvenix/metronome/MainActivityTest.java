/*
 * Runs the activity under Robolectric and checks playback through the PCM bytes the shadow
 * AudioTrack receives, collected in written. play presses the play button, waits until enough
 * bytes arrive, presses again, confirms writing stopped, then runs queued main-looper tasks so the
 * beat label posted by onBeat is applied, and decodes the first frames. The tests use this to
 * compare click peaks at beat offsets, read the beat label, fire the notification's pause action
 * and check resource ids.
 */
package app.welvenix.metronome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import java.io.ByteArrayOutputStream;
import java.nio.*;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private MainActivity activity;

    @Before
    public void launch() {
        // Registered before the activity is built; the listener runs on the playback thread, and
        // ByteArrayOutputStream's synchronized methods let the test thread read size safely.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T control(int index) {
        // Indexes follow the order in onCreate: 0 tempo, 1 meter, 2 voice, 3 accent, 4 play, 5
        // beat label.
        return (T) ((ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content).getChildAt(0)).getChildAt(index);
    }

    private String beat() {
        return this.<TextView>control(5).getText().toString();
    }

    private short[] play(int frames) throws Exception {
        written.reset();
        control(4).performClick();
        while (written.size() < frames * 2) Thread.sleep(1);
        control(4).performClick();
        assertStopped();
        // Runs the beat-label updates that onBeat posted with runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
        short[] samples = new short[frames];
        ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        return samples;
    }

    private void assertStopped() throws Exception {
        // Two sizes taken 50 ms apart must match, meaning no block was written in between.
        Thread.sleep(50);
        int size = written.size();
        Thread.sleep(50);
        assertEquals(size, written.size());
    }

    // At 96 bpm a beat is 30000 frames.
    private static int peak(short[] samples, int beat) {
        int peak = 0;
        // Scans only the first 3000 frames of each beat, where the click sounds.
        for (int i = beat * 30000; i < beat * 30000 + 3000; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }

    @Test
    public void playWritesClicksAndCountsBeatsUntilPause() throws Exception {
        assertTrue(peak(play(60000), 1) > 10000);
        // Counts beats started in all frames written: 61440 frames gives (61439 / 30000) + 1 = 3,
        // expected as "3 / 4".
        long beats = (written.size() / 2 - 1) / 30000 + 1;
        assertEquals((beats - 1) % 4 + 1 + " / 4    96 bpm", beat());
    }

    @Test
    public void tempoIsClampedAndEmptyGivesDefault() throws Exception {
        // Expects 400 to reach onBeat as 300 bpm; play(1) only needs the beat at frame 0 to update
        // the label.
        this.<TextView>control(0).setText("400");
        play(1);
        assertTrue(beat().endsWith(" 300 bpm"));
        this.<TextView>control(0).setText("");
        play(1);
        assertTrue(beat().endsWith(" 96 bpm"));
    }

    @Test
    public void accentLandsOnBeatOneOfTheMeterUnlessOff() throws Exception {
        // Equal peaks on beats 0 and 3 and a louder beat 0 than beat 1 mean this meter has three
        // beats per bar; 100000 frames covers beat 3's window starting at 90000.
        this.<Spinner>control(1).setSelection(2);
        short[] samples = play(100000);
        assertEquals(peak(samples, 0), peak(samples, 3));
        assertEquals(peak(samples, 1), peak(samples, 2));
        assertTrue(peak(samples, 0) > peak(samples, 1));
        // Turns the accent off, after which beats 0 and 1 must peak equally.
        control(3).performClick();
        samples = play(40000);
        assertEquals(peak(samples, 0), peak(samples, 1));
    }

    @Test
    public void bellSoundsOtherThanWood() throws Exception {
        short[] wood = play(3000);
        this.<Spinner>control(2).setSelection(2);
        assertFalse(Arrays.equals(wood, play(3000)));
    }

    @Test
    public void notificationPauseActionStopsPlayback() throws Exception {
        control(4).performClick();
        var manager = shadowOf(activity.getSystemService(NotificationManager.class));
        var notification = manager.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // Feeds the action's saved intent straight to onNewIntent, as a tap on the pause action
        // would.
        activity.onNewIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertStopped();
        assertTrue(manager.getAllNotifications().isEmpty());
    }

    @Test
    public void resourcesKeepTheIdsOfR() throws Exception {
        // Each field of R must resolve back to a resource named package:type/name.
        for (var type : R.class.getDeclaredClasses()) for (var id : type.getFields())
            assertEquals("app.welvenix.metronome:" + type.getSimpleName() + "/" + id.getName(), activity.getResources().getResourceName(id.getInt(null)));
        assertEquals(activity.getColor(R.color.paper), ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(R.string.app_name, activity.getApplicationInfo().labelRes);
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
    }
}
