/*
 * Parses hand-built MIDI byte arrays with SMFReader, writes them back with SMFWriter, and checks
 * SMFData.applyParameter. Tracks are compared through TestSupport.dump strings of absolute tick,
 * status and data bytes. The reader must expand running status and delta times. applyParameter
 * must return a changed copy while the source song stays as read, and damaged input must raise
 * IllegalArgumentException.
 */
package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.dump;
import static com.apps.uroshika.simplemidiplayer.TestSupport.midi;
import static com.apps.uroshika.simplemidiplayer.TestSupport.track;
import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class SMFTest {

    private static SMFData read(byte[] data) {
        return new SMFReader().readSMF(data);
    }

    private static SMF.SMFParam param(int keyAdjust, int tempo, int[] instruments, int[] trackVols) {
        SMF.SMFParam param = new SMF.SMFParam();
        param.keyAdjust = keyAdjust;
        param.tempo = tempo;
        param.instruments = instruments;
        param.trackVols = trackVols;
        return param;
    }

    @Test
    public void writtenSongReadsBackWithEveryEvent() throws Exception {
        // The delta 0x81 0x00 is a variable-length number, 1 × 128 + 0 = 128, so the second
        // note-on sits at tick 128; the next delta of 10 puts every later event at 138.
        SMFData song = read(midi(1,
                // text, SysEx, running status, controller, pitch bend, channel pressure
                track(0, 0xFF, 0x01, 2, 'h', 'i', 0, 0xF0, 3, 0x7E, 0x09, 0xF7,
                        0, 0x90, 60, 100, 0x81, 0x00, 62, 90, 10, 60, 0, 0, 62, 0,
                        0, 0xB3, 7, 99, 0, 0xE3, 0, 64, 0, 0xD3, 40),
                track(0, 0xC9, 0)));
        // Running-status events come back with their full 0x90 status, and a note-on with velocity
        // 0 stays a note-on.
        String first = "0:ff1 104 105,0:f0 126 9 247,0:90 60 100,128:90 62 90,138:90 60 0,138:90 62 0,"
                + "138:b3 7 99,138:e3 0 64,138:d3 40,138:ff2f";
        assertEquals(first, dump(song.getTrack(0)));

        File file = File.createTempFile("song", ".mid");
        // The round trip through a file must keep the format, the division and every event
        // unchanged.
        new SMFWriter().writeToFile(new FileOutputStream(file), song);
        SMFData again = read(Files.readAllBytes(file.toPath()));
        assertEquals(1, again.format);
        assertEquals(96, again.division);
        assertEquals(first, dump(again.getTrack(0)));
        assertEquals("0:c9 0,0:ff2f", dump(again.getTrack(1)));
        file.delete();
    }

    @Test
    public void applyParameterChangesACopyByTheRules() {
        SMFData song = read(midi(1,
                track(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 5, 0, 0x90, 125, 100, 0, 0xA0, 125, 30,
                        0, 0xB0, 7, 100, 0, 0xC9, 0, 0, 0x99, 36, 60, 0x60, 0x80, 125, 0,
                        0, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90),
                track(0, 0x91, 3, 80, 0x60, 0x81, 3, 0)));
        String original = dump(song.getTrack(0)) + "|" + dump(song.getTrack(1));
        assertEquals(500000, song.getTimeSignature().getTempo());
        assertEquals(5, song.getTrack(0).getInstrument());

        // Note 125 + 6 = 131 and velocity 100 × 150 / 100 = 150 both clamp to 127. The drum note's
        // velocity 60 still scales to 90, and the later tempo 250000 becomes 250000 × 1000000 /
        // 500000 = 500000.
        SMFData up = song.applyParameter(param(6, 1000000, new int[]{40, 41}, new int[]{150, 0}));
        // Program and notes follow the parameters, within 0..127; channel 10 keeps notes and program;
        // the first tempo becomes 1000000 and the later one keeps its ratio to it.
        assertEquals("0:ff51 15 66 64,0:c0 40,0:90 127 127,0:a0 127 30,0:b0 7 100,0:c9 0,0:99 36 90,"
                + "96:80 127 0,96:ff51 7 161 32,96:ff2f", dump(up.getTrack(0)));
        // A channel with notes and no program gets one; volume 0 silences the track.
        assertEquals("0:c1 41,0:91 9 0,96:81 9 0,96:ff2f", dump(up.getTrack(1)));

        SMFData down = song.applyParameter(param(-6, 500000, new int[]{0, 0}, new int[]{100, 100}));
        // Note 3 − 6 falls below 0 and clamps to 0, while volume 100 leaves velocity 80 unchanged.
        assertEquals("0:c1 0,0:91 0 80,96:81 0 0,96:ff2f", dump(down.getTrack(1)));
        assertEquals(original, dump(song.getTrack(0)) + "|" + dump(song.getTrack(1)));
    }

    @Test
    public void songWithoutTempoGetsOneAtTheStart() {
        SMFData song = read(midi(0, track(0, 0x90, 60, 100)));
        assertEquals(500000, song.getTimeSignature().getTempo());
        assertEquals(0, song.getTrack(0).getInstrument());

        // convertSpeedParam(500000, 200) yields 250000, written as 3 208 144 = 3 × 65536 + 208 ×
        // 256 + 144. applyParameter puts it at tick 0, ahead of the added program 0.
        SMFData played = song.applyParameter(param(0, SMF.SMFParam.convertSpeedParam(500000, 200), new int[]{0}, new int[]{100}));
        assertEquals(250000, played.getTimeSignature().getTempo());
        assertEquals("0:ff51 3 208 144,0:c0 0,0:90 60 100,0:ff2f", dump(played.getTrack(0)));
    }

    @Test
    public void damagedDataThrows() {
        byte[] good = midi(0, track(0, 0x90, 60, 100));
        byte[] missingTrack = good.clone();
        // Byte 11 is the low byte of the header's track count, so the file now promises two tracks
        // but holds one.
        missingTrack[11] = 2;
        byte[][] damaged = {
                Arrays.copyOf(good, 12),                    // header cut short
                Arrays.copyOf(good, good.length - 2),       // track cut short
                missingTrack,                               // a second track announced
                midi(0, track(0, 60, 100)),                 // data without a status
                midi(0, track(0, 0xF1, 1)),                 // not a file event
                midi(0, track(0, 0x90, 0x80, 100)),         // bad data byte
        };
        // Only IllegalArgumentException is caught; the AssertionError from fail, or any other
        // exception, ends the test as a failure.
        for (byte[] data : damaged) {
            try {
                read(data);
                fail("read " + Arrays.toString(data));
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(SMF.hasMidiHeader(good));
        assertFalse(SMF.hasMidiHeader("RIFF".getBytes()));
        assertFalse(SMF.hasMidiHeader("MTh".getBytes()));
    }
}
