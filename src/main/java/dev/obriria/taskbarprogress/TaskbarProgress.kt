/*
 * Routes taskbar and dock progress, progress-state and attention requests to the native bridge for
 * the platform reported by Platform.current. A call returns true only when that bridge is loaded
 * and the native call reports success. Success means a 0 result, or a nonnegative request id for
 * macOS attention. Fractions are clamped to 0..1 and scaled to whole numbers out of PROGRESS_MAX.
 * Two pieces of state are shared across calls: the pending macOS attention id, which request
 * methods write and stop methods consume, and the Linux desktop filename, which every Linux call
 * must resolve before it checks the bridge.
 */
package dev.obriria.taskbarprogress

import dev.obriria.core.runtime.Platform
import dev.obriria.taskbarprogress.linux.LinuxDesktopFileDetector
import dev.obriria.taskbarprogress.linux.NativeLinuxTaskbarBridge
import dev.obriria.taskbarprogress.macos.NativeMacOsTaskbarBridge
import dev.obriria.taskbarprogress.windows.NativeWindowsTaskbarBridge
import java.awt.Window
import java.util.concurrent.atomic.AtomicInteger

object TaskbarProgress {

    /**
     * Denominator for every progress call; a fraction of 0.375 becomes (0.375 * 100).toLong() =
     * 37, because the value is truncated rather than rounded.
     */
    private const val PROGRESS_MAX = 100L

    // Id of the pending macOS attention request, -1 when none is pending
    private val macOsAttentionRequestId = AtomicInteger(-1)

    /**
     * Read on every Linux call through resolveDesktopFilename, and when non-null it takes
     * precedence over detection; it is volatile, so a value assigned on one thread is seen by
     * calls made on another.
     */
    @Volatile
    var linuxDesktopFilename: String? = null

    /**
     * The flag is passed unchanged to every bridge's state call; apart from NO_PROGRESS at 0, each
     * flag is a distinct power of two.
     */
    enum class State(internal val flag: Int) {
        NO_PROGRESS(0),
        INDETERMINATE(1),
        NORMAL(2),
        ERROR(4),
        PAUSED(8),
    }

    /**
     * nativeValue is sent only to the Windows and macOS attention calls; the Linux branches ignore
     * the type and just switch urgency on or off, and Windows stop calls pass 0 instead of either
     * value.
     */
    enum class AttentionType(internal val nativeValue: Int) {
        INFORMATIONAL(1),
        CRITICAL(2),
    }

    /**
     * On Linux a loaded bridge is not enough, because a desktop filename must also resolve,
     * matching the check every Linux branch below makes.
     */
    fun isAvailable(): Boolean = when (Platform.current) {
        Platform.Windows -> NativeWindowsTaskbarBridge.isLoaded()
        Platform.MacOS -> NativeMacOsTaskbarBridge.isLoaded()
        Platform.Linux -> NativeLinuxTaskbarBridge.isLoaded() && resolveDesktopFilename() != null
        else -> false
    }

