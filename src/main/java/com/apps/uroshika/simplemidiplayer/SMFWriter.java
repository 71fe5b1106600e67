/*
 * Serializes a song into memory first, the header and then one MTrk chunk per track, with each
 * track's events buffered separately so its byte length is known before its chunk header is
 * written; the finished bytes are then copied to the stream. Ticks become deltas again, meta and
 * SysEx data get a variable-length size, and every channel event is written with its full status
 * byte.
 */
package com.apps.uroshika.simplemidiplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an SMFData as a Standard MIDI File with the same format and division.
 */
public class SMFWriter {

    /**
     * Writes the song and closes the stream.
     */
    public void writeToFile(FileOutputStream outStream, SMFData smfData) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writeChunkHeader(file, "MThd", 6);
        writeInt(file, smfData.format, 2);
        writeInt(file, smfData.getNumTracks(), 2);
        writeInt(file, smfData.division, 2);

        for (SMFData.Track track : smfData.tracks) {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            long lastTick = 0;
            boolean ended = false;
            for (SMFData.Event event : track.events) {
                // Assumes events are ordered by tick, as SMFReader produces them.
                writeVarLen(events, event.tick - lastTick);
                lastTick = event.tick;
                events.write(event.status);
                if (event.status == SMFData.META) {
                    events.write(event.type);
                    ended = event.type == SMFData.META_END_OF_TRACK;
                }
                if (event.status >= 0xF0) {
                    writeVarLen(events, event.data.length);
                }
                events.write(event.data, 0, event.data.length);
            }
            // The added event is delta 0, then FF 2F 00.
            if (!ended) {
                // Every track must close with End of Track.
                events.write(new byte[]{0, (byte) SMFData.META, SMFData.META_END_OF_TRACK, 0}, 0, 4);
            }
            writeChunkHeader(file, "MTrk", events.size());
            file.write(events.toByteArray(), 0, events.size());
        }

        // The passed stream is closed by try-with-resources; a write error is only printed.
        try (FileOutputStream out = outStream) {
            file.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeChunkHeader(ByteArrayOutputStream out, String id, int length) {
        for (int i = 0; i < 4; i++) {
            out.write(id.charAt(i));
        }
        writeInt(out, length, 4);
    }

    private void writeInt(ByteArrayOutputStream out, int value, int numBytes) {
        for (int i = numBytes - 1; i >= 0; i--) {
            // write keeps only the low 8 bits, so 480 in two bytes gives 0x01 0xE0.
            out.write(value >> (i * 8));
        }
    }

    /**
     * Starts at the highest non-zero 7-bit group: 200 is written 0x81 0x48, and 0 as one 0x00
     * byte.
     */
    private void writeVarLen(ByteArrayOutputStream out, long value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) (((value >> shift) & 0x7F) | 0x80));
        }
        out.write((int) (value & 0x7F));
    }
}
