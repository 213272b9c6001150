/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

/**
 * Holds only two of the library's constants.
 */
public enum StreamType {
    VIDEO_STREAM,
    LIVE_STREAM
}
