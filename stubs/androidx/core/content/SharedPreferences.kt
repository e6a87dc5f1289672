// Stand-in for androidx.core's SharedPreferences.edit extension (Google's Maven repository cannot be had here).
package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on one editor, then applies it (or commits it with [commit]). */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
