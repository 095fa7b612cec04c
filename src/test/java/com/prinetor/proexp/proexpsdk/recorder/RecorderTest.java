/*
 * Records audio through MediaMuxerWrapper and MediaAudioEncoder on Robolectric shadows, with each
 * test registering an encoder that copies input to output and a fake microphone source. The
 * listener's two latches let the test thread block until the muxer reports start and stop, and
 * stopThread records which thread delivered the stop. One test records and checks that the file
 * holds exactly the bytes read. The other makes codec configuration throw and checks that
 * prepare() reports it and leaves nothing open or created. tearDown clears the shadows' static
 * codec and audio source so they do not carry into the next test.
 */
package com.prinetor.proexp.proexpsdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The audio half of the recorder, on Robolectric's MediaCodec (a pass-through codec), MediaMuxer
 * (which writes the samples to the file) and AudioRecord. The video encoder needs EGL and a codec
 * input surface, which don't run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderTest {
    /**
     * The MIME type the audio encoder requests, as the refused-format test confirms from the
     * exception's format. An encoder must be registered under it.
     */
    private static final String AUDIO = "audio/mp4a-latm";
    /**
     * Every byte the microphone delivers, so the file can be checked byte by byte.
     */
    private static final byte PCM = 0x11;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Written on the thread that delivers the stop callback and read on the test thread.
     */
    private volatile Thread stopThread;

    private final MediaMuxerWrapper.MediaMuxerListener listener = new MediaMuxerWrapper.MediaMuxerListener() {
        @Override
        public void onMediaMuxerStart() {
            started.countDown();
        }

        @Override
        public void onMediaMuxerStop() {
            stopThread = Thread.currentThread();
            stopped.countDown();
        }
    };

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void audioOnlyRecordingWritesFileAndTellsListener() throws Exception {
        // 4096-byte input and output buffers. The codec copies each input buffer unchanged to its
        // output.
        ShadowMediaCodec.addEncoder(AUDIO, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A microphone delivering a constant signal at about its real pace. The codec passes the
        // PCM through, so the file gets the bytes read.
        final CountDownLatch reads = new CountDownLatch(5);
        final AtomicLong bytesRead = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Treats two bytes as one sample at 44,100 samples a second. A 4096-byte read
                    // gives 2048 samples and 2048 * 1000 / 44100 = 46 ms in integer division.
                    Thread.sleep(sizeInBytes / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt returns 0 without filling or counting, so bytesRead stays equal
                    // to what was delivered.
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) buffer.put(PCM);
                bytesRead.addAndGet(sizeInBytes);
                reads.countDown();
                return sizeInBytes;
            }
        });
        // CloseGuard error reports already present before the test. A larger count afterward means
        // something was left unreleased.
        final int openBefore = ShadowCloseGuard.getErrors().size();
        final File output = new File(folder.getRoot(), "audio.mp4");

        final MediaMuxerWrapper muxer = new MediaMuxerWrapper(output);
        muxer.setListener(listener);
        // The encoder is not kept: its constructor must attach it to the muxer, and that has to
        // happen before prepare().
        new MediaAudioEncoder(muxer);
        muxer.prepare();
        muxer.startRecording();
        assertTrue("muxer started", started.await(20, TimeUnit.SECONDS));
        // Five reads ensure some audio was captured before the stop.
        assertTrue("microphone read", reads.await(20, TimeUnit.SECONDS));
        muxer.stopRecording();

        assertTrue("listener told of the stop", stopped.await(20, TimeUnit.SECONDS));
        // The stop callback must come from the recorder's own thread, not from the caller of
        // stopRecording().
        assertNotSame(Thread.currentThread(), stopThread);
        // Everything read before the stop was queued into the codec and written.
        final byte[] written = Files.readAllBytes(output.toPath());
        // Equal lengths show that nothing read was dropped or padded on the way to the file.
        assertEquals(bytesRead.get(), written.length);
        for (byte b : written) assertEquals(PCM, b);
        assertEquals("the MediaMuxer was released", openBefore, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void refusedFormatThrowsWithNothingLeftOpen() throws Exception {
        ShadowMediaCodec.addEncoder(AUDIO, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Acts as a codec refusing the format when it is configured.
                throw new IllegalArgumentException("unsupported format");
            }
        }));
        final int openBefore = ShadowCloseGuard.getErrors().size();
        final File output = new File(folder.getRoot(), "refused.mp4");

        final MediaMuxerWrapper muxer = new MediaMuxerWrapper(output);
        muxer.setListener(listener);
        new MediaAudioEncoder(muxer);
        try {
            muxer.prepare();
            fail("prepare() accepted a refused format");
        } catch (MediaFormatException e) {
            // prepare() turns the refusal into MediaFormatException carrying the rejected format.
            assertEquals(AUDIO, e.getFormat().getString(MediaFormat.KEY_MIME));
        }

        assertEquals("the MediaMuxer was released", openBefore, ShadowCloseGuard.getErrors().size());
        assertFalse("the empty file was deleted", output.exists());
        assertFalse(muxer.prepared);
        // Both latches still stand at 1, so neither start nor stop was reported.
        assertEquals(1, started.getCount());
        assertEquals(1, stopped.getCount());
    }
}
