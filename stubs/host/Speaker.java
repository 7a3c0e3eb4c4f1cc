// Stand-in for the device's speaker, for running the program on Robolectric (its host): 16-bit
// writes to an AudioTrack reach Robolectric's audio data listeners, as its 8-bit and float writes
// do, and while the track plays (streaming) take as long as they would play; the track accepts the
// output device it is given.
package host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
            throws InterruptedException {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // Sleeps even when non-blocking, which AudioTrack returns from at once.
            Thread.sleep(size * 1000L / ((long) track.getSampleRate() * Math.max(1, track.getChannelCount())));
        }
        return written;
    }

    @Implementation
    protected boolean native_setOutputDevice(int deviceId) {
        return true;
    }
}
