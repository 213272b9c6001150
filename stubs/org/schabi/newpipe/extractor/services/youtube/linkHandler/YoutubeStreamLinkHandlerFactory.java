/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.services.youtube.linkHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YoutubeStreamLinkHandlerFactory {
    private static final YoutubeStreamLinkHandlerFactory INSTANCE = new YoutubeStreamLinkHandlerFactory();
    private static final Pattern ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]+)");

    private YoutubeStreamLinkHandlerFactory() {}

    public static YoutubeStreamLinkHandlerFactory getInstance() {
        return INSTANCE;
    }

    public String getUrl(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }

    /** The video id of a watch?v=, youtu.be/ or /shorts/ link; any other link throws. */
    public String getId(String url) {
        Matcher m = ID.matcher(url);
        // Throws IllegalArgumentException, where the library's factory throws its checked
        // ParsingException and accepts more link forms.
        if (!m.find()) throw new IllegalArgumentException("Not a YouTube video link: " + url);
        return m.group(1);
    }
}
