package dev.obriria.taskbarprogress.macos

import dev.obriria.taskbarprogress.NativeTaskbarLibrary

/**
 * JNI bridge to the application's Dock icon. Every native call returns 0 on success.
 */
object NativeMacOsTaskbarBridge {

    fun isLoaded(): Boolean = NativeTaskbarLibrary.loaded

    /**
     * No window argument: the progress applies to the app's one Dock icon.
     */
    external fun nativeSetDockProgress(current: Long, max: Long): Int

    external fun nativeSetDockState(flag: Int): Int

    // Returns the id of the request, negative when it fails.
    external fun nativeRequestAttention(type: Int): Int

    /**
     * Takes an id returned by nativeRequestAttention; TaskbarProgress only passes non-negative
     * ids.
     */
    external fun nativeCancelAttention(id: Int)
}
