package dev.obriria.window

import dev.obriria.window.tao.TaoWindow
import java.awt.Window

/**
 * A handle for an application window, which may be backed by a Compose (AWT) window, a Tao window,
 * or neither; what it holds can be replaced while the handle lives.
 */
class WindowHandle(@Volatile private var held: Windows = Windows()) {

    /** What a handle holds at one moment; a Compose Desktop window is a [java.awt.Window]. */
    class Windows(private val composeWindow: Window? = null, private val taoWindow: TaoWindow? = null) {
        fun composeWindow(): Window? = composeWindow

        fun taoWindow(): TaoWindow? = taoWindow
    }

    /**
     * Returns one Windows snapshot, so both windows read from it belong to the same hold.
     */
    fun windows(): Windows = held

    fun hold(windows: Windows) {
        // Replaces both windows at once; passing Windows() leaves the handle holding neither.
        held = windows
    }
}
