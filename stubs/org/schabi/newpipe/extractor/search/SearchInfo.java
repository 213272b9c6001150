/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Catalogue;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class SearchInfo {
    private final List<StreamInfoItem> relatedItems;

    private SearchInfo(List<StreamInfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query) throws IOException {
        // Ignores the service and returns every match at once, without the library's next page.
        return new SearchInfo(Catalogue.load().search(query.getSearchString()));
    }

    public List<StreamInfoItem> getRelatedItems() {
        return relatedItems;
    }
}
