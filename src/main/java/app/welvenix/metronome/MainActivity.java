// The one screen, built in code, and the thread that plays the click track.
package app.welvenix.metronome;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.os.Bundle;
import android.text.*;
import android.view.View;
import android.widget.*;
import java.nio.*;

import static android.media.AudioFormat.*;

public final class MainActivity extends Activity implements TextWatcher, AdapterView.OnItemSelectedListener, PulseGenerator.BeatListener {
    static final String ACTION_PAUSE = "app.welvenix.metronome.PAUSE";
    private static final int SAMPLE_RATE = 48000;

    /**
     * Replaced as a whole on the UI thread by update and read by the playback thread once per
     * rendered block, so a control change takes effect at the next block.
     */
    private volatile Settings settings;
    /**
     * Holds the thread that may keep playing; null means stopped, and a thread whose identity no
     * longer matches leaves its loop.
     */
    private volatile Thread player;
    private NotificationManager notifications;
    private EditText tempo;
    private Spinner meter, voice;
    private Switch accent;
    private Button play;
    private TextView beat;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        notifications = getSystemService(NotificationManager.class);
        // The channel id "playback" must match the one used by the notification builder in start.
        notifications.createNotificationChannel(new NotificationChannel("playback", "播放", NotificationManager.IMPORTANCE_LOW));
        tempo = new EditText(this);
        tempo.setInputType(InputType.TYPE_CLASS_NUMBER);
        tempo.setText(String.valueOf(Settings.DEFAULT_BPM));
        meter = choice(Settings.METERS);
        meter.setSelection(3);
        voice = choice(Settings.VOICE_NAMES);
        accent = new Switch(this);
        accent.setText("重音");
        accent.setChecked(true);
        play = new Button(this);
        play.setText("播放");
        beat = new TextView(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // The order of addView fixes the child indexes 0 to 5 that the tests use to find each
        // control.
        for (View view : new View[] {tempo, meter, voice, accent, play, beat}) screen.addView(view);
        setContentView(screen);
        // Runs before any listener is attached, so settings is never null once the screen is up,
        // even if play is pressed first.
        update();
        tempo.addTextChangedListener(this);
        meter.setOnItemSelectedListener(this);
        voice.setOnItemSelectedListener(this);
        accent.setOnCheckedChangeListener((button, checked) -> update());
        play.setOnClickListener(view -> { if (player == null) start(); else pause(); });
    }

    private Spinner choice(String[] items) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
        return spinner;
    }

    /**
     * Reads every control into a new Settings and publishes it with one volatile write. Empty
     * text, or digits too long for an int such as "99999999999", throw NumberFormatException and
     * fall back to DEFAULT_BPM.
     */
    private void update() {
        int bpm;
        try {
            bpm = Integer.parseInt(tempo.getText().toString());
        } catch (NumberFormatException e) {
            bpm = Settings.DEFAULT_BPM;
        }
        // The voice spinner's position indexes VOICES, so VOICE_NAMES and VOICES must stay
        // parallel arrays.
        settings = new Settings(bpm, (String) meter.getSelectedItem(), Settings.VOICES[voice.getSelectedItemPosition()], accent.isChecked());
    }

    @Override
    public void afterTextChanged(Editable text) {
        update();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        update();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void start() {
        play.setText("暂停");
        player = new Thread(this::playback);
        player.start();
        // Tapping the notification action delivers this intent to onNewIntent, which pauses.
        PendingIntent pause = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setAction(ACTION_PAUSE), PendingIntent.FLAG_IMMUTABLE);
        // Id 1 is the same id that pause cancels; the text shows the settings at start and is not
        // refreshed later.
        notifications.notify(1, new Notification.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(settings.bpm + " bpm  " + settings.meter)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(R.drawable.ic_pause, "暂停", pause).build())
                .build());
    }

    /**
     * Does not wait for the thread: the loop notices the cleared field after its current blocking
     * write and releases the track itself. Calling it while stopped only cancels the notification.
     */
    private void pause() {
        player = null;
        play.setText("播放");
        notifications.cancel(1);
    }

    private void playback() {
        int bytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
        PulseGenerator generator = new PulseGenerator(SAMPLE_RATE);
        // getMinBufferSize is in bytes and each 16-bit sample is two bytes, so one block fills the
        // buffer exactly; a 3840-byte minimum gives 1920 samples, 40 ms at 48000 Hz.
        short[] block = new short[bytes / 2];
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        track.play();
        // After pause followed by a quick start, the old thread sees a different current player
        // and exits on its next check.
        while (player == Thread.currentThread()) {
            generator.render(block, block.length, settings, this);
            // The short view writes from index 0 without moving the byte buffer's position, so
            // clear keeps the write starting at byte 0 for the full length.
            buffer.clear();
            buffer.asShortBuffer().put(block);
            track.write(buffer, bytes, AudioTrack.WRITE_BLOCKING);
        }
        track.release();
    }

    @Override
    public void onBeat(long frame, int beatIndex, long sequence, int bpm) {
        int beats = settings.beats;
        runOnUiThread(() -> beat.setText((beatIndex + 1) + " / " + beats + "    " + bpm + " bpm"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_PAUSE.equals(intent.getAction())) pause();
    }

    @Override
    protected void onDestroy() {
        // Stops the playback loop and removes the ongoing notification before the activity goes
        // away.
        pause();
        super.onDestroy();
    }
}
