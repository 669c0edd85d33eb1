/*
 * Listens to the microphone in a loop and broadcasts a panic signal when the strongest frequency
 * in a short audio block lies above 500 Hz. onCreate starts a worker thread that keeps calling
 * registerAudioPanicHandler while the volatile started flag is set. onDestroy clears the flag, and
 * the loop then ends after the current block. Each call opens a fresh AudioRecord, reads one
 * block, runs an FFT on it, finds the peak bin and releases the recorder. A detection sends an
 * analytics event and a broadcast whose scream_panic and panic extras are true.
 */
package com.dralator.fikrfree.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.audio.ComplexDoubleFFT;

public class ScreamPanicService extends Service {

    /**
     * This action string is what receivers must register for to hear detections.
     */
    public static final String BROADCAST_PANIC_ACTION = "com.dralator.fikrfree.screamPanicSignal";

    boolean isRecording = false;
    boolean isPlaying = false;

    /**
     * Capture rate in Hz. The same value converts an FFT bin index into a frequency.
     */
    int sample = 11025;
    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Samples per analysis block and also the FFT size. At 11025 Hz one block lasts about 93 ms,
     * and each bin is about 10.77 Hz wide.
     */
    int blockSize = 1024;
    /**
     * The worker thread reads this flag while the service callbacks write it, which is why it is
     * volatile.
     */
    volatile boolean started = false;
    int sampleRate = 44100;
    public double frequency = 0.0;

    private Intent activityIntent = null;
    /**
     * Counts calls since the last periodic log line and resets to 0 once it exceeds 50.
     */
    public int sampling;

    @Override
    public void onCreate() {
        started = true;

        activityIntent = new Intent(BROADCAST_PANIC_ACTION);

        new Thread() {
            @Override
            public void run() {
                // The loop checks started only between blocks, so one block can still be captured
                // after onDestroy.
                while (started)
                    registerAudioPanicHandler();
            }
        }.start();
        Log.i("AUdio", "Audio Panic Service Started");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        started = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void registerAudioPanicHandler() {
        // The recorder's internal buffer uses the platform minimum size, while each read still
        // asks for blockSize samples.
        int bufferSize = AudioRecord.getMinBufferSize(sample, channelConfiguration, audioEncoding);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sample, channelConfiguration, audioEncoding, bufferSize);
        short[] buffer = new short[blockSize];
        double[] audioDataDoubles = new double[(blockSize * 2)];
        double[] re = new double[blockSize];
        double[] im = new double[blockSize];
        double[] magnitude = new double[blockSize];
        double max = 0.0;
        double maxFreq = 0.0;

        // A failed start is only logged; the state checks below then decide whether any reading
        // happens.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e("Recording failed", e.toString());
        }

        // detecting frequency and magnitude

        ComplexDoubleFFT fft = new ComplexDoubleFFT(blockSize);
        sampling = sampling + 1;

        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            // If recording is not running, this branch only tries to start it and skips analysis,
            // and the next iteration builds a new recorder anyway.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {

                // read current audio data into the array
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);

                // interleave samples as real parts with zero imaginary parts
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {

                    // Scales 16-bit PCM into [-1, 1), so 16384 becomes 0.5. When the read returns
                    // fewer samples or an error code, the remaining entries keep their zero
                    // initial values.
                    audioDataDoubles[2 * i] = buffer[i] / 32768.0;
                    audioDataDoubles[2 * i + 1] = 0.0;
                }
                // The array is then read back as interleaved real and imaginary parts for each
                // bin.
                fft.bt(audioDataDoubles);

                for (int i = 0; i < blockSize; i++) {
                    re[i] = audioDataDoubles[2 * i];
                    im[i] = audioDataDoubles[2 * i + 1];
                    magnitude[i] = Math.sqrt((re[i] * re[i]) + (im[i] * im[i]));

                }

                double peakMagnitude = -1; // Initialize largest value found
                int peak = 0; // and its bin; the upper half mirrors the lower for real samples

                for (int i = 0; i < blockSize / 2; i++) {
                    if (peakMagnitude < magnitude[i]) {
                        peakMagnitude = magnitude[i];
                        peak = i;
                    }
                }

                // Converts the bin index to Hz. Bin 46 gives 11025*46/1024 ≈ 495 Hz, and bin 47
                // gives ≈ 506 Hz, the first bin above the threshold.
                frequency = ((double) sample * peak) / blockSize;

                // The test uses only the dominant pitch and not its magnitude. Each qualifying
                // block sends another broadcast.
                if (frequency > 500) {
                    Log.i("FREQUENCY : ", " " + frequency);
                    setScreamPanicMode(true);
                }

                // Repeats the peak search to feed the periodic log. max starts at 0.0, so a silent
                // block leaves maxFreq at 0.
                for (int i = 0; i < magnitude.length / 2; i++) {
                    if (magnitude[i] > max) {
                        max = magnitude[i];
                        maxFreq = i;
                    }
                }

                // sampling rises once per call, so this log line appears once every 51 blocks.
                if (sampling > 50) {
                    Log.i("pitch and magnitude", max + "   " + maxFreq * sample / blockSize);
                    sampling = 0;
                }
            } else {
                audioRecord.startRecording();
            }
        }


        // stopping system

        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        // release runs in every case, so each iteration frees its recorder before the next
        // iteration creates another one.
        audioRecord.release();
    }

    /**
     * ON is copied into both extras. The analytics event reports "on" whatever ON is.
     */
    private void setScreamPanicMode(boolean ON) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("panic_action",         // Event category (required)
                "on",                        // Event action (required)
                "power",                                // Event label
                null).build());

        activityIntent.putExtra("scream_panic", ON);
        activityIntent.putExtra("panic", ON);
        sendBroadcast(activityIntent);
    }

}
