/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory;

public final class StreamInfo {
    private final JSONObject video;

    private StreamInfo(JSONObject video) {
        this.video = video;
    }

    /** The video the URL names; an id the catalogue doesn't hold throws. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        // The service argument is ignored and the id is always parsed as a YouTube URL, unlike the
        // library, which extracts through the given service.
        String id = YoutubeStreamLinkHandlerFactory.getInstance().getId(url);
        return new StreamInfo(Catalogue.load().video(id));
    }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> streams = new ArrayList<>();
        JSONArray audio = video.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            JSONObject stream = audio.optJSONObject(i);
            streams.add(new AudioStream(stream.optString("url"), stream.optInt("bitrate")));
        }
        return streams;
    }

    /** In seconds. */
    public long getDuration() {
        return video.optLong("duration");
    }

    public String getName() {
        return video.optString("title");
    }

    public String getUploaderName() {
        return video.optString("uploader");
    }

    public List<Image> getThumbnails() {
        return Catalogue.images(video);
    }
}
