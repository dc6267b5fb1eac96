/*
 * Tests ProgressDispatcher, which queues each call on a background thread and returns true once it
 * is queued, so the tests wait for log lines with StubTaskbar.awaitLines instead of reading them
 * at once. A handle's Compose window is reached by window, and its Tao window by native handle on
 * Windows or by desktop file on Linux. When both are held, the Compose window wins, and a handle
 * with neither gives false without queuing anything.
 */
package dev.obriria.taskbarprogress.dispatch

import dev.obriria.taskbarprogress.LINUX
import dev.obriria.taskbarprogress.StubTaskbar
import dev.obriria.taskbarprogress.StubTaskbar.on
import dev.obriria.taskbarprogress.TaskbarProgress
import dev.obriria.taskbarprogress.TaskbarProgressNative.ProgressState
import dev.obriria.taskbarprogress.TaskbarProgressNative.ProgressValue
import dev.obriria.taskbarprogress.WINDOWS
import dev.obriria.taskbarprogress.assertLines
import dev.obriria.window.WindowHandle
import dev.obriria.window.tao.TaoWindow
import java.awt.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProgressDispatcherTest {

    @AfterEach
    fun forgetDesktopFile() {
        // The desktop file name is static and would leak into other test classes.
        TaskbarProgress.linuxDesktopFilename = null
    }

    /** Makes all seven calls, each queued at once, and gives the results. */
    private fun dispatchAll(handle: WindowHandle): List<Boolean> = listOf(
        ProgressDispatcher.setProgressValue(handle, 0.3),
        ProgressDispatcher.setProgressPaused(handle, 0.4),
        ProgressDispatcher.setProgressIndeterminate(handle),
        ProgressDispatcher.setProgressNone(handle),
        ProgressDispatcher.setProgressError(handle),
        ProgressDispatcher.setProgressState(handle, ProgressValue(0.6, ProgressState.NORMAL)),
        ProgressDispatcher.clearProgress(handle),
    )

    /** What the seven calls show, in call order; a ProgressValue shows its state before its value. */
    private val allSeven = arrayOf(
        "progress 30/100, state 0", "progress 30/100, state 8", "progress 40/100, state 8",
        "progress 40/100, state 1", "progress 100/100, state 1", "progress 100/100, state 0",
        "progress 100/100, state 4", "progress 100/100, state 2", "progress 60/100, state 2",
        "progress 0/100, state 2", "progress 0/100, state 0",
    )

    private fun handle(compose: Window? = null, tao: TaoWindow? = null) = WindowHandle(WindowHandle.Windows(compose, tao))

    /** Runs [calls], which must all be queued, and waits for [count] lines from the background thread. */
    private fun dispatched(count: Int, calls: () -> List<Boolean>): List<String> {
        val before = StubTaskbar.lineCount()
        // true only means queued, and all calls must be queued before any line is awaited.
        assertTrue(calls().all { it })
        // Waits at most 5 seconds for the expected number of new lines, failing with what did
        // arrive.
        return StubTaskbar.awaitLines(before, count)
    }

    private fun assertAllSevenReach(os: String, handle: WindowHandle, entry: String) = on(os) {
        // The seven calls write 1, 2, 2, 1, 1, 2 and 2 lines, eleven in all. The paused,
        // indeterminate, state and clear calls each write two lines.
        assertLines(dispatched(allSeven.size) { dispatchAll(handle) }, entry, *allSeven)
    }

    @Test
    fun `the seven calls reach a Compose window in call order`() {
        assertAllSevenReach(WINDOWS, handle(StubTaskbar.window("compose")), "window compose")
    }

    @Test
    fun `the seven calls reach a Tao window by its native handle`() {
        TaskbarProgress.linuxDesktopFilename = "tao.desktop"
        // TaoWindow() has handle 0, yet on Linux it still reaches the desktop file, because Linux
        // does not use the handle.
        assertAllSevenReach(LINUX, handle(tao = TaoWindow()), "desktop tao.desktop")
        // On Windows the Tao window is reached through its native handle, 7007.
        assertAllSevenReach(WINDOWS, handle(tao = TaoWindow(7007)), "hwnd 7007")
    }

    @Test
    fun `setTaskbarProgressError puts the window into the error state`() = on(WINDOWS) {
        val lines = dispatched(1) { listOf(setTaskbarProgressError(handle(StubTaskbar.window("error")))) }
        // The error call writes one line, with state 4.
        assertLines(lines, "window error", "setProgressState -> progress 0/0, state 4")
    }

    @Test
    fun `a handle with no window gives false`() {
        // Eight results: the seven dispatcher calls plus setTaskbarProgressError, all false for an
        // empty handle.
        assertEquals(List(8) { false }, dispatchAll(handle()) + setTaskbarProgressError(handle()))
    }

    @Test
    fun `the Compose window wins over the Tao window`() = on(WINDOWS) {
        val both = handle(StubTaskbar.window("both"), TaoWindow(8008))
        // The line names the Compose window, not hwnd 8008.
        assertLines(dispatched(1) { listOf(ProgressDispatcher.setProgressValue(both, 0.5)) }, "window both", "50/100")
    }

    @Test
    fun `a Tao window without a handle on Windows makes no native call`() = on(WINDOWS) {
        // A direct call with handle 0 returns false on Windows.
        assertFalse(TaoWindowProgress.setProgressValue(TaoWindow(0), 0.5))
        // A later call on the same thread marks that the earlier ones have run.
        val lines = dispatched(1) {
            // Through the dispatcher, the calls for handle 0 still return true because they are
            // queued. Only the 9009 line is expected, so those calls wrote nothing.
            dispatchAll(handle(tao = TaoWindow(0))) + ProgressDispatcher.setProgressValue(handle(tao = TaoWindow(9009)), 0.5)
        }
        assertLines(lines, "hwnd 9009", "progress 50/100")
    }
}
