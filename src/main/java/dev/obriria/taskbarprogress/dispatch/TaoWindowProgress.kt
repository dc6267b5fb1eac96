package dev.obriria.taskbarprogress.dispatch

import dev.obriria.core.runtime.Platform
import dev.obriria.taskbarprogress.TaskbarProgressNative
import dev.obriria.window.tao.TaoWindow

/**
 * Taskbar progress operations for Tao windows, using the window's native handle.
 *
 * On platforms other than Windows the handle passed on is always 0.
 */
object TaoWindowProgress {

    @JvmStatic
    fun setProgressValue(window: TaoWindow, value: Double): Boolean {
        // A null handle (a Windows window whose handle is 0) makes every operation return false
        // without calling native code.
        val handle = getWindowHandle(window) ?: return false
        return TaskbarProgressNative.setHandleProgressValue(handle, value)
    }

    @JvmStatic
    fun setProgressState(window: TaoWindow, state: TaskbarProgressNative.ProgressState): Boolean {
        val handle = getWindowHandle(window) ?: return false
        return TaskbarProgressNative.setHandleProgressState(handle, state)
    }

    @JvmStatic
    fun setProgressValueState(window: TaoWindow, value: TaskbarProgressNative.ProgressValue): Boolean {
        val handle = getWindowHandle(window) ?: return false
        return TaskbarProgressNative.setHandleProgressValueState(handle, value)
    }

    @JvmStatic
    fun clearProgress(window: TaoWindow): Boolean {
        val handle = getWindowHandle(window) ?: return false
        return TaskbarProgressNative.clearHandleProgress(handle)
    }

    /**
     * Get the native window handle for progress operations.
     * - Windows: the window's native handle, or null when it is 0
     * - other platforms: 0L
     */
    private fun getWindowHandle(window: TaoWindow): Long? = when (Platform.current) {
        // On Windows a handle of 0 is turned into null so callers skip the native call. On other
        // platforms 0L is returned and passed on, so the native call still runs.
        Platform.Windows -> window.nativeHandle.takeIf { it != 0L }
        else -> 0L
    }
}
