// Stand-in for media3's MediaSession (the system's media controls are a host that cannot be had here). The
// system's part is verbinden (a controller connects) and befehlSenden (it sends a custom command).
package androidx.media3.session

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class MediaSession private constructor(
    val player: Player, val sessionActivity: PendingIntent?,
    mediaButtonPreferences: List<CommandButton>, private val callback: Callback
) {
    var mediaButtonPreferences: ImmutableList<CommandButton> = ImmutableList.copyOf(mediaButtonPreferences); private set
    internal var freigabe: (() -> Unit)? = null

    fun setMediaButtonPreferences(mediaButtonPreferences: List<CommandButton>) {
        // Only stored here, so controllers that are already connected keep the list from their
        // ConnectionResult. media3 also sends the new preferences to connected controllers.
        this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences)
    }

    fun release() { freigabe?.invoke(); freigabe = null }

    /** The system's part: a controller connects, and the session answers through its callback. */
    fun verbinden(controller: ControllerInfo): ConnectionResult = callback.onConnect(this, controller)

    /** The system's part: a connected controller sends a custom command. */
    fun befehlSenden(controller: ControllerInfo, command: SessionCommand, args: Bundle = Bundle.EMPTY) =
        callback.onCustomCommand(this, controller, command, args)

    class Builder(context: Context, private val player: Player) {
        private var activity: PendingIntent? = null
        private var knoepfe: List<CommandButton> = ImmutableList.of()
        private var callback: Callback = object : Callback {}
        fun setSessionActivity(pendingIntent: PendingIntent) = apply { activity = pendingIntent }
        fun setMediaButtonPreferences(mediaButtonPreferences: List<CommandButton>) = apply { knoepfe = mediaButtonPreferences }
        fun setCallback(callback: Callback) = apply { this.callback = callback }
        // Any number of sessions may be built here, while media3's build throws
        // IllegalStateException when a session with the same id already exists.
        fun build() = MediaSession(player, activity, knoepfe, callback)
    }

    interface Callback {
        fun onConnect(session: MediaSession, controller: ControllerInfo): ConnectionResult =
            ConnectionResult.AcceptedResultBuilder(session).build()

        fun onCustomCommand(
            session: MediaSession, controller: ControllerInfo, customCommand: SessionCommand, args: Bundle
        ): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
    }

    class ControllerInfo(val packageName: String)

    class ConnectionResult private constructor(
        val availableSessionCommands: SessionCommands, val mediaButtonPreferences: ImmutableList<CommandButton>
    ) {
        class AcceptedResultBuilder(session: MediaSession) {
            private var befehle = DEFAULT_SESSION_COMMANDS
            private var knoepfe = session.mediaButtonPreferences
            fun setAvailableSessionCommands(commands: SessionCommands) = apply { befehle = commands }
            fun setMediaButtonPreferences(mediaButtonPreferences: List<CommandButton>) =
                apply { knoepfe = ImmutableList.copyOf(mediaButtonPreferences) }
            fun build() = ConnectionResult(befehle, knoepfe)
        }

        companion object {
            /**
             * Empty here, while media3's default grants all of its predefined session commands.
             */
            val DEFAULT_SESSION_COMMANDS = SessionCommands.Builder().build()
        }
    }
}

class SessionCommand(val customAction: String, val customExtras: Bundle)

class SessionCommands private constructor(private val befehle: Set<String>) {
    fun contains(command: SessionCommand) = command.customAction in befehle
    fun buildUpon() = Builder(befehle)

    class Builder internal constructor(befehle: Set<String>) {
        private val befehle = befehle.toMutableSet()
        constructor() : this(emptySet())
        fun add(command: SessionCommand) = apply { befehle += command.customAction }
        fun build() = SessionCommands(befehle.toSet())
    }
}

class SessionResult(val resultCode: Int) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_NOT_SUPPORTED = -6
    }
}

/** A button of the media controls; [icon] is one of media3's icon constants. */
class CommandButton private constructor(val icon: Int, val displayName: CharSequence, val sessionCommand: SessionCommand?) {
    class Builder(private val icon: Int) {
        private var name: CharSequence = ""
        private var befehl: SessionCommand? = null
        fun setDisplayName(displayName: CharSequence) = apply { name = displayName }
        fun setSessionCommand(sessionCommand: SessionCommand) = apply { befehl = sessionCommand }
        /**
         * Builds without any command here, while media3's build throws when neither a session
         * command nor a player command is set.
         */
        fun build() = CommandButton(icon, name, befehl)
    }
    companion object {
        const val ICON_HEART_FILLED = 0xfe87d
        const val ICON_HEART_UNFILLED = 0xe87d
    }
}
