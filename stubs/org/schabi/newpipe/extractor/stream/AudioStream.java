/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

public final class AudioStream {
    private final String content;
    private final int bitrate;

    public AudioStream(String content, int bitrate) {
        this.content = content;
        this.bitrate = bitrate;
    }

    /** The stream's URL. */
    public String getContent() {
        return content;
    }

    public int getBitrate() {
        return bitrate;
    }
}
