// Stand-in for media3's MediaItem and MediaMetadata (the player is a device that cannot be had here).
package androidx.media3.common

import android.net.Uri
import android.os.Bundle

/**
 * MediaItem and MediaMetadata compare by identity here, unlike media3's, which compare their
 * fields.
 */
class MediaItem private constructor(val mediaId: String, val localConfiguration: LocalConfiguration?, val mediaMetadata: MediaMetadata) {
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var metadata = MediaMetadata.Builder().build()
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it) }, metadata)
    }
}

class MediaMetadata private constructor(b: Builder) {
    val title = b.title
    val artist = b.artist
    val artworkUri = b.artworkUri
    val durationMs = b.durationMs

    /** Keeps what the player and the notification read; the rest only a system browser would show. */
    class Builder {
        internal var title: CharSequence? = null
        internal var artist: CharSequence? = null
        internal var artworkUri: Uri? = null
        internal var durationMs: Long? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setSubtitle(subtitle: CharSequence?) = this
        fun setAlbumTitle(albumTitle: CharSequence?) = this
        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }
        fun setIsPlayable(isPlayable: Boolean?) = this
        fun setIsBrowsable(isBrowsable: Boolean?) = this
        fun setMediaType(mediaType: Int?) = this
        fun setExtras(extras: Bundle?) = this
        fun setDurationMs(durationMs: Long?) = apply { this.durationMs = durationMs }
        fun build() = MediaMetadata(this)
    }

    companion object {
        const val MEDIA_TYPE_MUSIC = 1
    }
}
