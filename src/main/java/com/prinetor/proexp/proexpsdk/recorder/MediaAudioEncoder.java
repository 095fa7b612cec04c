/*
 * Records the microphone and feeds it to the codec for the muxer's audio track. start() runs two
 * threads: a capture thread here, which reads 1024-sample chunks of 16-bit PCM and queues them
 * into mCodec, and the base class's output thread, which drains mCodec into the muxer. Capture
 * goes on until endOfInput() sets mEndOfInput, then queues an empty end-of-stream buffer.
 * release() sets mStopCapture so that a capture thread waiting for input buffers gives up.
 */
package com.prinetor.proexp.proexpsdk.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Process;

import com.prinetor.proexp.proexpsdk.ProExpApp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * AAC-LC, 44.1 kHz mono at 64 kbps, from the microphone. A thread of its own reads the
 * AudioRecord and queues the PCM into the codec, stamped with System.nanoTime like the video
 * frames.
 */
public class MediaAudioEncoder extends MediaMuxerWrapper.Encoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024; // one AAC frame
    private static final int FRAMES_PER_BUFFER = 25;
    private static final long TIMEOUT_US = 10000;

    private Thread mCapture;
    private volatile boolean mStopCapture;

    public MediaAudioEncoder(MediaMuxerWrapper muxer) {
        super(muxer);
    }

    @Override
    MediaFormat createFormat() {
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        return format;
    }

    @Override
    void start() {
        mCapture = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "MediaAudioCapture");
        mCapture.start();
        // Both threads use the codec opened by prepare(), so prepare() must succeed first.
        super.start();
    }

    @Override
    void release() {
        // The capture thread ends by itself after the end of the stream; this is for the
        // encoder thread giving up, or a failed prepare.
        mStopCapture = true;
        // The wait is skipped when release() runs on the capture thread itself, since a thread
        // cannot join itself; otherwise it waits at most one second.
        if (mCapture != null && mCapture != Thread.currentThread()) {
            try {
                mCapture.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.release();
    }

    private void capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
        // Rounds the smallest buffer size up to whole 1024-sample frames and doubles it; for a
        // minSize of 30000 bytes: (29 + 1) * 1024 * 2 = 61440.
        if (size < minSize) size = ((minSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            long nextPts = 0;
            while (!mEndOfInput) {
                ((Buffer) buffer).clear();
                final int read = record.read(buffer, buffer.capacity());
                if (read < 0) {
                    ProExpApp.error("AudioRecord read error %d", read);
                    break;
                }
                if (read > 0) {
                    final long duration = durationUs(read);
                    // The read data ended about now, so its first sample is stamped one chunk
                    // earlier; nextPts keeps each chunk from starting before the previous one
                    // ends.
                    final long pts = Math.max(System.nanoTime() / 1000 - duration, nextPts);
                    nextPts = pts + duration;
                    queue(buffer, read, pts, false);
                }
            }
            // After the loop, an empty buffer at nextPts carries the end-of-stream flag.
            queue(buffer, 0, nextPts, true);
        } catch (RuntimeException e) {
            ProExpApp.error(e);
        } finally {
            if (record != null) {
                // stop() only while recording, as startRecording() may have failed.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                record.release();
            }
        }
    }

    private static long durationUs(int bytes) {
        // Mono 16-bit, so 2 bytes per sample; a full 2048-byte chunk is 1024 * 1000000 / 44100 =
        // 23219 µs.
        return bytes / 2 * 1000000L / SAMPLE_RATE;
    }

    /**
     * Queues size bytes of data, over several input buffers if they are smaller.
     */
    private void queue(ByteBuffer data, int size, long pts, boolean end) {
        ((Buffer) data).position(0);
        ((Buffer) data).limit(size);
        do {
            final int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // With no free input buffer within 10 ms this retries, until release() sets
                // mStopCapture.
                if (mStopCapture) return;
                continue;
            }
            final ByteBuffer input = mCodec.getInputBuffer(index);
            ((Buffer) input).clear();
            final int offset = data.position();
            // A chunk larger than an input buffer is split; 2048 bytes into 1500-byte buffers go
            // as 1500 at pts, then 548 at pts + 17006 µs.
            final int count = Math.min(data.remaining(), input.remaining());
            ((Buffer) data).limit(offset + count);
            input.put(data);
            ((Buffer) data).limit(size);
            // Only the last part gets the end flag; an end call with size 0 still queues one empty
            // buffer with it.
            final int flags = end && !data.hasRemaining() ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            mCodec.queueInputBuffer(index, 0, count, pts + durationUs(offset), flags);
        } while (data.hasRemaining());
    }
}
