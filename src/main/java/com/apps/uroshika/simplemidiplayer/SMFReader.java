/*
 * Parses Standard MIDI File bytes into an SMFData through one cursor, mPos, and one read limit,
 * mEnd, shared by all read helpers, each of which throws rather than read past the limit. readSMF
 * checks the header and walks chunks until the header's count of MTrk chunks is parsed; readTrack
 * narrows mEnd to its chunk while decoding events, then restores it.
 */
package com.apps.uroshika.simplemidiplayer;

import java.util.Arrays;

/**
 * Reads a Standard MIDI File (format 0 or 1) into an SMFData. Truncated or malformed data
 * throws an IllegalArgumentException.
 */
public class SMFReader {

    private static final int MTRK = 0x4D54726B; // "MTrk"

    private byte[] mData;
    private int mPos;
    private int mEnd;

    public SMFData readSMF(byte[] data) {
        if (!SMF.hasMidiHeader(data)) {
            throw new IllegalArgumentException("No MThd chunk");
        }
        mData = data;
        mPos = 4;
        mEnd = data.length;

        // For a standard header, length 6 is read from bytes 4 to 7, so headerEnd is 8 + 6 = 14.
        int headerEnd = readChunkEnd();
        int format = readInt(2);
        int numTracks = readInt(2);
        int division = readInt(2);
        // The fields are read against the file end, so a header shorter than 6 bytes is caught
        // only here; extra header bytes are skipped by the jump to headerEnd.
        if (mPos > headerEnd) {
            throw new IllegalArgumentException("Header chunk too short");
        }
        mPos = headerEnd;

        // Chunks of other types are skipped, as the format asks.
        SMFData smfData = new SMFData(format, division);
        // Only MTrk chunks count; if the data ends before numTracks of them, the next readInt
        // throws.
        while (smfData.getNumTracks() < numTracks) {
            boolean isTrack = readInt(4) == MTRK;
            int chunkEnd = readChunkEnd();
            if (isTrack) {
                smfData.tracks.add(readTrack(chunkEnd));
            }
            mPos = chunkEnd;
        }
        return smfData;
    }

    private SMFData.Track readTrack(int chunkEnd) {
        SMFData.Track track = new SMFData.Track();
        int fileEnd = mEnd;
        mEnd = chunkEnd;
        long tick = 0;
        int runningStatus = 0;

        while (mPos < mEnd) {
            // Deltas 0, 96, 96 become absolute ticks 0, 96, 192.
            tick += readVarLen();
            int status = readByte();
            int type = 0;
            byte[] data;
            if (status < 0x80) {
                // Running status: a data byte repeats the last channel status.
                if (runningStatus == 0) {
                    throw new IllegalArgumentException("Data byte without a status");
                }
                status = runningStatus;
                // Stepping back makes the byte just read the first data byte.
                mPos--;
            }
            if (status == SMFData.META) {
                type = readByte();
                data = readBytes(readVarLen());
            } else if (status == 0xF0 || status == 0xF7) {
                data = readBytes(readVarLen());
            } else if (status > 0xF0) {
                throw new IllegalArgumentException("Unexpected status " + status);
            } else {
                runningStatus = status;
                // Program Change and Channel Pressure carry one data byte, the others two.
                data = readBytes((status & 0xE0) == 0xC0 ? 1 : 2);
                for (byte value : data) {
                    // A negative byte has its top bit set: a status byte where data must be.
                    if (value < 0) {
                        throw new IllegalArgumentException("Bad data byte");
                    }
                }
            }
            track.events.add(new SMFData.Event(tick, status, type, data));
            if (status == SMFData.META && type == SMFData.META_END_OF_TRACK) {
                break;
            }
        }

        // If a read throws inside a track, mEnd stays narrowed, but readSMF resets it on its next
        // call.
        mEnd = fileEnd;
        return track;
    }

    private int readChunkEnd() {
        int length = readInt(4);
        // Comparing with the bytes left avoids overflow in mPos + length; a length with its top
        // bit set reads as negative and fails too.
        if (length < 0 || length > mEnd - mPos) {
            throw new IllegalArgumentException("Chunk runs past the end of the data");
        }
        return mPos + length;
    }

    private int readByte() {
        if (mPos >= mEnd) {
            throw new IllegalArgumentException("Unexpected end of data");
        }
        return mData[mPos++] & 0xFF;
    }

    private int readInt(int numBytes) {
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    /**
     * Seven bits per byte, high bit meaning more follow, at most four bytes: 0x81 0x00 gives 128.
     */
    private int readVarLen() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = readByte();
            value = (value << 7) | (b & 0x7F);
            if (b < 0x80) {
                return value;
            }
        }
        throw new IllegalArgumentException("Variable-length value too long");
    }

    private byte[] readBytes(int length) {
        if (length > mEnd - mPos) {
            throw new IllegalArgumentException("Unexpected end of data");
        }
        mPos += length;
        return Arrays.copyOfRange(mData, mPos - length, mPos);
    }
}