    fun setProgress(window: Window, value: Double): Boolean {
        // Out-of-range input is pinned, so 1.7 becomes 1.0 and sends 100 out of 100; NaN passes
        // coerceIn unchanged and then toLong turns it into 0.
        val clamped = value.coerceIn(0.0, 1.0)
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeWindowsTaskbarBridge.nativeSetProgress(window, current, PROGRESS_MAX) == 0
            }
            // The window is not used here, so the dock progress is shared by the whole application
            // and the last caller's value is the one shown.
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeMacOsTaskbarBridge.nativeSetDockProgress(current, PROGRESS_MAX) == 0
            }
            Platform.Linux -> {
                // The filename is resolved before the load check, so a missing filename returns
                // false even when the native library is loaded.
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeLinuxTaskbarBridge.nativeSetProgress(filename, current, PROGRESS_MAX) == 0
            }
            else -> false
        }
    }

    /**
     * Nothing needs clamping here; the enum flag goes straight to the bridge, and success is a
     * native result of 0.
     */
    fun setState(window: Window, state: State): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeSetProgressState(window, state.flag) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                NativeMacOsTaskbarBridge.nativeSetDockState(state.flag) == 0
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetProgressState(filename, state.flag) == 0
            }
            else -> false
        }
    }

    fun showProgress(window: Window, value: Double): Boolean {
        // The state is set before the value, and && short-circuits, so if the state call fails the
        // progress call is skipped and the result is false.
        return setState(window, State.NORMAL) && setProgress(window, value)
    }

    /**
     * The default value of 1.0 sends a full bar, 100 out of 100, together with the error state.
     */
    fun showError(window: Window, value: Double = 1.0): Boolean {
        return setState(window, State.ERROR) && setProgress(window, value)
    }

    /**
     * This changes only the state and sends no progress value.
     */
    fun showIndeterminate(window: Window): Boolean {
        return setState(window, State.INDETERMINATE)
    }

    fun showPaused(window: Window, value: Double = 1.0): Boolean {
        return setState(window, State.PAUSED) && setProgress(window, value)
    }

    /**
     * This sends the NO_PROGRESS flag 0 and leaves any attention request as it was.
     */
    fun hideProgress(window: Window): Boolean {
        return setState(window, State.NO_PROGRESS)
    }

    fun requestAttention(window: Window, type: AttentionType = AttentionType.INFORMATIONAL): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeRequestAttention(window, type.nativeValue) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                // The returned id is stored even when it is negative and overwrites any earlier
                // id, so only the latest request can be cancelled by stopAttention.
                val id = NativeMacOsTaskbarBridge.nativeRequestAttention(type.nativeValue)
                macOsAttentionRequestId.set(id)
                id >= 0
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetUrgent(filename, true) == 0
            }
            else -> false
        }
    }

    /**
     * Windows stops the request by sending type 0 through the same native call used to start it.
     */
    fun stopAttention(window: Window): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeRequestAttention(window, 0) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                // getAndSet reads and clears the id in one step, so two concurrent stops cancel a
                // given request at most once; the branch reports true even when nothing was
                // pending, and the cancel result is not checked.
                val id = macOsAttentionRequestId.getAndSet(-1)
                if (id >= 0) {
                    NativeMacOsTaskbarBridge.nativeCancelAttention(id)
                }
                true
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetUrgent(filename, false) == 0
            }
            else -> false
        }
    }

    /**
     * Only the Windows branch uses the raw handle; the macOS and Linux branches ignore hwnd and
     * behave exactly like setProgress with a Window.
     */
    fun setProgressForHwnd(hwnd: Long, value: Double): Boolean {
        val clamped = value.coerceIn(0.0, 1.0)
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeWindowsTaskbarBridge.nativeSetProgressByHwnd(hwnd, current, PROGRESS_MAX) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeMacOsTaskbarBridge.nativeSetDockProgress(current, PROGRESS_MAX) == 0
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                val current = (clamped * PROGRESS_MAX).toLong()
                NativeLinuxTaskbarBridge.nativeSetProgress(filename, current, PROGRESS_MAX) == 0
            }
            else -> false
        }
    }

    /**
     * The handle reaches only the Windows bridge; the other platforms send the same flag as
     * setState.
     */
    fun setStateForHwnd(hwnd: Long, state: State): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeSetProgressStateByHwnd(hwnd, state.flag) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                NativeMacOsTaskbarBridge.nativeSetDockState(state.flag) == 0
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetProgressState(filename, state.flag) == 0
            }
            else -> false
        }
    }

    /**
     * On macOS this shares the pending-id slot with requestAttention, so a request made through
     * either method replaces the other's stored id.
     */
    fun requestAttentionForHwnd(hwnd: Long, type: AttentionType = AttentionType.INFORMATIONAL): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeRequestAttentionByHwnd(hwnd, type.nativeValue) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                val id = NativeMacOsTaskbarBridge.nativeRequestAttention(type.nativeValue)
                macOsAttentionRequestId.set(id)
                id >= 0
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetUrgent(filename, true) == 0
            }
            else -> false
        }
    }

    /**
     * On macOS this clears whichever id was stored last, whether the request came through
     * requestAttention or requestAttentionForHwnd.
     */
    fun stopAttentionForHwnd(hwnd: Long): Boolean {
        return when (Platform.current) {
            Platform.Windows -> {
                if (!NativeWindowsTaskbarBridge.isLoaded()) return false
                NativeWindowsTaskbarBridge.nativeRequestAttentionByHwnd(hwnd, 0) == 0
            }
            Platform.MacOS -> {
                if (!NativeMacOsTaskbarBridge.isLoaded()) return false
                val id = macOsAttentionRequestId.getAndSet(-1)
                if (id >= 0) {
                    NativeMacOsTaskbarBridge.nativeCancelAttention(id)
                }
                true
            }
            Platform.Linux -> {
                val filename = resolveDesktopFilename() ?: return false
                if (!NativeLinuxTaskbarBridge.isLoaded()) return false
                NativeLinuxTaskbarBridge.nativeSetUrgent(filename, false) == 0
            }
            else -> false
        }
    }

    // Explicitly set filename wins over the detected one
    private fun resolveDesktopFilename(): String? {
        // A null result here, when nothing is set and detection finds nothing, makes every Linux
        // operation return false before the bridge is consulted.
        return linuxDesktopFilename ?: LinuxDesktopFileDetector.getDesktopFilename()
    }
}
