package dev.obriria.taskbarprogress.dispatch

import dev.obriria.window.WindowHandle

/**
 * Puts the taskbar progress of the handle's window into the error state.
 * Returns false when the handle has no window.
 */
fun setTaskbarProgressError(handle: WindowHandle): Boolean =
    ProgressDispatcher.setProgressError(handle)
