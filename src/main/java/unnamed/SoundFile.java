/*
 * Reads a whole MP3 or WAV file into memory, splits it into frames with one gain value from 0 to
 * 255 each, and can copy ranges of frames back out to a new file. create picks the parser by
 * extension. readMp3 scans for MPEG Layer III headers and records each frame's byte offset and the
 * global_gain from its side info. readWav walks the RIFF chunks and takes each frame's peak on the
 * first channel. Only the parsers fill the fields, which the getters, byteRange and the writers
 * then read, and writing turns frame ranges into byte ranges streamed from the source file, with a
 * new header in front for WAV.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * An MP3 or WAV file cut into frames, each with one gain value for the waveform. MP3 frames are
 * the file's own MPEG audio frames; WAV frames are runs of SAMPLES_PER_WAV_FRAME samples. Ranges
 * of frames can be written back out as a file of the same format.
 */
public class SoundFile {

    /**
     * The parsers call this every 100 frames with the share done so far, and a false return stops
     * parsing while keeping what was already read.
     */
    public interface ProgressCallback {
        /** Returns false to stop reading. */
        boolean onProgress(double fractionComplete);
    }

    /**
     * Frame length for WAV, counted in sample blocks, so one gain covers this many samples of the
     * first channel.
     */
    private static final int SAMPLES_PER_WAV_FRAME = 1024;
    /**
     * Kbps for each 4-bit MPEG1 Layer III bitrate index; readMp3 rejects index 0 and index 15
     * before any lookup, so the array needs no entry for 15.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG1 rates by 2-bit index; readMp3 shifts them right once for MPEG2 and twice for MPEG2.5.
     */
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    /**
     * Kept so the writers can reopen the source for random access.
     */
    private File file;
    /**
     * Either "MP3" or "WAV", and it picks the branch in getBitrate, byteRange and
     * writeSegmentWithSecond.
     */
    private String format;
    private int sampleRate;
    /**
     * 1152 for MPEG1, 576 for MPEG2 and 2.5, and SAMPLES_PER_WAV_FRAME for WAV.
     */
    private int samplesPerFrame;
    private int numFrames;
    private int[] frameGains;
    // MP3: byte offset of each frame, with the end of the last frame after them.
    private int[] frameOffsets;
    // WAV: the PCM data chunk and its sample layout.
    private int dataOffset;
    private int dataSize;
    /**
     * Taken as they are from the fmt chunk and copied into the header of any WAV written out.
     */
    private int channels;
    private int blockAlign;
    private int bitsPerSample;

    /** Returns null for a file that is neither .mp3 nor .wav. */
    public static SoundFile create(String path, ProgressCallback progressCallback) throws IOException {
        File file = new File(path);
        if (!file.exists()) throw new FileNotFoundException(path);
        // Lower-casing with a fixed locale lets names such as "SONG.MP3" match whatever the device
        // locale is.
        String name = file.getName().toLowerCase(Locale.US);
        SoundFile soundFile = new SoundFile();
        soundFile.file = file;
        // The whole file is read before the extension test, so a file of another type is still
        // read in full before null comes back.
        byte[] data = readAll(file);
        if (name.endsWith(".mp3")) {
            soundFile.readMp3(data, progressCallback);
        } else if (name.endsWith(".wav")) {
            soundFile.readWav(data, progressCallback);
        } else {
            return null;
        }
        return soundFile;
    }

