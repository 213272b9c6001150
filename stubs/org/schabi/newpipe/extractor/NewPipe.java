/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d) {
        // Unlike the library's init, this sets no preferred localization or content country.
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
