package dev.obriria.taskbarprogress.linux

import dev.obriria.taskbarprogress.NativeTaskbarLibrary

/**
 * JNI bridge to the launcher entry named by a desktop file. Every native call returns 0 on success.
 */
object NativeLinuxTaskbarBridge {

    fun isLoaded(): Boolean = NativeTaskbarLibrary.loaded

    /**
     * current is out of max; TaskbarProgress always passes a max of 100.
     */
    external fun nativeSetProgress(desktopFilename: String, current: Long, max: Long): Int

    external fun nativeSetProgressState(desktopFilename: String, flag: Int): Int

    /**
     * true raises urgency on the desktop entry, false clears it.
     */
    external fun nativeSetUrgent(desktopFilename: String, urgent: Boolean): Int
}
