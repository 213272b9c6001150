/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.schabi.newpipe.extractor.Image;

public final class StreamInfoItem {
    private final String url;
    private final String name;
    private final String uploaderName;
    private final List<Image> thumbnails;
    private final long duration;
    private final StreamType streamType;

    /**
     * Unlike the library, which takes service id, URL, name and type and sets the rest by setters,
     * this stub fixes every field here.
     */
    public StreamInfoItem(String url, String name, String uploaderName, List<Image> thumbnails,
            long duration, StreamType streamType) {
        this.url = url;
        this.name = name;
        this.uploaderName = uploaderName;
        this.thumbnails = thumbnails;
        this.duration = duration;
        this.streamType = streamType;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    /** In seconds. */
    public long getDuration() {
        return duration;
    }

    public StreamType getStreamType() {
        return streamType;
    }
}
