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
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class PlaylistInfo {
    /** Videos a page holds, as YouTube serves a playlist. */
    private static final int PAGE_SIZE = 100;

    private final String id;
    private final String name;
    private final List<StreamInfoItem> relatedItems;
    private final Page nextPage;

    private PlaylistInfo(String id, String name, List<StreamInfoItem> relatedItems, Page nextPage) {
        this.id = id;
        this.name = name;
        this.relatedItems = relatedItems;
        this.nextPage = nextPage;
    }

    /** The playlist named by the URL's list= parameter, with the first page of its videos. */
    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException {
        // Ignores the service, which the library uses to pick its playlist extractor.
        InfoItemsPage<StreamInfoItem> first = getMoreItems(service, url, new Page("0"));
        String id = listId(url);
        return new PlaylistInfo(id, Catalogue.load().playlist(id).optString("name"), first.getItems(),
                first.getNextPage());
    }

    /** The page of the playlist's videos, in order, that starts at the page's index. */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws IOException {
        Catalogue catalogue = Catalogue.load();
        JSONArray videos = catalogue.playlist(listId(url)).optJSONArray("videos");
        int count = videos == null ? 0 : videos.length();
        // Takes the page id as a start index, where the library's pages carry a URL. An id that is
        // not a number throws NumberFormatException.
        int start = Integer.parseInt(page.getId());
        int end = Math.min(start + PAGE_SIZE, count);
        List<StreamInfoItem> items = new ArrayList<>();
        for (int i = start; i < end; i++) {
            items.add(catalogue.item(catalogue.video(videos.optString(i))));
        }
        return new InfoItemsPage<>(items, end < count ? new Page(String.valueOf(end)) : null);
    }

    private static String listId(String url) throws IOException {
        int start = url.indexOf("list=");
        if (start < 0) throw new IOException("Not a playlist link: " + url);
        return url.substring(start + 5).split("[&#]")[0];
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

    public Page getNextPage() {
        return nextPage;
    }
}
