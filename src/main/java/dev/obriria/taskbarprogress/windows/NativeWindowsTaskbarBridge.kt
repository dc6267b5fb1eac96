package dev.obriria.taskbarprogress.windows

import dev.obriria.taskbarprogress.NativeTaskbarLibrary
import java.awt.Window

/**
 * JNI bridge to the Windows taskbar button (ITaskbarList3). Every native call returns 0 on success.
 */
object NativeWindowsTaskbarBridge {

    fun isLoaded(): Boolean = NativeTaskbarLibrary.loaded

    /**
     * The window forms take the AWT Window itself.
     */
    external fun nativeSetProgress(window: Window, current: Long, max: Long): Int

    external fun nativeSetProgressState(window: Window, flag: Int): Int

    // A type of 0 stops the flashing.
    external fun nativeRequestAttention(window: Window, type: Int): Int

    /**
     * The ByHwnd forms take a raw native handle for a window that has no AWT Window.
     */
    external fun nativeSetProgressByHwnd(hwnd: Long, current: Long, max: Long): Int

    external fun nativeSetProgressStateByHwnd(hwnd: Long, flag: Int): Int

    /**
     * As with nativeRequestAttention, a type of 0 stops the flashing.
     */
    external fun nativeRequestAttentionByHwnd(hwnd: Long, type: Int): Int
}
