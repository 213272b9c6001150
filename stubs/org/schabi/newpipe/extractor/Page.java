/*
 * Stand-in for NewPipe Extractor, which no registry here serves: just the members MelteRio Auto
 * calls, written from those callers. It reads a catalogue of videos and playlists served over HTTP
 * (see Catalogue and the README), fetched through the Downloader handed to NewPipe.init.
 */
package org.schabi.newpipe.extractor;

/** Where the next page of a list starts; here the index of its first entry. */
public final class Page {
    private final String id;

    /**
     * The library's one-argument Page takes a URL, not an id.
     */
    public Page(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static boolean isValid(Page page) {
        return page != null && page.id != null && !page.id.isEmpty();
    }
}
