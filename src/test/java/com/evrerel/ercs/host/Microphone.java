package com.evrerel.ercs.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** Host set-up: a microphone. A recording writes an AMR file (header and silent frames for the time recorded) to its output. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] silentFrame = new byte[32]; // AMR-NB 12.2 kbit/s: 20 ms a frame
        silentFrame[0] = 0x3c;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes());
            for (long ms = 0; ms < System.currentTimeMillis() - started; ms += 20) {
                out.write(silentFrame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
