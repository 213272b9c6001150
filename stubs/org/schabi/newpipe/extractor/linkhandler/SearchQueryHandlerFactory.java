/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.Collections;
import java.util.List;

public final class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query) {
        return fromQuery(query, Collections.emptyList(), "");
    }

    /** The catalogue has videos only, so every content filter finds the same ones. */
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        // Drops the sort filter and builds no search URL, unlike the library.
        return new SearchQueryHandler(query, contentFilters);
    }
}
