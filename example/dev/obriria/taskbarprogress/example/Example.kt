/*
 * Opens an AWT frame, calls every TaskbarProgress operation on it and on raw handle 1, and prints
 * each call with its result. It then drives ProgressDispatcher through one WindowHandle, first
 * holding the frame and then a Tao window with handle 1. Dispatcher calls only queue work, so
 * `queued` pauses after each one to let the background thread's native output appear near the line
 * that caused it. The frame is disposed at the end.
 */
package dev.obriria.taskbarprogress.example

import dev.obriria.taskbarprogress.TaskbarProgress
import dev.obriria.taskbarprogress.TaskbarProgress.State
import dev.obriria.taskbarprogress.TaskbarProgressNative.ProgressState
import dev.obriria.taskbarprogress.TaskbarProgressNative.ProgressValue
import dev.obriria.taskbarprogress.dispatch.ProgressDispatcher
import dev.obriria.taskbarprogress.dispatch.setTaskbarProgressError
import dev.obriria.window.WindowHandle
import dev.obriria.window.tao.TaoWindow
import java.awt.Frame

/**
 * Opens a window and runs each taskbar operation, printing every call with its result. The native
 * library prints what reached the taskbar entry.
 */
fun main() {
    // The frame is shown so it has a native window; the tests show that a frame never packed or
    // shown gets its Windows state call refused.
    val window = Frame("Taskbar progress example").apply {
        name = "example"
        setSize(360, 120)
        isVisible = true
    }
    fun call(text: String, result: Boolean) = println("$text = $result")

    // A dispatcher call returns at once; its lines follow from the background thread.
    fun queued(text: String, result: Boolean) {
        call(text, result)
        // The 200 ms pause is a fixed wait, not a check that the queued call has run, so a slower
        // background thread can still interleave its output with later lines.
        Thread.sleep(200)
    }

    call("isAvailable()", TaskbarProgress.isAvailable())
    call("setProgress(window, 0.456)", TaskbarProgress.setProgress(window, 0.456))
    // State.entries goes through every state in declaration order, one setState call each.
    State.entries.forEach { call("setState(window, $it)", TaskbarProgress.setState(window, it)) }
    call("showProgress(window, 0.5)", TaskbarProgress.showProgress(window, 0.5))
    call("showError(window)", TaskbarProgress.showError(window))
    call("showIndeterminate(window)", TaskbarProgress.showIndeterminate(window))
    call("showPaused(window)", TaskbarProgress.showPaused(window))
    call("hideProgress(window)", TaskbarProgress.hideProgress(window))
    call("requestAttention(window)", TaskbarProgress.requestAttention(window))
    call("stopAttention(window)", TaskbarProgress.stopAttention(window))
    // These calls pass raw handle 1; per the tests, only Windows uses the number, while macOS and
    // Linux reach the Dock or the desktop file whatever it is.
    call("setProgressForHwnd(1, 0.75)", TaskbarProgress.setProgressForHwnd(1, 0.75))
    call("setStateForHwnd(1, PAUSED)", TaskbarProgress.setStateForHwnd(1, State.PAUSED))
    call("requestAttentionForHwnd(1)", TaskbarProgress.requestAttentionForHwnd(1))
    call("stopAttentionForHwnd(1)", TaskbarProgress.stopAttentionForHwnd(1))

    // The handle first holds only the frame, so the first pass of the loop goes through the
    // Compose window.
    val handle = WindowHandle(WindowHandle.Windows(composeWindow = window))
    for (holds in listOf("Compose window", "Tao window")) {
        // hold replaces everything the handle holds, so the frame is dropped; this matters because
        // a Compose window wins over a Tao window when both are held.
        if (holds == "Tao window") handle.hold(WindowHandle.Windows(taoWindow = TaoWindow(1)))
        println("-- ProgressDispatcher, the handle holding a $holds")
        queued("setProgressValue(handle, 0.3)", ProgressDispatcher.setProgressValue(handle, 0.3))
        queued("setProgressPaused(handle, 0.4)", ProgressDispatcher.setProgressPaused(handle, 0.4))
        queued("setProgressIndeterminate(handle)", ProgressDispatcher.setProgressIndeterminate(handle))
        queued("setProgressNone(handle)", ProgressDispatcher.setProgressNone(handle))
        queued("setProgressError(handle)", ProgressDispatcher.setProgressError(handle))
        val value = ProgressValue(0.6, ProgressState.NORMAL)
        queued("setProgressState(handle, $value)", ProgressDispatcher.setProgressState(handle, value))
        queued("clearProgress(handle)", ProgressDispatcher.clearProgress(handle))
        queued("setTaskbarProgressError(handle)", setTaskbarProgressError(handle))
    }
    window.dispose()
}
