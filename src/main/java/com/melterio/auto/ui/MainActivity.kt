/*
 * Runs the phone screen: without an activated licence it hands over to LicenseActivity, otherwise
 * it lists songs from a search, a pasted link, the favourites or a folder in one RecyclerView and
 * sends the listed songs to MusicPlaybackService. A MediaController to that service is built in
 * onStart and released in onStop, and the mini player is refreshed from it. Lookups run in
 * lifecycleScope coroutines through one SearchRepository, and every listing goes through
 * showSongs, so adapter.currentList is always the list that playFrom queues.
 */
package com.melterio.auto.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.melterio.auto.R
import com.melterio.auto.data.db.PlaylistEntity
import com.melterio.auto.data.model.Song
import com.melterio.auto.license.LicenseManager
import com.melterio.auto.service.MusicPlaybackService
import com.melterio.auto.worker.CacheWorkScheduler
import com.melterio.auto.youtube.SearchRepository
import kotlinx.coroutines.launch

/** Search, pasted links, favourites and folders, and the mini player of the playback service. */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so it is never built when onCreate leaves early for the licence screen.
     */
    internal val repository by lazy { SearchRepository() }
    /** The folder whose songs are listed, if any. */
    internal var browsingFolderId: String? = null

    /**
     * A tap plays the whole listed list from that song, the favourite button opens the folder
     * sheet instead of toggling at once, and the download button flips the song's offline wish.
     */
    private val adapter = SongAdapter(
        onClick = { song -> playFrom(song) },
        onFavoriteClick = { song -> showFavoriteFolderSheet(song) },
        onDownloadClick = { song -> toggleOffline(song) },
    )
    /**
     * Set in onCreate only after the licence check; everything that uses them runs after the
     * layout is in place.
     */
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * The future is kept so onStop can release the connection even while it is pending; controller
     * stays null until it connects, and the button handlers call it through ?. so a tap before
     * then does nothing.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an activation the activity starts LicenseActivity and finishes before any layout
        // is set; the return keeps the views and listeners below from being set up.
        if (!LicenseManager.isActivated(this)) {
            startActivity(Intent(this, LicenseActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The server refresh runs in the background and is not waited for, so the screen shows at
        // once with the activation already checked.
        lifecycleScope.launch { LicenseManager.refreshFromServer(this@MainActivity) }

        statusText = view(R.id.statusText)
        progressBar = view(R.id.progressBar)
        view<RecyclerView>(R.id.resultsList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
        }
        val searchInput = view<EditText>(R.id.searchInput)
        view<View>(R.id.searchButton).setOnClickListener { search(searchInput.text.toString()) }
        view<View>(R.id.pasteUrlButton).setOnClickListener { loadPastedLink() }
        view<View>(R.id.prevButton).setOnClickListener { controller?.seekToPrevious() }
        view<View>(R.id.nextButton).setOnClickListener { controller?.seekToNext() }
        // Decides on playWhenReady, the requested state, not isPlaying, so a track that is still
        // buffering gets paused instead of being told again to play.
        view<View>(R.id.playPauseButton).setOnClickListener {
            controller?.let { if (it.playWhenReady) it.pause() else it.play() }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart still runs after onCreate called finish(); this check keeps an unlicensed launch
        // from connecting to the playback service.
        if (isFinishing) return
        val token = SessionToken(this, ComponentName(this, MusicPlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // directExecutor runs the listener on the thread that completes the future. A failed
        // connection leaves controller null; a working one gets the ControllerListener and an
        // immediate mini-player update, so the current track shows without waiting for a change
        // event.
        future.addListener({
            controller = runCatching { future.get() }.getOrNull()?.also {
                it.addListener(ControllerListener(this))
                updateMiniPlayer()
            }
        }, MoreExecutors.directExecutor())
    }

    override fun onStop() {
        // releaseFuture disconnects the controller, or drops a connection that is still pending;
        // clearing both fields turns the buttons and updateMiniPlayer into no-ops until the next
        // onStart.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_favorites -> { showFavoritesMenu(); true }
        R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * requireViewById throws when the id is not in the layout, so a wrong id fails at once instead
     * of giving a null view; T comes from the assignment or the type argument.
     */
    private fun <T : View> view(id: Int): T = ActivityCompat.requireViewById(this, id)

    internal fun showSongs(songs: List<Song>) {
        adapter.submitList(songs)
    }

    /** Replaces the listed copy of the song with the updated one. */
    internal fun applySongUpdate(song: Song) {
        // Mapping keeps the song's place in the list; if no listed song has this id, the list
        // stays as it was.
        adapter.submitList(adapter.currentList.map { if (it.id == song.id) song else it })
    }

    /**
     * Returns at once when not connected. A missing title falls back to the now_playing string and
     * a missing artist to empty; the icon follows isPlaying, so while a track buffers it shows
     * play.
     */
    internal fun updateMiniPlayer() {
        val player = controller ?: return
        val metadata = player.mediaMetadata
        view<TextView>(R.id.nowPlayingTitle).text = metadata.title ?: getString(R.string.now_playing)
        view<TextView>(R.id.nowPlayingArtist).text = metadata.artist ?: ""
        view<ImageButton>(R.id.playPauseButton)
            .setImageResource(if (player.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    private fun search(query: String) = runWithProgress(R.string.searching) {
        // A failed search is treated like an empty one: the list is cleared and no_results is
        // shown.
        val songs = runCatching { repository.searchYouTube(query) }.getOrDefault(emptyList())
        showSongs(songs)
        statusText.text = if (songs.isEmpty()) getString(R.string.no_results) else ""
    }

    private fun loadPastedLink() {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // Only the first clip item is used, coerced to text; an empty clipboard gives an empty
        // string, which is still passed to loadFromUrl.
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
            ?.toString()?.trim().orEmpty()
        runWithProgress(R.string.extracting) {
            val result = runCatching { repository.loadFromUrl(text) }.getOrNull()
            // A failed load shows error_search and leaves the current list and folder marker as
            // they were.
            if (result == null) {
                statusText.text = getString(R.string.error_search)
                return@runWithProgress
            }
            // The loaded list is not a folder, so the folder marker is cleared; the status gets
            // the title and song count, so a link with 12 songs reports its title and 12.
            browsingFolderId = null
            showSongs(result.songs)
            statusText.text = getString(R.string.playlist_loaded, result.title, result.songs.size)
        }
    }

    /**
     * Shows the spinner and status message, then runs block in lifecycleScope; the finally hides
     * the spinner even when block throws or the coroutine is cancelled. The status is left to
     * block, so its last message stays.
     */
    private fun runWithProgress(statusRes: Int, block: suspend () -> Unit) {
        progressBar.visibility = View.VISIBLE
        statusText.text = getString(statusRes)
        lifecycleScope.launch {
            try {
                block()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun playFrom(song: Song) {
        val songs = adapter.currentList
        // Sends the ids of the whole list with the tapped song's index: tapping the third of five
        // rows queues all five and starts at index 2. The service is started with an intent, not
        // through the controller.
        startService(MusicPlaybackService.playSongsIntent(this, songs.map { it.id }, songs.indexOf(song)))
    }

    private fun toggleOffline(song: Song) {
        lifecycleScope.launch {
            // The updated song replaces its row; turning the wish on also enqueues an immediate
            // run of the cache worker instead of waiting for the periodic one, while turning it
            // off only updates the row and shows the toast.
            val updated = repository.toggleWantOffline(song)
            applySongUpdate(updated)
            if (updated.wantOffline) CacheWorkScheduler.enqueueNow(this@MainActivity)
            Toast.makeText(
                this@MainActivity,
                if (updated.wantOffline) R.string.queued_offline else R.string.removed_offline,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /** "Favourites" and every folder, checked as the song stands; saving applies the choices. */
    internal fun showFavoriteFolderSheet(song: Song) {
        lifecycleScope.launch {
            val folders = repository.listFolders()
            val inFolders = repository.folderIdsForSong(song.id)
            val isFavorite = repository.getFavoriteSongs().any { it.id == song.id }
            // Slot 0 is Favourites and slot i is folders[i - 1]: with folders A and B, checked is
            // [favourite, in A, in B]. The dialog writes each tick straight into this array, and
            // Save hands the same array on.
            val checked = BooleanArray(folders.size + 1) { i ->
                if (i == 0) isFavorite else folders[i - 1].id in inFolders
            }
            val names = arrayOf(getString(R.string.favorites)) + folders.map { it.title }
            // Save starts a new coroutine for saveFavoriteFolders with the ticks as they stand;
            // Create folder closes this sheet and asks for a name, passing the song on.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.favorites_add_to)
                .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(R.string.save) { _, _ ->
                    lifecycleScope.launch { saveFavoriteFolders(song, checked, folders) }
                }
                .setNeutralButton(R.string.create_folder) { _, _ -> askFolderName(song) }
                .show()
        }
    }

    /**
     * The typed name goes unchanged, with the song, to createFolderAndReopen; only Save acts, so
     * dismissing the dialog creates nothing.
     */
    private fun askFolderName(song: Song) {
        val input = EditText(this).apply { setHint(R.string.create_folder_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.create_folder)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                lifecycleScope.launch { createFolderAndReopen(input.text.toString(), song) }
            }
            .show()
    }

    /** Favourites first, then each folder with its own actions. */
    private fun showFavoritesMenu() {
        lifecycleScope.launch {
            val folders = repository.listFolders()
            val names = arrayOf(getString(R.string.favorites)) + folders.map { it.title }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.favorites_folders_title)
                .setItems(names) { _, which ->
                    if (which == 0) {
                        lifecycleScope.launch {
                            browsingFolderId = null
                            showSongs(repository.getFavoriteSongs())
                        }
                    } else {
                        showFolderActions(folders[which - 1])
                    }
                }
                .show()
        }
    }

    /**
     * Actions by index: 0 lists the folder, 1 asks for a new name prefilled with the current
     * title, anything else asks for confirmation before deleting.
     */
    private fun showFolderActions(folder: PlaylistEntity) {
        val actions = arrayOf(getString(R.string.view_folder), getString(R.string.rename_folder), getString(R.string.delete_folder))
        AlertDialog.Builder(this)
            .setTitle(folder.title)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> lifecycleScope.launch {
                        // The folder marker is set before its songs load, so it already names the
                        // folder while the lookup runs.
                        browsingFolderId = folder.id
                        showSongs(repository.getFolderSongs(folder.id))
                    }
                    1 -> {
                        // renameFolderFromInput gets the field itself, read only once Save is
                        // tapped.
                        val input = EditText(this).apply { setText(folder.title) }
                        AlertDialog.Builder(this)
                            .setTitle(R.string.rename_folder)
                            .setView(input)
                            .setPositiveButton(R.string.save) { _, _ ->
                                lifecycleScope.launch { renameFolderFromInput(folder, input) }
                            }
                            .show()
                    }
                    else -> AlertDialog.Builder(this)
                        .setMessage(getString(R.string.delete_folder_confirm, folder.title))
                        .setPositiveButton(R.string.delete_folder) { _, _ ->
                            lifecycleScope.launch { deleteFolderAndRefresh(folder) }
                        }
                        .show()
                }
            }
            .show()
    }
}
