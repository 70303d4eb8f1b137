/*
 * Installs a file-descriptor transform in Robolectric's DataSource, so each WAV opened through a
 * descriptor gets a key of the form wav: plus its duration, and a MediaInfo of that length is
 * registered under the same key. durationMs reads up to 512 bytes from the descriptor's offset,
 * checks the header and walks the chunks to divide the data size by the byte rate.
 */
package com.brarovex.topbirdringtones;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Gives Robolectric's MediaPlayer, which decodes nothing, the real length of each WAV track it is
 * handed through a file descriptor (the bundled tracks, opened with openFd): the data source
 * becomes "wav:" + the duration that the WAV header at the descriptor's offset gives, with a
 * MediaInfo of that length. Other sources stay unknown to the shadow, whose setDataSource then
 * throws IllegalArgumentException. Robolectric forgets this after each test: call register()
 * before playing.
 */
public final class TrackDurations {

    private TrackDurations() {
    }

    public static void register() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                try {
                    int ms = durationMs(descriptor, offset);
                    // A non-WAV still gets the key wav:-1, but no MediaInfo is added for it, so
                    // the shadow does not know that source.
                    if (ms >= 0) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav:" + ms),
                                new ShadowMediaPlayer.MediaInfo(ms, 0));
                    }
                    return "wav:" + ms;
                } catch (IOException e) {
                    // The transform's method cannot throw IOException, so the error is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    /** The data chunk's length over the byte rate of the WAV at offset, in ms; -1 if not a WAV. */
    private static int durationMs(FileDescriptor descriptor, long offset) throws IOException {
        // Only the first 512 bytes are searched, so a data chunk that starts beyond them gives -1.
        ByteBuffer header = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Not closed: that would close the player's descriptor.
        new FileInputStream(descriptor).getChannel().read(header, offset);
        // flip sets the limit to the bytes actually read, so a short file gives a small limit.
        header.flip();
        if (header.limit() < 12 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
            return -1; // not "RIFF" ... "WAVE"
        }
        int byteRate = 0;
        // Each chunk has an 8-byte header of id and size before its body, so the next chunk starts
        // at chunk + 8 + size. The loop stops when fewer than 8 bytes remain.
        for (int chunk = 12; chunk + 8 <= header.limit(); chunk += 8 + header.getInt(chunk + 4)) {
            int id = header.getInt(chunk);
            if (id == 0x20746d66) { // "fmt "
                // In the standard fmt body the byte rate follows format, channels and sample rate,
                // 8 bytes into the body.
                byteRate = header.getInt(chunk + 16);
            } else if (id == 0x61746164 && byteRate > 0) { // "data"
                // Example: 88200 data bytes at a byte rate of 44100 give 88200 * 1000 / 44100 =
                // 2000 ms. Multiplying as a long keeps large sizes from overflowing, and a data
                // chunk seen before fmt is skipped because byteRate is still 0.
                return (int) (header.getInt(chunk + 4) * 1000L / byteRate);
            }
        }
        return -1;
    }
}
