/*
 * Routes each taskbar progress call for a window handle to whichever native window the handle
 * holds, and does the native work on one shared background thread. Each public method looks up
 * both windows on the caller's thread. If neither exists it returns false; otherwise it queues one
 * task and returns true. Tasks run one at a time in the order they were submitted, so later calls
 * take effect after earlier ones. When a handle has both windows, the Compose window is used.
 */
package dev.obriria.taskbarprogress.dispatch

import dev.obriria.taskbarprogress.TaskbarProgressNative
import dev.obriria.window.WindowHandle
import java.util.concurrent.Executors

/**
 * Dispatches taskbar progress operations to a background thread.
 *
 * All calls return immediately; native work happens off the caller's thread.
 * Compose windows go through [TaskbarProgressNative], Tao windows through [TaoWindowProgress].
 * Each call returns false when the handle has neither kind of window.
 */
object ProgressDispatcher {

    /**
     * Marking the thread as a daemon means it never keeps the JVM alive, so tasks still queued at
     * exit may never run.
     */
    private fun newDaemonThread(runnable: Runnable): Thread =
        Thread(runnable, "nucleus-taskbar-progress").apply { isDaemon = true }

    /**
     * A single worker keeps tasks in submission order. The two-step Tao sequences in the paused
     * and indeterminate calls therefore never interleave with another call's work.
     */
    private val executor = Executors.newSingleThreadExecutor(::newDaemonThread)

    @JvmStatic
    fun setProgressValue(handle: WindowHandle, value: Double): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        // The same guard opens every method, and it is the only way to get false. After it, at
        // least one window is non-null.
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    TaskbarProgressNative.setProgressValue(composeWindow, value)
                } else {
                    // The guard lets this branch run only when composeWindow is null, which means
                    // taoWindow is non-null and the assertion holds.
                    TaoWindowProgress.setProgressValue(taoWindow!!, value)
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        // True means the task was queued, not that it succeeded. Errors inside the task, including
        // from the assertion, are caught and dropped, so callers never see the outcome.
        return true
    }

    @JvmStatic
    fun setProgressPaused(handle: WindowHandle, value: Double): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    TaskbarProgressNative.setProgressPaused(composeWindow, value)
                } else {
                    // Tao windows have no single paused call, so the state is set first and the
                    // value second.
                    val stateOk = TaoWindowProgress.setProgressState(
                        taoWindow!!, TaskbarProgressNative.ProgressState.PAUSED,
                    )
                    // The value is skipped when the state call returns false. TaoWindowProgress
                    // returns false, for example, on Windows when the native handle is 0.
                    if (stateOk) TaoWindowProgress.setProgressValue(taoWindow, value)
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }

    @JvmStatic
    fun setProgressIndeterminate(handle: WindowHandle): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    // Both branches pass a fixed value of 1.0 alongside the indeterminate state.
                    TaskbarProgressNative.setProgressIndeterminate(composeWindow, 1.0)
                } else {
                    val stateOk = TaoWindowProgress.setProgressState(
                        taoWindow!!, TaskbarProgressNative.ProgressState.INDETERMINATE,
                    )
                    if (stateOk) TaoWindowProgress.setProgressValue(taoWindow, 1.0)
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }

    @JvmStatic
    fun setProgressNone(handle: WindowHandle): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    TaskbarProgressNative.setProgressNone(composeWindow)
                } else {
                    // Only the state is set here, with no value call afterwards. Its return value
                    // is ignored because nothing follows it.
                    TaoWindowProgress.setProgressState(
                        taoWindow!!, TaskbarProgressNative.ProgressState.NONE,
                    )
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }

    @JvmStatic
    fun setProgressError(handle: WindowHandle): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    TaskbarProgressNative.setProgressError(composeWindow)
                } else {
                    TaoWindowProgress.setProgressState(
                        taoWindow!!, TaskbarProgressNative.ProgressState.ERROR,
                    )
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }

    @JvmStatic
    fun setProgressState(handle: WindowHandle, state: TaskbarProgressNative.ProgressValue): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    // Both backends take the ProgressValue object as is.
                    TaskbarProgressNative.setProgressValueState(composeWindow, state)
                } else {
                    TaoWindowProgress.setProgressValueState(taoWindow!!, state)
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }

    @JvmStatic
    fun clearProgress(handle: WindowHandle): Boolean {
        val composeWindow = handle.windows().composeWindow()
        val taoWindow = handle.windows().taoWindow()
        if (composeWindow == null && taoWindow == null) return false
        executor.submit(Runnable {
            try {
                if (composeWindow != null) {
                    // Each backend gets its own clear call rather than a NONE state. On the Tao
                    // path the result is discarded.
                    TaskbarProgressNative.clearProgress(composeWindow)
                } else {
                    TaoWindowProgress.clearProgress(taoWindow!!)
                }
            } catch (e: Throwable) {
                // Failures are ignored.
            }
        })
        return true
    }
}
