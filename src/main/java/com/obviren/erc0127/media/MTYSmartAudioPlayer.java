/*
 * Decodes the audio track of a file with MediaExtractor and MediaCodec on a background thread and
 * writes the raw samples to a streaming AudioTrack. loadAudio(FileInputStream) must come first: it
 * configures the decoder and the track, then starts the thread, which sleeps on the thread's
 * monitor while isPaused is set. play() and stop() change the flags shared with that thread and
 * call notifyAll to wake it. An AudioTrack notification marker, derived from the requested
 * duration, calls onMarkerReached, which pauses by default and runs the caller's endBlock. After
 * stop(), the thread releases the codec, the track and the extractor and closes the stream.
 */
package com.obviren.erc0127.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MTYSmartAudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * Period in frames handed to setPositionNotificationPeriod; onPeriodicNotification does
     * nothing with the callbacks.
     */
    public static final int NOTIFICATION_PERIOD = 1000;
    /**
     * Labels are index-aligned with INTERVALS, and getIntervalString picks one through
     * getIntervalIdx.
     */
    public static final String[] INTERVALS_STRING = new String[]{"안함", "약간빠름", "보통속도", "약간느림"};
    public static final float[] INTERVALS = new float[]{0.1f, 0.8f, 1.05f, 1.2f};
    /**
     * Equal to INTERVALS[2].
     */
    public static final float DEFAULT_INTERVAL = 1.05f;
    /**
     * Each label pairs with the LOOPS entry at the same index; count 1 pairs with the same text
     * that getLoopString uses for counts of 1 or less.
     */
    public static final String[] LOOPS_STRING = new String[]{"안함", "2회", "3회", "4회", "5회"};
    public static final int[] LOOPS = new int[]{1, 2, 3, 4, 5};
    /**
     * Index-aligned with REPEATS, as LOOPS_STRING is with LOOPS.
     */
    public static final String[] REPEATS_STRING = new String[]{"안함", "2회", "3회", "4회", "5회"};
    public static final int[] REPEATS = new int[]{1, 2, 3, 4, 5};
    /**
     * Starts true, so the thread that loadAudio starts waits until the first play().
     */
    private boolean isPaused = true;
    private boolean isStopped = false;
    private float speed = 1f;
    private long currentPos;
    /**
     * Start position in microseconds; setNotificationMarkMillis measures its marker from here.
     */
    private long seekTo = 0;
    /**
     * Length to play in microseconds; 0 leaves no marker, so playback runs to end of stream.
     */
    private long _duration = 0;
    private boolean pauseOnNotification = true;
    private Thread thread;
    private MediaExtractor extractor;
    /**
     * Filled from the decoder in loadAudio; dequeAndPlay replaces the output array when the codec
     * reports new output buffers.
     */
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private AudioTrack audioTrack;
    private MediaCodec audioDecoder;
    private int audioSampleRate;
    private int mime;
    private boolean isMediaLoaded;
    private FileInputStream fis;
    private Runnable endBlock;

    private static int MIME_VIDEO = 2;
    private static int MIME_AUDIO = 1;

    /**
     * Decode loop that runs on the thread started by loadAudio, and is the only place the codec
     * and track are released.
     */
    Runnable audioRunnable = new Runnable() {

        @Override
        public void run() {
            // Reused on every pass; its flags carry the decoder's end-of-stream mark into the
            // branch below.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean isEOS = false;
            while (!isStopped) {
                if (isPaused) {
                    try {
                        // wait() needs the monitor of the same object that play() and stop() call
                        // notifyAll on; the flag is read again under it, so a wake-up that comes
                        // between the check above and the wait is not lost.
                        synchronized (thread) {
                            while (isPaused) {
                                thread.wait();
                            }
                        }
                    } catch (final InterruptedException e) {
                    }
                    // After a resume, drops queued input and decoded output, so playback restarts
                    // from where the extractor now stands, e.g. after a seek.
                    try {
                        audioDecoder.flush();
                        audioTrack.flush();
                    } catch (Exception e) {
                    }
                    // the flush dropped the end of stream too
                    isEOS = false;
                }

                // Each pass queues at most one sample and drains at most one output buffer, both
                // with a zero timeout, so the loop polls rather than blocks on the codec.
                if (!isEOS) {
                    try {
                        if(!isStopped)isEOS = readAndQueue(extractor, audioDecoder, audioInputBuffers);
                        if(!isStopped)dequeAndPlay(audioDecoder, audioOutputBuffers, mime, info);
                    } catch (IllegalStateException e) {
                        continue;
                    }
                } else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    // The decoder's output up to its end-of-stream buffer is played first.
                    try {
                        if(!isStopped)dequeAndPlay(audioDecoder, audioOutputBuffers, mime, info);
                    } catch (IllegalStateException e) {
                    }
                } else {
                    // Resetting isEOS after pausing lets the next play() decode again, for example
                    // after a seek. The track is stopped, not paused and flushed, so it plays out
                    // what it holds.
                    isPaused = true;
                    audioTrack.stop();
                    info.flags = 0;
                    // allow decoding to start again once playback resumes
                    isEOS = false;
                }
            }
            // Reached only after stop(); the stream is closed here, so the player must be loaded
            // again to play once more.
            try {
                audioDecoder.stop();
                audioDecoder.flush();
            } catch (Exception e) {
            }

            audioDecoder.release();
            audioTrack.stop();
            audioTrack.release();
            extractor.release();
            // isPlaying reports false from here on.
            isMediaLoaded = false;
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }

        }
    };

    /**
     * Returns true only when the extractor has no sample left and an end-of-stream buffer was
     * queued; a busy codec (negative index) or a queued sample both give false.
     */
    private boolean readAndQueue(MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] inputBuffers) {
        if (decoder == null) {
            return false;
        }
        int index = decoder.dequeueInputBuffer(0);
        if (index >= 0) {
            // A negative size means the extractor is past its last sample.
            int size = extractor.readSampleData(inputBuffers[index], 0);
            if (size < 0) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            } else {
                long presentationTimeUs = extractor.getSampleTime();
                decoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
                extractor.advance();
            }
        }
        return false;
    }


    /**
     * Moves one decoded buffer, if one is ready, into the AudioTrack and records its presentation
     * time.
     */
    private void dequeAndPlay(MediaCodec decoder, ByteBuffer[] outBuffers, int mime, MediaCodec.BufferInfo info) {
        if (decoder == null) {
            return;
        }
        int audioOutIndex = decoder.dequeueOutputBuffer(info, 0);
        switch (audioOutIndex) {
            case MediaCodec.INFO_TRY_AGAIN_LATER: {

            }
            break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {

            }
            break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                // This call still holds the old array in outBuffers; run passes the field, so the
                // next call gets the new one.
                audioOutputBuffers = decoder.getOutputBuffers();
            }
            break;
            default: {
                // Timestamp in microseconds of the latest buffer handed to the track, not of the
                // sound being heard.
                currentPos = info.presentationTimeUs;
                ByteBuffer buf = outBuffers[audioOutIndex];
                // Copies no more than the codec reported as valid, nor more than the buffer still
                // holds.
                int sizeToRead = Math.min(buf.remaining(), info.size);
                byte[] chunk = new byte[sizeToRead];
                buf.get(chunk, 0, sizeToRead);
                // In MODE_STREAM this write waits for room in the track, which paces the decode
                // loop to the playback rate.
                audioTrack.write(chunk, 0, chunk.length);

                // The buffer goes back to the codec only after its bytes have been copied out.
                decoder.releaseOutputBuffer(audioOutIndex, false);
                if (outBuffers != null && outBuffers[audioOutIndex] != null) {
                    outBuffers[audioOutIndex].clear();
                }
            }
        }
    }

    public void reset(){

    }


    /**
     * The stream is kept so the decode thread can close it on exit; setDataSource can throw
     * IOException before anything else is built.
     */
    public void loadAudio(final FileInputStream fis) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(fis.getFD());
        this.fis = fis;

        loadAudio();
    }
    /**
     * Configures a decoder and an AudioTrack for each track whose MIME type starts with "audio/",
     * then starts the decode thread if that succeeded.
     */
    private void loadAudio() {
        mime = MIME_AUDIO;
        MediaFormat format = null;
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            format = extractor.getTrackFormat(t);
            String calcMime = format.getString(MediaFormat.KEY_MIME);
            if (calcMime.startsWith("audio/")) {
                extractor.selectTrack(t);
                try {
                    audioDecoder = MediaCodec.createDecoderByType(calcMime);
                } catch (IOException e) {
                    extractor.release();
                    return;
                }
                if (audioDecoder == null) {
                    isMediaLoaded = false;
                    return;
                }
                audioDecoder.configure(format, null, null, 0);
                audioDecoder.start();
                audioInputBuffers = audioDecoder.getInputBuffers();
                audioOutputBuffers = audioDecoder.getOutputBuffers();
                // The capacity of the first decoder output buffer sets the AudioTrack's buffer
                // size.
                int bufferSize = audioOutputBuffers[0].capacity();
                audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // A channel count of 1 gives mono output; any other count gives stereo.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioSampleRate, channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_DEFAULT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
                audioTrack.setPlaybackPositionUpdateListener(this);
                // A track that failed to initialize frees the codec, the track and the extractor,
                // and isMediaLoaded stays false.
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    isMediaLoaded = true;
                } else {
                    audioDecoder.release();
                    audioTrack.release();
                    extractor.release();
                    return;
                }
            }
        }
        // Reached only if no early return happened, so a failed codec or track never starts the
        // decode thread; neither does a file without an audio track.
        if (!isMediaLoaded) {
            extractor.release();
            return;
        }
        // The Thread object also serves as the monitor that play(), stop() and the loop
        // synchronize on.
        thread = new Thread(audioRunnable);
        thread.start();
    }

    public boolean isMediaLoaded() {
        return isMediaLoaded;
    }

    /**
     * Sets the flag that parks the loop on its next pass and stops and flushes the track and
     * decoder; exceptions are swallowed, so a call before loading has no effect beyond the flag.
     */
    public void pause() {
        isPaused = true;
        try {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
            audioDecoder.flush();
        } catch (Exception e) {

        }
    }

    /**
     * Follows the AudioTrack's play state, so it turns false once a marker-driven pause or an end
     * of stream stops the track.
     */
    public boolean isPlaying() {
        return isMediaLoaded && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Converts milliseconds to microseconds and moves the extractor to the sync sample at or
     * before that time; playback does not resume until play().
     */
    public void seekToInMilliSeconds(long pos) {
        seekTo = 1000 * pos;
        extractor.seekTo(seekTo, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        try {
            audioDecoder.flush();
        } catch (Exception e) {

        }
    }

    /**
     * A negative start or duration keeps the earlier value. Example: play(5000, 3000, r) seeks to
     * 5,000,000 µs and sets a 3,000,000 µs duration, which play() turns into a marker.
     */
    public void play(long startPos, long durationInMilliSeconds, Runnable endBlock) {
        this.endBlock = endBlock;
        if (startPos >= 0) {
            seekTo = startPos * 1000;
        }
        if (durationInMilliSeconds >= 0) {
            _duration = durationInMilliSeconds * 1000;
        }
        try {
            extractor.seekTo(seekTo, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } catch (Exception e) {

        }

        play();
    }


    /**
     * Clearing isPaused lets a waiting thread leave its inner wait loop, and isStopped then ends
     * the outer loop, which leads to the release steps.
     */
    public void stop() {
        isPaused = false;
        isStopped = true;
        if(thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Takes effect at the next play(), which derives the track's playback rate from it.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Microseconds, taken from the most recent decoded buffer.
     */
    public long getCurrentPositionInMicroSeconds() {
        return currentPos;
    }

    /**
     * An interval not in INTERVALS shows the label at index 1, the default of getIntervalIdx.
     */
    public static String getIntervalString(float interval) {
        return String.format("따라하기 : %s", INTERVALS_STRING[getIntervalIdx(interval)]);
    }

    /**
     * Counts of 1 or less, including 0 and negatives, give the fixed text; 3 gives the formatted
     * text with 3.
     */
    public static String getRepeatString(int count) {
        String ret = "";
        if (count > 1) {
            ret = String.format("문장반복 : %d 회", count);
        } else {
            ret = "문장반복 : 안함";
        }
        return ret;
    }

    public static String getLoopString(int count) {
        String ret = "";
        if (count > 1) {
            ret = String.format("전체반복 : %d 회", count);
        } else {
            ret = "전체반복 : 안함";
        }
        return ret;
    }
    /**
     * Matches by exact float equality: 1.05f gives 2, while 1.0f matches nothing and gives 1.
     */
    public static int getIntervalIdx(float interval) {
        int ret = 1;
        for (int i = 0; i < INTERVALS.length; i++) {
            if (INTERVALS[i] == interval) {
                ret = i;
                break;
            }
        }
        return ret;
    }
    /**
     * Applies one gain to both channels; before loading there is no track and the call does
     * nothing.
     */
    public void setVolume(float volume) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /**
     * The marker is in frames: at 44,100 Hz, a 3,000,000 µs duration gives 44100 × 3 = 132,300
     * frames. The playback rate scales the sample rate by speed, e.g. 44100 × 1.5 = 66,150 Hz; the
     * marker still counts content frames, not wall time.
     */
    public void play() {
        if (audioTrack != null) {
            if (_duration > 0) {
                audioTrack.setNotificationMarkerPosition((int) (audioTrack.getSampleRate() * ((_duration) / 1000000f)));
            } else {
                audioTrack.setNotificationMarkerPosition(0);
            }
            audioTrack.setPlaybackRate((int)(audioSampleRate * speed));
            audioTrack.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
            try {
                // Resets the head so the marker counts from this play(); the call fails while the
                // track is playing, and that failure is swallowed.
                audioTrack.setPlaybackHeadPosition(0);
                audioTrack.play();
            } catch (Exception e) {
            }
        }
        // Wakes the decode loop after the track has been started.
        isPaused = false;
        if(thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        if(pauseOnNotification) {
            pause();
            audioTrack.setNotificationMarkerPosition(0);
        }
        if(endBlock != null){
            endBlock.run();
        }
    }

    public void setPauseOnNotification(final boolean pause) {
        pauseOnNotification = pause;
    }

    /**
     * Turns an absolute time in milliseconds into frames after seekTo. Example: time 8000 and
     * seekTo 5,000,000 µs give 3,000,000 µs, which is 132,300 frames at 44,100 Hz.
     */
    public void setNotificationMarkMillis(long time) {
        audioTrack.setNotificationMarkerPosition((int)((((time * 1000) - seekTo)  / 1000000f) * audioTrack.getSampleRate()));
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {

    }
}
