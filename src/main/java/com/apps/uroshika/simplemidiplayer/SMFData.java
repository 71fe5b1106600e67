package com.apps.uroshika.simplemidiplayer;

import java.util.ArrayList;

/**
 * A Standard MIDI File in memory: its format, its division and the events of each track, each
 * at its absolute tick.
 */
public class SMFData {

    static final int META = 0xFF;
    static final int META_END_OF_TRACK = 0x2F;
    static final int META_SET_TEMPO = 0x51;
    static final int DEFAULT_TEMPO = 500000;
    static final int MAX_TEMPO = 0xFFFFFF;
    /** Channel 10, counted from 0. */
    static final int DRUM_CHANNEL = 9;

    int format;
    int division;
    ArrayList<Track> tracks = new ArrayList<>();

    SMFData(int format, int division) {
        this.format = format;
        this.division = division;
    }

    /**
     * One event: a channel message (status 0x80-0xEF and its data bytes), a meta event (status
     * 0xFF, its type and data) or a SysEx event (status 0xF0 or 0xF7 and its data).
     */
    static class Event {
        long tick;
        int status;
        int type;
        byte[] data;

        Event(long tick, int status, int type, byte[] data) {
            this.tick = tick;
            this.status = status;
            this.type = type;
            this.data = data;
        }

        boolean isTempo() {
            return status == META && type == META_SET_TEMPO && data.length == 3;
        }

        int getTempo() {
            return ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        }

        static Event tempo(long tick, int tempo) {
            return new Event(tick, META, META_SET_TEMPO, new byte[]{(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        }
    }

    public static class Track {
        ArrayList<Event> events = new ArrayList<>();

        /**
         * @return the program of the track's first Program Change, 0 when it has none
         */
        public int getInstrument() {
            for (Event event : events) {
                if ((event.status & 0xF0) == 0xC0) {
                    return event.data[0];
                }
            }
            return 0;
        }
    }

    public static class TimeSignature {
        private int mTempo;

        TimeSignature(int tempo) {
            mTempo = tempo;
        }

        /**
         * @return microseconds per quarter note
         */
        public int getTempo() {
            return mTempo;
        }
    }

    public int getNumTracks() {
        return tracks.size();
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    /**
     * @return the tempo of the first Set Tempo event, or 500000 when the song has none
     */
    public TimeSignature getTimeSignature() {
        for (Track track : tracks) {
            for (Event event : track.events) {
                if (event.isTempo()) {
                    return new TimeSignature(event.getTempo());
                }
            }
        }
        return new TimeSignature(DEFAULT_TEMPO);
    }

    /**
     * Makes a copy of the song with the parameters applied; this song stays unchanged. For track
     * i, every Program Change takes instruments[i] (a channel that plays notes without one gets
     * one at tick 0), notes move by keyAdjust semitones within 0..127 and note-on velocities are
     * scaled by trackVols[i] percent up to 127. Channel 10 keeps its notes and programs. The
     * first Set Tempo becomes tempo and later ones keep their ratio to it.
     */
    public SMFData applyParameter(SMF.SMFParam param) {
        int firstTempo = getTimeSignature().getTempo();
        boolean hasTempo = false;
        SMFData result = new SMFData(format, division);

        for (int i = 0; i < tracks.size(); i++) {
            Track track = new Track();
            boolean[] hasProgram = new boolean[16];
            boolean[] hasNotes = new boolean[16];
            for (Event source : tracks.get(i).events) {
                Event event = new Event(source.tick, source.status, source.type, source.data.clone());
                int command = event.status & 0xF0;
                int channel = event.status & 0x0F;
                if (command == 0xC0) {
                    hasProgram[channel] = true;
                    if (channel != DRUM_CHANNEL) {
                        event.data[0] = (byte) param.instruments[i];
                    }
                } else if (command == 0x80 || command == 0x90 || command == 0xA0) {
                    if (channel != DRUM_CHANNEL) {
                        event.data[0] = (byte) Math.max(0, Math.min(127, event.data[0] + param.keyAdjust));
                    }
                    if (command == 0x90 && event.data[1] > 0) {
                        hasNotes[channel] = true;
                        event.data[1] = (byte) Math.min(127, event.data[1] * param.trackVols[i] / 100);
                    }
                } else if (event.isTempo()) {
                    hasTempo = true;
                    long tempo = (long) source.getTempo() * param.tempo / firstTempo;
                    event = Event.tempo(event.tick, (int) Math.min(MAX_TEMPO, tempo));
                }
                track.events.add(event);
            }
            for (int channel = 15; channel >= 0; channel--) {
                if (hasNotes[channel] && !hasProgram[channel] && channel != DRUM_CHANNEL) {
                    track.events.add(0, new Event(0, 0xC0 | channel, 0, new byte[]{(byte) param.instruments[i]}));
                }
            }
            result.tracks.add(track);
        }

        if (!hasTempo && !result.tracks.isEmpty()) {
            result.tracks.get(0).events.add(0, Event.tempo(0, Math.min(MAX_TEMPO, param.tempo)));
        }
        return result;
    }
}
