/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

/**
 * The catalogue the stand-in answers from, read anew on each lookup from the address in the system
 * property {@value #URL_PROPERTY}:
 * <pre>
 * {"videos": [{"id", "title", "uploader", "duration" (s), "live", "thumbnail",
 *              "audio": [{"url", "bitrate"}]}],
 *  "playlists": [{"id", "name", "videos": [video ids]}]}
 * </pre>
 */
public final class Catalogue {
    public static final String URL_PROPERTY = "newpipe.catalogue.url";

    private final JSONObject root;

    private Catalogue(JSONObject root) {
        this.root = root;
    }

    public static Catalogue load() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            throw new IOException("No catalogue: set the system property " + URL_PROPERTY);
        }
        Response response = NewPipe.getDownloader().get(url);
        if (response.responseCode() != 200) {
            throw new IOException("Catalogue answered HTTP " + response.responseCode());
        }
        try {
            return new Catalogue(new JSONObject(response.responseBody()));
        } catch (JSONException e) {
            throw new IOException("Catalogue is not JSON", e);
        }
    }

    /** Videos whose title or uploader holds every word of the query; none for a blank query. */
    public List<StreamInfoItem> search(String query) {
        if (query.trim().isEmpty()) return Collections.emptyList();
        String[] words = query.trim().toLowerCase().split("\\s+");
        List<StreamInfoItem> found = new ArrayList<>();
        JSONArray videos = root.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            String text = (video.optString("title") + " " + video.optString("uploader")).toLowerCase();
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) found.add(item(video));
        }
        return found;
    }

    public JSONObject video(String id) throws IOException {
        return find("videos", id);
    }

    public JSONObject playlist(String id) throws IOException {
        return find("playlists", id);
    }

    public StreamInfoItem item(JSONObject video) {
        return new StreamInfoItem(
                YoutubeStreamLinkHandlerFactory.getInstance().getUrl(video.optString("id")),
                video.optString("title"),
                video.optString("uploader"),
                images(video),
                video.optLong("duration"),
                video.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM);
    }

    public static List<Image> images(JSONObject video) {
        String thumbnail = video.optString("thumbnail", "");
        if (thumbnail.isEmpty()) return Collections.emptyList();
        return Collections.singletonList(new Image(thumbnail, 360));
    }

    private JSONObject find(String kind, String id) throws IOException {
        JSONArray list = root.optJSONArray(kind);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (id.equals(entry.optString("id"))) return entry;
        }
        throw new IOException("Not available: " + id);
    }
}
