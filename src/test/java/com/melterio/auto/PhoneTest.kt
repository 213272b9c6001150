/*
 * Drives MainActivity end to end with an active licence and a running playback service. It covers
 * searching, pasting links, tapping rows to play, the favourites sheet and menu, and the download
 * button. Helpers type into views, click them, and wait for the progress bar to hide or the
 * adapter's list to change. Dialogs are always reached as the latest one shown. Results come from
 * CatalogueServer and are checked both on screen and in the database.
 */
package com.melterio.auto

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.melterio.auto.data.model.Song
import com.melterio.auto.service.MusicPlaybackService
import com.melterio.auto.ui.MainActivity
import com.melterio.auto.ui.SongAdapter
import com.melterio.auto.worker.CachePrefetchWorker
import com.melterio.auto.worker.OfflineAudioStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val server = CatalogueServer()
    private val app get() = MelteRioApp.instance
    private val db get() = app.database
    private lateinit var service: MusicPlaybackService
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        // The licence comes first, since without one MainActivity hands over to the licence screen
        // and finishes.
        activateLicence(app)
        // Started before the activity, because the tests feed intents to this service and read its
        // sessions.
        service = startPlaybackService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() {
        service.onDestroy()
        server.close()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.resultsList)!!
    /**
     * Reads the adapter's submitted list, so checks see the latest results even before any row is
     * laid out.
     */
    private fun listed() = (list.adapter as SongAdapter).currentList.map { it.id }
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun search(query: String) {
        activity.findViewById<EditText>(R.id.searchInput)!!.setText(query)
        click(R.id.searchButton)
        // The progress bar turning GONE marks the end of the search. Reading earlier could return
        // the previous list.
        waitFor { activity.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
    }

    /** A button of the listed row, once the list has laid its rows out. */
    private fun rowButton(position: Int, id: Int): View {
        // A RecyclerView only creates view holders once it is measured and laid out, so it is
        // given a 1080 by 1920 area here. Without this, findViewHolderForAdapterPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // An id of 0 returns the row itself, and any other id returns a view inside that row.
        return if (id == 0) row else row.findViewById(id)!!
    }

    /**
     * Only the most recent dialog is reached, so once one dialog opens another, these helpers act
     * on the new one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Each list entry as text, in the order the dialog shows them.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    /**
     * Acts as a tap on that position, checking or choosing the entry.
     */
    private fun AlertDialog.choose(position: Int) = listView.performItemClick(null, position, 0L)
    /**
     * Idling the main looper runs whatever the click posted, such as closing this dialog or
     * showing the next one.
     */
    private fun AlertDialog.press(button: Int) = getButton(button).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun AlertDialog.type(text: String) = editText(window!!.decorView)!!.setText(text)
    /**
     * Depth-first search that returns the first EditText under view, or null.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    @Test
    fun searchListsTheResultsAndABlankQueryFindsNothing() {
        search("road band")
        assertEquals(listOf("v1", "v2", "v3"), listed())
        search("   ")
        // A blank query must empty the list and show the no-results text.
        waitFor { listed().isEmpty() }
        assertEquals(app.getString(R.string.no_results), text(R.id.statusText))
    }

    private fun paste(link: String) {
        // The link goes on the system clipboard, which the paste button reads.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", link))
        click(R.id.pasteUrlButton)
        waitFor { activity.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
    }

    @Test
    fun aPastedPlaylistLinkIsListedAndSaved() = runBlocking {
        // A playlist link lists its songs in order and saves them under PL1, the list id in the
        // link.
        paste("https://www.youtube.com/playlist?list=PL1")
        assertEquals(listOf("v1", "v2"), listed())
        assertEquals("Loaded Road Trip (2 songs)", text(R.id.statusText))
        assertEquals(listOf("v1", "v2"), db.playlistSongDao().getSongsForPlaylist("PL1").map { it.id })
    }

    @Test
    fun aPastedWatchLinkListsAndSavesTheVideoAndAnUnknownOneFails() = runBlocking {
        // A watch link gives a one-song list saved under the video id, and the status shows Road
        // Band as the list's title.
        paste("https://www.youtube.com/watch?v=v2")
        assertEquals(listOf("Night Drive" to "Road Band"), (list.adapter as SongAdapter).currentList.map { it.title to it.artist })
        assertEquals("Loaded Road Band (1 songs)", text(R.id.statusText))
        val saved = db.playlistSongDao().getSongsForPlaylist("v2").single()
        assertEquals("Night Drive" to "Road Band", saved.title to saved.artist)
        // An unknown id in the short link form shows the search error and saves neither a
        // membership nor a song.
        paste("https://youtu.be/zz9")
        assertEquals(app.getString(R.string.error_search), text(R.id.statusText))
        assertTrue(db.playlistSongDao().getSongsForPlaylist("zz9").isEmpty() && db.songDao().getById("zz9") == null)
    }

    @Test
    fun aTappedSongPlaysFromThereAndTheMiniPlayerFollows() {
        search("road band")
        // Tapping row 1 sends every listed id with start index 1, not just the tapped song.
        rowButton(1, 0).performClick()
        // Other services may have been started first, so recorded intents are drained until the
        // play action appears.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.action == MusicPlaybackService.ACTION_PLAY_SONGS }
        assertEquals(MusicPlaybackService.ACTION_PLAY_SONGS, intent.action)
        assertEquals(listOf("v1", "v2", "v3"), intent.getStringArrayListExtra(MusicPlaybackService.EXTRA_SONG_IDS))
        assertEquals(1, intent.getIntExtra(MusicPlaybackService.EXTRA_START_INDEX, -1))
        // The start was only recorded, so the intent is handed to the running service by hand.
        service.onStartCommand(intent, 0, 1)
        val player: Player = service.sessions[0].player
        // Night Drive is v2, the second of three songs. Next moves to index 2, Short Clip, and
        // previous goes back to 1.
        waitFor { player.mediaItemCount == 3 && text(R.id.nowPlayingTitle) == "Night Drive" }
        assertEquals("Road Band", text(R.id.nowPlayingArtist))
        // Each press of play/pause flips playWhenReady.
        click(R.id.playPauseButton)
        waitFor { !player.playWhenReady }
        click(R.id.playPauseButton)
        waitFor { player.playWhenReady }
        click(R.id.nextButton)
        waitFor { player.currentMediaItemIndex == 2 && text(R.id.nowPlayingTitle) == "Short Clip" }
        click(R.id.prevButton)
        waitFor { player.currentMediaItemIndex == 1 }
    }

    @Test
    fun theFavouriteSheetSavesChoicesAndCreatesFolders() = runBlocking {
        // The folders exist before the search, so the sheet lists them.
        val work = activity.repository.createFolder("Work")
        val trips = activity.repository.createFolder("Trips")
        search("highway")
        rowButton(0, R.id.favoriteButton).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        // Favourites comes first, then folders by name, so Trips comes before Work although Work
        // was created first.
        assertEquals(listOf("Favourites", "Trips", "Work"), dialog().items())
        // Choosing 0 and 2 checks Favourites and Work. OK then saves exactly those, so v1 ends up
        // in Work only and is marked favourite.
        dialog().choose(0)
        dialog().choose(2)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitFor { runBlocking { activity.repository.folderIdsForSong("v1") == setOf(work.id) } }
        assertTrue(db.songDao().getById("v1")!!.isFavorite)
        assertFalse(activity.repository.isSongInFolder(trips.id, "v1"))

        val sheet = dialog()
        // The neutral button opens a name dialog. Once it is confirmed, a new sheet replaces the
        // old one, with Road sorted in. The earlier choices stay checked: Favourites at 0 and
        // Work, now at 3.
        sheet.press(AlertDialog.BUTTON_NEUTRAL)
        dialog().type("Road")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // The !== check waits for a new sheet, and the listView check skips the name dialog, which
        // has no list.
        waitFor { dialog() !== sheet && dialog().listView != null && dialog().items().size == 4 }
        assertEquals(listOf("Favourites", "Road", "Trips", "Work"), dialog().items())
        assertTrue(dialog().listView.isItemChecked(0) && dialog().listView.isItemChecked(3))
        assertFalse(dialog().listView.isItemChecked(1))
    }

    @Test
    fun theFavouritesMenuListsOpensRenamesAndDeletesFolders() = runBlocking {
        val repository = activity.repository
        // The data is set through the repository directly: v1 as a favourite and v2 in the Trips
        // folder.
        repository.setFavoriteFlag(Song("v1", "Highway Song", "Road Band", null), true)
        val folder = repository.createFolder("Trips")
        repository.setInFolder(Song("v2", "Night Drive", "Road Band", null), folder.id, true)
        // Waits until the menu dialog is showing with Favourites first, since the latest dialog
        // may still be an earlier one.
        fun menu(position: Int) {
            shadowOf(activity).clickMenuItem(R.id.action_favorites)
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().items().firstOrNull() == "Favourites" }
            dialog().choose(position)
        }
        menu(0)
        waitFor { listed() == listOf("v1") }
        // Entry 1 is Trips, which opens an action list in which 0 opens the folder, 1 renames it
        // and 2 deletes it.
        menu(1)
        dialog().choose(0)
        waitFor { listed() == listOf("v2") }
        menu(1)
        dialog().choose(1)
        dialog().type("Road trips")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitFor { runBlocking { db.playlistDao().getById(folder.id)?.title == "Road trips" } }
        menu(1)
        dialog().choose(2)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Deleting the folder on screen also empties the list shown.
        waitFor { runBlocking { db.playlistDao().getById(folder.id) == null } && listed().isEmpty() }
    }

    @Test
    fun theDownloadButtonMarksAndUnmarksForOffline() = runBlocking {
        search("highway")
        // Marking a song wants it offline and queues exactly one immediate prefetch run.
        rowButton(0, R.id.downloadButton).performClick()
        waitFor { runBlocking { db.songDao().getById("v1")?.wantOffline == true } }
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork(CachePrefetchWorker.WORK_NAME_NOW).get().size == 1 }
        // A 60,000-byte file and its cache entry are written directly, so the second tap has a
        // download to remove.
        val file = OfflineAudioStore.fileFor(app, "v1").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(60_000)) }
        db.songDao().updateCache("v1", file.path, 1L)
        rowButton(0, R.id.downloadButton).performClick()
        waitFor { runBlocking { db.songDao().getById("v1")?.localPath == null } }
        // Unmarking deletes the file and clears both the path and the offline wish.
        assertFalse(file.exists())
        assertFalse(db.songDao().getById("v1")!!.wantOffline)
    }
}
