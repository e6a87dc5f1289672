// Stand-in for media3's ExoPlayer (the player is a device that cannot be had here): a real playlist and state
// machine whose position runs with Android's clock; nothing is loaded or decoded, so it is never buffering and
// has no error.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor(looper: Looper) : Player {

    /** The settings only a real audio device would act on are taken and dropped. */
    class Builder(context: Context) {
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = this
        fun setWakeMode(wakeMode: Int) = this
        fun setSeekBackIncrementMs(seekBackIncrementMs: Long) = this
        fun setSeekForwardIncrementMs(seekForwardIncrementMs: Long) = this
        /**
         * build may be called more than once here, while media3's Builder throws on a second call.
         */
        fun build() = ExoPlayer(Looper.myLooper() ?: Looper.getMainLooper())
    }

    /**
     * Calls are not checked for their thread here, while media3's ExoPlayer throws
     * IllegalStateException when used off its application looper. The end-of-item callback still
     * runs on that looper.
     */
    private val handler = Handler(looper)
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val items = mutableListOf<MediaItem>()
    private var index = 0
    private var state = Player.STATE_IDLE
    private var wunsch = false
    private var pauseAmEnde = false
    private var amEndeGehalten = false
    private var positionMs = 0L                  // the position at the time stand
    private var stand = 0L                       // SystemClock.elapsedRealtime() of positionMs

    override var playWhenReady: Boolean
        get() = wunsch
        set(value) = aendern { wunsch = value }
    override val isPlaying get() = wunsch && state == Player.STATE_READY
    val playbackState get() = state
    var repeatMode = Player.REPEAT_MODE_OFF
    var volume = 1f
        set(value) { field = value.coerceIn(0f, 1f) }
    val playerError: PlaybackException? get() = null

    override val mediaItemCount get() = items.size
    override val currentMediaItem get() = items.getOrNull(index)
    val currentMediaItemIndex get() = index
    /**
     * Read from the item's metadata here, while media3 takes the duration from the loaded media.
     * So an item without durationMs gives TIME_UNSET, gets no end callback and plays on without
     * end.
     */
    val duration get() = currentMediaItem?.mediaMetadata?.durationMs ?: C.TIME_UNSET
    val currentPosition: Long
        get() {
            val p = if (isPlaying) positionMs + SystemClock.elapsedRealtime() - stand else positionMs
            return if (duration == C.TIME_UNSET) p else p.coerceAtMost(duration)
        }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    fun prepare() = aendern {
        if (state == Player.STATE_IDLE) state = if (index < items.size) Player.STATE_READY else Player.STATE_ENDED
    }
    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }
    fun stop() = aendern { state = Player.STATE_IDLE }
    fun setPauseAtEndOfMediaItems(pauseAtEndOfMediaItems: Boolean) { pauseAmEnde = pauseAtEndOfMediaItems }

    fun seekTo(positionMs: Long) = seekTo(index, positionMs)
    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (mediaItemIndex !in items.indices) return
        aendern(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
            index = mediaItemIndex; this.positionMs = positionMs.coerceAtLeast(0); amEndeGehalten = false
            if (state == Player.STATE_ENDED) state = Player.STATE_READY
        }
    }
    fun seekToNextMediaItem() {
        val naechster = if (index + 1 < items.size) index + 1 else if (repeatMode == Player.REPEAT_MODE_ALL) 0 else -1
        if (naechster >= 0) seekTo(naechster, 0)
    }
    /** The previous item when within the first 3 s of this one and there is one, else the start of this one. */
    fun seekToPrevious() {
        if (items.isEmpty()) return
        val voriger = if (index > 0) index - 1 else if (repeatMode == Player.REPEAT_MODE_ALL) items.size - 1 else -1
        seekTo(if (voriger >= 0 && currentPosition <= 3000) voriger else index, 0)
    }

    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) = aendern {
        items.clear(); items += mediaItems
        // Nothing is checked here. media3 throws IllegalSeekPositionException for a startIndex
        // outside a non-empty list, and starts at the default position for C.TIME_UNSET; this code
        // stores that value as the position.
        index = startIndex; positionMs = startPositionMs; amEndeGehalten = false
        if (state != Player.STATE_IDLE) state = if (index < items.size) Player.STATE_READY else Player.STATE_ENDED
    }
    fun addMediaItems(mediaItems: List<MediaItem>) = addMediaItems(items.size, mediaItems)
    fun addMediaItems(index: Int, mediaItems: List<MediaItem>) = aendern {
        if (items.isNotEmpty() && index <= this.index) this.index += mediaItems.size
        items.addAll(index, mediaItems)
    }
    /** Removing the current item moves on to the item that takes its place, else to the end. */
    fun removeMediaItems(fromIndex: Int, toIndex: Int) = aendern {
        val bis = toIndex.coerceAtMost(items.size)
        if (fromIndex >= bis) return@aendern
        items.subList(fromIndex, bis).clear()
        if (index >= bis) index -= bis - fromIndex
        else if (index >= fromIndex) {
            index = fromIndex; positionMs = 0
            if (index >= items.size) { index = 0; if (state != Player.STATE_IDLE) state = Player.STATE_ENDED }
        }
    }
    fun clearMediaItems() = removeMediaItems(0, items.size)

    /**
     * Runs one change: the position is taken first, and afterwards the listeners hear of a new current item
     * (or of [wiederholt], the same item again), a new state, a new playWhenReady (for [wunschGrund]) and a new
     * isPlaying, in media3's order.
     */
    private inline fun aendern(
        grund: Int = Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, wiederholt: Boolean = false,
        wunschGrund: Int = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, f: () -> Unit
    ) {
        val altItem = currentMediaItem; val altState = state; val altWunsch = wunsch; val altSpielt = isPlaying
        positionMs = currentPosition; stand = SystemClock.elapsedRealtime()
        f()
        handler.removeCallbacks(ende)
        if (isPlaying && duration != C.TIME_UNSET) handler.postDelayed(ende, (duration - currentPosition).coerceAtLeast(0))
        val item = currentMediaItem
        if (wiederholt || item !== altItem) listeners.forEach { it.onMediaItemTransition(item, grund) }
        if (state != altState) listeners.forEach { it.onPlaybackStateChanged(state) }
        if (wunsch != altWunsch) listeners.forEach { it.onPlayWhenReadyChanged(wunsch, wunschGrund) }
        if (isPlaying != altSpielt) listeners.forEach { it.onIsPlayingChanged(isPlaying) }
    }

    /** The current item has played to its end. */
    private val ende = Runnable {
        if (pauseAmEnde && !amEndeGehalten) { aendern(wunschGrund = Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) { wunsch = false; amEndeGehalten = true }; return@Runnable }
        amEndeGehalten = false
        val auto = Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
        val wieder = Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
        when {
            repeatMode == Player.REPEAT_MODE_ONE -> aendern(wieder, true) { positionMs = 0 }
            index + 1 < items.size -> aendern(auto) { index++; positionMs = 0 }
            repeatMode == Player.REPEAT_MODE_ALL -> aendern(if (items.size == 1) wieder else auto, true) { index = 0; positionMs = 0 }
            else -> aendern { state = Player.STATE_ENDED }
        }
    }
}
