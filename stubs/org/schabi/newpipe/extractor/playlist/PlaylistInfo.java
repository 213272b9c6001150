/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class PlaylistInfo {
    private final String id;
    private final String name;
    private final List<StreamInfoItem> relatedItems;

    private PlaylistInfo(String id, String name, List<StreamInfoItem> relatedItems) {
        this.id = id;
        this.name = name;
        this.relatedItems = relatedItems;
    }

    /** The playlist named by the URL's list= parameter, with its videos in order. */
    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException {
        int start = url.indexOf("list=");
        if (start < 0) throw new IOException("Not a playlist link: " + url);
        String id = url.substring(start + 5).split("[&#]")[0];
        Catalogue catalogue = Catalogue.load();
        JSONObject playlist = catalogue.playlist(id);
        List<StreamInfoItem> items = new ArrayList<>();
        JSONArray videos = playlist.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            items.add(catalogue.item(catalogue.video(videos.optString(i))));
        }
        return new PlaylistInfo(id, playlist.optString("name"), items);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }
}
