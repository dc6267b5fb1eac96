package dev.obriria.taskbarprogress

import java.awt.Window

/**
 * Progress operations by combined value and state, for a window or a raw native handle. Every call
 * goes through [TaskbarProgress]; the window and handle forms of an operation do the same steps.
 */
object TaskbarProgressNative {

    /**
     * Each constant carries the TaskbarProgress.State whose flag is sent.
     */
    enum class ProgressState(internal val state: TaskbarProgress.State) {
        NONE(TaskbarProgress.State.NO_PROGRESS),
        NORMAL(TaskbarProgress.State.NORMAL),
        INDETERMINATE(TaskbarProgress.State.INDETERMINATE),
        ERROR(TaskbarProgress.State.ERROR),
        PAUSED(TaskbarProgress.State.PAUSED),
    }

    /** A progress value from 0 to 1 shown in [state]; NONE and ERROR show no value. */
    data class ProgressValue(val value: Double, val state: ProgressState = ProgressState.NORMAL)

    /**
     * Sends the value only; the entry's state is left as it was.
     */
    fun setProgressValue(window: Window, value: Double): Boolean = TaskbarProgress.setProgress(window, value)

    fun setProgressPaused(window: Window, value: Double): Boolean =
        setProgressValueState(window, ProgressValue(value, ProgressState.PAUSED))

    /**
     * Unlike NONE and ERROR, INDETERMINATE still sends the value once the state is set.
     */
    fun setProgressIndeterminate(window: Window, value: Double): Boolean =
        setProgressValueState(window, ProgressValue(value, ProgressState.INDETERMINATE))

    fun setProgressNone(window: Window): Boolean = TaskbarProgress.setState(window, ProgressState.NONE.state)

    fun setProgressError(window: Window): Boolean = TaskbarProgress.setState(window, ProgressState.ERROR.state)

    fun setProgressValueState(window: Window, value: ProgressValue): Boolean =
        applyValueState(value, { TaskbarProgress.setState(window, it) }, { TaskbarProgress.setProgress(window, it) })

    /**
     * `and` does not short-circuit, so the state is cleared even when zeroing the value fails; the
     * result is true only when both succeed.
     */
    fun clearProgress(window: Window): Boolean =
        TaskbarProgress.setProgress(window, 0.0) and setProgressNone(window)

    fun setHandleProgressValue(handle: Long, value: Double): Boolean =
        TaskbarProgress.setProgressForHwnd(handle, value)

    fun setHandleProgressState(handle: Long, state: ProgressState): Boolean =
        TaskbarProgress.setStateForHwnd(handle, state.state)

    fun setHandleProgressValueState(handle: Long, value: ProgressValue): Boolean = applyValueState(
        value, { TaskbarProgress.setStateForHwnd(handle, it) }, { TaskbarProgress.setProgressForHwnd(handle, it) },
    )

    /**
     * As in clearProgress, both calls always run.
     */
    fun clearHandleProgress(handle: Long): Boolean =
        setHandleProgressValue(handle, 0.0) and setHandleProgressState(handle, ProgressState.NONE)

    // The state goes first; the value follows only when the state call succeeded and the state shows one.
    private inline fun applyValueState(
        value: ProgressValue,
        setState: (TaskbarProgress.State) -> Boolean,
        setValue: (Double) -> Boolean,
    ): Boolean {
        if (!setState(value.state.state)) return false
        // For NONE and ERROR the result is the state call's alone, and value.value is ignored.
        return value.state == ProgressState.NONE || value.state == ProgressState.ERROR || setValue(value.value)
    }
}