    private static byte[] readAll(File file) throws IOException {
        // A read that stops short at end of file leaves the rest of the array as zero bytes.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    private void readMp3(byte[] b, ProgressCallback progressCallback) throws IOException {
        format = "MP3";
        int pos = 0;
        // An ID3v2 tag: "ID3", version, flags, then a 28-bit syncsafe size.
        if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            // The four size bytes hold 7 bits each, so 00 00 02 01 gives 2<<7|1 = 257 and the
            // audio scan starts at byte 267.
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            // Flag bit 0x10 marks a 10-byte footer after the tag, which is skipped as well.
            if ((b[5] & 0x10) != 0) pos += 10;
        }
        int[] offsets = new int[1024];
        int[] gains = new int[1024];
        int count = 0;
        int end = pos;
        // Each pass needs the 4 header bytes; the frame body is checked later against its length.
        while (pos + 4 <= b.length) {
            int h1 = b[pos + 1] & 0xff, h2 = b[pos + 2] & 0xff, h3 = b[pos + 3] & 0xff;
            int version = (h1 >> 3) & 3; // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
            int bitrateIndex = h2 >> 4;
            int rateIndex = (h2 >> 2) & 3;
            // A frame must have 11 sync bits, a version other than the reserved 1, layer bits 01
            // (Layer III), a bitrate index other than 0 and 15, and a sample-rate index other than
            // 3.
            if ((b[pos] & 0xff) != 0xff || (h1 & 0xe0) != 0xe0 || version == 1 || ((h1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                // Anything that is not a valid header is skipped one byte at a time, so junk
                // between frames only costs a resync.
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int rate = MPEG1_SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex];
            // For example, MPEG1 at 128 kbps and 44100 Hz gives 144000*128/44100 = 417 bytes in
            // integer division, or 418 with the padding bit set.
            int length = (mpeg1 ? 144000 : 72000) * bitrate / rate + ((h2 >> 1) & 1);
            // A last frame that runs past the end of the data is dropped, and `end` keeps the end
            // of the frame before it.
            if (pos + length > b.length) break;
            // Only the first frame sets the sample rate and frame size, and later frames are not
            // checked against them.
            if (count == 0) {
                sampleRate = rate;
                samplesPerFrame = mpeg1 ? 1152 : 576;
            }
            // Both arrays double together when full, so `offsets` and `gains` always have the same
            // length.
            if (count == offsets.length) {
                offsets = java.util.Arrays.copyOf(offsets, count * 2);
                gains = java.util.Arrays.copyOf(gains, count * 2);
            }
            offsets[count] = pos;
            // Channel mode 3 means mono, and a clear protection bit means a 16-bit CRC follows the
            // header.
            gains[count] = globalGain(b, pos, mpeg1, (h3 >> 6) == 3, (h1 & 1) == 0);
            count++;
            pos += length;
            end = pos;
            if (progressCallback != null && count % 100 == 0
                    && !progressCallback.onProgress((double) pos / b.length)) break;
        }
        if (count == 0) throw new IOException("No MPEG audio frames in " + file.getName());
        numFrames = count;
        // There is one more slot than frames, holding the end of the last frame, so frame i spans
        // offsets[i] up to offsets[i+1].
        frameOffsets = java.util.Arrays.copyOf(offsets, count + 1);
        frameOffsets[count] = end;
        frameGains = java.util.Arrays.copyOf(gains, count);
    }

    /** The global_gain of the first granule's first channel, read from the frame's side info. */
    private static int globalGain(byte[] b, int frameStart, boolean mpeg1, boolean mono, boolean crc) {
        // Side info starts after the 4 header bytes and the CRC, if any. For MPEG1 stereo it skips
        // 9 + 3 + 8 bits, then 12 + 9 for the granule's part2_3_length and big_values, so the gain
        // is read from bits 73 to 80 after the frame start.
        int bit = (frameStart + 4 + (crc ? 2 : 0)) * 8;
        if (mpeg1) bit += 9 + (mono ? 5 : 3) + (mono ? 4 : 8);
        else bit += 8 + (mono ? 1 : 2);
        bit += 12 + 9;
        int gain = 0;
        for (int i = 0; i < 8; i++, bit++) {
            int index = bit >> 3;
            // If the side info runs off the end of the data, the gain is 0.
            if (index >= b.length) return 0;
            gain = (gain << 1) | ((b[index] >> (7 - (bit & 7))) & 1);
        }
        return gain;
    }

    private void readWav(byte[] b, ProgressCallback progressCallback) throws IOException {
        format = "WAV";
        if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(b, 8, 4, "US-ASCII"))) {
            throw new IOException("Not a WAV file: " + file.getName());
        }
        int pos = 12;
        int encoding = 0;
        // Walks the chunks that follow the RIFF header and stops at "data", so a "fmt " chunk
        // placed after the data chunk is never seen.
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4, "US-ASCII");
            int size = readLittle(b, pos + 4, 4);
            if (id.equals("fmt ")) {
                encoding = readLittle(b, pos + 8, 2);
                channels = readLittle(b, pos + 10, 2);
                sampleRate = readLittle(b, pos + 12, 4);
                blockAlign = readLittle(b, pos + 20, 2);
                bitsPerSample = readLittle(b, pos + 22, 2);
            } else if (id.equals("data")) {
                dataOffset = pos + 8;
                // A data size larger than the bytes left is cut down to what the file holds.
                dataSize = Math.min(size, b.length - dataOffset);
                break;
            }
            // Chunks of odd size carry one pad byte, which is skipped too.
            pos += 8 + size + (size & 1);
        }
        // Only PCM (encoding 1) with 8 or 16 bits is accepted, and dataOffset stays 0 only when no
        // data chunk was found, since a real one starts at byte 20 or later.
        if (encoding != 1 || (bitsPerSample != 8 && bitsPerSample != 16) || dataOffset == 0) {
            throw new IOException("Unsupported WAV encoding in " + file.getName());
        }
        samplesPerFrame = SAMPLES_PER_WAV_FRAME;
        int samples = dataSize / blockAlign;
        // Rounds up, so 10000 blocks make 10 frames and the last frame holds 784.
        numFrames = (samples + samplesPerFrame - 1) / samplesPerFrame;
        frameGains = new int[numFrames];
        for (int frame = 0; frame < numFrames; frame++) {
            // The frame's peak on the first channel, scaled to 0..255.
            int peak = 0;
            int last = Math.min(samples, (frame + 1) * samplesPerFrame);
            for (int s = frame * samplesPerFrame; s < last; s++) {
                // Reading at the start of each block takes only the first channel's sample.
                int at = dataOffset + s * blockAlign;
                // 8-bit samples are unsigned around 128, so they are centred and shifted onto the
                // signed 16-bit range; 16-bit samples are sign-extended by the short cast.
                int value = bitsPerSample == 8 ? ((b[at] & 0xff) - 128) << 8 : (short) readLittle(b, at, 2);
                peak = Math.max(peak, Math.abs(value));
            }
            // A peak of 16384 gives 128. A full-scale 32768 gives 256, which is capped at 255.
            frameGains[frame] = Math.min(255, peak >> 7);
            // Stopping here leaves the gains of the frames not yet read at zero, while numFrames
            // still counts them.
            if (progressCallback != null && frame % 100 == 0
                    && !progressCallback.onProgress((double) frame / numFrames)) break;
        }
    }

    private static int readLittle(byte[] b, int at, int bytes) {
        int value = 0;
        // Builds the value little-endian, starting from the highest byte.
        for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | (b[at + i] & 0xff);
        return value;
    }

    public String getFormat() {
        return format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /**
     * Returns the array itself, so changes a caller makes show up in this object.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    /** The average bitrate in kbps. */
    public int getBitrate() {
        // Counts only the audio bytes: the frames between the first and last offsets for MP3, and
        // the data chunk for WAV.
        long bytes = format.equals("MP3") ? frameOffsets[numFrames] - frameOffsets[0] : dataSize;
        // For example, 1000 MPEG1 frames of 418 bytes at 44100 Hz give 418000*8*44100 /
        // (1000*1152*1000), which rounds to 128.
        return (int) Math.round(bytes * 8.0 * sampleRate / ((double) numFrames * samplesPerFrame * 1000));
    }

    /**
     * The byte offset in the file where a frame starts, for playing a part of an MP3 directly.
     * WAV data has no playable offset without its header, so it answers -1.
     */
    public int toByteOffset(int frame) {
        // frameOffsets is set only by readMp3, so a WAV file always gets -1 here.
        if (frameOffsets == null) return -1;
        // The frame is clamped to 0 to numFrames, and numFrames itself gives the end of the last
        // frame.
        return frameOffsets[Math.max(0, Math.min(frame, numFrames))];
    }

    public void writeSegment(File outFile, int startFrame, int frameCount) throws IOException {
        // A second range of zero frames has zero bytes, so only the first range is written.
        writeSegmentWithSecond(outFile, startFrame, frameCount, 0, 0);
    }

    /** Writes the first range of frames followed by the second. */
    public void writeSegmentWithSecond(File outFile, int startFrame, int frameCount, int secondStart, int secondCount) throws IOException {
        long[][] ranges = {byteRange(startFrame, frameCount), byteRange(secondStart, secondCount)};
        OutputStream out = new FileOutputStream(outFile);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            // The WAV header's sizes are the two ranges' byte lengths added together, because both
            // ranges go into a single data chunk.
            if (format.equals("WAV")) writeWavHeader(out, ranges[0][1] + ranges[1][1]);
            byte[] buffer = new byte[8192];
            for (long[] range : ranges) {
                in.seek(range[0]);
                long left = range[1];
                while (left > 0) {
                    // Each read is capped at the bytes left in the range so the next range isn't
                    // read, and a read of -1 ends the copy early.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        } finally {
            // Both files are closed even when a read or write fails.
            in.close();
            out.close();
        }
    }

    /** The second range starts back inside the first, so the part between them is heard twice. */
    public void writeSegmentReversed(File outFile, int startFrame, int frameCount, int secondStart, int secondCount) throws IOException {
        writeSegmentWithSecond(outFile, startFrame, frameCount, secondStart, secondCount);
    }

    /** {offset, length} in bytes of frameCount frames from startFrame, clipped to the file. */
    private long[] byteRange(int startFrame, int frameCount) {
        // Both ends are clamped into 0 to numFrames, with last no lower than first. With 10
        // frames, start 8 and count 5, this gives frames 8 to 10, and a negative count gives an
        // empty range.
        int first = Math.max(0, Math.min(startFrame, numFrames));
        int last = Math.max(first, Math.min(startFrame + frameCount, numFrames));
        if (format.equals("MP3")) {
            return new long[]{frameOffsets[first], frameOffsets[last] - frameOffsets[first]};
        }
        long frameBytes = (long) samplesPerFrame * blockAlign;
        long start = dataOffset + first * frameBytes;
        // The last WAV frame may be partial, so the end is capped at the end of the data chunk.
        long end = Math.min(dataOffset + (long) dataSize, dataOffset + last * frameBytes);
        return new long[]{start, Math.max(0, end - start)};
    }

    private void writeWavHeader(OutputStream out, long dataBytes) throws IOException {
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that follow
        // it plus the data.
        writeLittle(header, 4, 36 + dataBytes);
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
        // A 16-byte fmt chunk with format 1 (PCM).
        writeLittle(header, 16, 16);
        header[20] = 1;
        // Single bytes are written for channels, blockAlign and bitsPerSample, which holds only
        // while each is below 256, and the zeroed array fills in the high bytes.
        header[22] = (byte) channels;
        writeLittle(header, 24, sampleRate);
        // Byte rate is samples per second times bytes per block.
        writeLittle(header, 28, (long) sampleRate * blockAlign);
        header[32] = (byte) blockAlign;
        header[34] = (byte) bitsPerSample;
        System.arraycopy("data".getBytes("US-ASCII"), 0, header, 36, 4);
        writeLittle(header, 40, dataBytes);
        out.write(header);
    }

    private static void writeLittle(byte[] b, int at, long value) {
        // Writes the low 4 bytes little-endian, so larger values lose their high bits.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
    }
}
