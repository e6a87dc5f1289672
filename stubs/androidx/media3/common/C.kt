// Stand-in for media3's constants (the player is a device that cannot be had here), with media3's values.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val WAKE_MODE_NETWORK = 2
}

/** How the output is used; only a real audio device would act on it. */
class AudioAttributes private constructor() {
    class Builder {
        /**
         * The usage and content type are dropped here; media3 keeps them in the built attributes.
         */
        fun setUsage(usage: Int) = this
        fun setContentType(contentType: Int) = this
        fun build() = AudioAttributes()
    }
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
    }
}
