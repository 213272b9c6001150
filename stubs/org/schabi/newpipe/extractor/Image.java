/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;
    private final int height;

    /**
     * Unlike the library's Image, this one keeps no width or resolution level.
     */
    public Image(String url, int height) {
        this.url = url;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }
}
