/*
 * Tests TaskbarProgress against a native library that writes one log line per call, each starting
 * with the entry it reached: a window name, an hwnd, the Dock or a desktop file.
 * StubTaskbar.record captures the lines a call writes, and `on` swaps `os.name`, so one JVM checks
 * Windows, macOS and Linux in turn. assertLines matches lines one to one with fragments, and
 * assertShows also requires the call to return true. TaskbarProgress.linuxDesktopFilename is
 * shared static state, so it and the launcher variables are cleared before each test.
 */
package dev.obriria.taskbarprogress

import dev.obriria.taskbarprogress.StubTaskbar.on
import dev.obriria.taskbarprogress.StubTaskbar.record
import dev.obriria.taskbarprogress.TaskbarProgress.AttentionType
import dev.obriria.taskbarprogress.TaskbarProgress.State
import java.awt.Window
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each value is picked so Platform's prefix match lands on the intended system: "windows 11"
 * starts with "windows", and "mac os x" starts with "mac".
 */
const val WINDOWS = "Windows 11"
const val MACOS = "Mac OS X"
const val LINUX = "Linux"

/** Asserts that [lines] are one line a fragment, each naming [entry] and holding its fragment. */
fun assertLines(lines: List<String>, entry: String, vararg fragments: String) {
    // The count is checked before zip, because zip would silently drop extra lines; the message
    // shows the full list.
    assertEquals(fragments.size, lines.size, "$lines")
    lines.zip(fragments).forEach { (line, fragment) ->
        assertTrue(line.startsWith("$entry: ") && fragment in line, "'$line' should show '$fragment' for $entry")
    }
}

/** Runs [call], which must succeed, and asserts what it wrote as [assertLines] does. */
fun assertShows(entry: String, vararg fragments: String, call: () -> Boolean) {
    // The call's result is asserted only after its lines, so a failing call still reports what it
    // wrote.
    val (ok, lines) = record(call)
    assertLines(lines, entry, *fragments)
    assertTrue(ok)
}

class TaskbarProgressTest {

    @BeforeEach
    fun forgetDesktopFile() {
        // A set name wins over the launcher variables, so a name left over from another test would
        // hide what the environment gives.
        TaskbarProgress.linuxDesktopFilename = null
        // setEnv edits the process environment map through reflection, so these removals are seen
        // by later System.getenv calls in the same JVM.
        StubTaskbar.setEnv("GIO_LAUNCHED_DESKTOP_FILE", null)
        StubTaskbar.setEnv("BAMF_DESKTOP_FILE_HINT", null)
    }

    /** Runs [block] on Windows, macOS and Linux for a window and a desktop file named [name]. */
    private fun onEachSystem(name: String, block: (window: Window, entry: String) -> Unit) {
        // One window is shared by all three systems; entry is the prefix each system's lines must
        // start with.
        val window = StubTaskbar.window(name)
        TaskbarProgress.linuxDesktopFilename = "$name.desktop"
        listOf(WINDOWS to "window $name", MACOS to "dock", LINUX to "desktop $name.desktop").forEach { (os, entry) ->
            on(os) { block(window, entry) }
        }
        window.dispose()
    }

    @Test
    fun `isAvailable where the bridge is loaded, on Linux only with a desktop file`() {
        // Linux is false here because the BeforeEach cleared both the set name and the launcher
        // variables, so no desktop file is known.
        assertEquals(listOf(true, true, false), listOf(WINDOWS, MACOS, LINUX).map { on(it) { TaskbarProgress.isAvailable() } })
        TaskbarProgress.linuxDesktopFilename = "available.desktop"
        assertTrue(on(LINUX) { TaskbarProgress.isAvailable() })
    }

    @Test
    fun `setProgress sends whole hundredths`() = onEachSystem("progress") { window, entry ->
        assertShows(entry, "progress 45/100") { TaskbarProgress.setProgress(window, 0.456) }
    }

    @Test
    fun `setProgress clamps to 0 to 1 and truncates`() = on(MACOS) {
        // 1.7 clamps to 100, -0.3 and NaN go to 0, and 0.999 truncates to 99. The handle form is
        // used because on macOS any handle reaches the Dock.
        mapOf(1.7 to "100/100", -0.3 to "0/100", Double.NaN to "0/100", 0.999 to "99/100").forEach { (value, shown) ->
            assertShows("dock", "progress $shown") { TaskbarProgress.setProgressForHwnd(0, value) }
        }
    }

    @Test
    fun `setState sends the state's flag`() = onEachSystem("state") { window, entry ->
        mapOf(State.NO_PROGRESS to 0, State.INDETERMINATE to 1, State.NORMAL to 2, State.ERROR to 4, State.PAUSED to 8)
            .forEach { (state, flag) -> assertShows(entry, "state $flag") { TaskbarProgress.setState(window, state) } }
    }

    @Test
    fun `show calls set the state first, then the value, hide only the state`() = onEachSystem("show") { window, entry ->
        assertShows(entry, "state 2", "progress 50/100") { TaskbarProgress.showProgress(window, 0.5) }
        assertShows(entry, "state 4", "progress 100/100") { TaskbarProgress.showError(window) }
        assertShows(entry, "state 8", "progress 25/100") { TaskbarProgress.showPaused(window, 0.25) }
        // showIndeterminate writes only the state line, so no value goes out.
        assertShows(entry, "state 1") { TaskbarProgress.showIndeterminate(window) }
        // hideProgress writes one line with state 0, and that line still reports the 25/100 left
        // by showPaused.
        assertShows(entry, "progress 25/100, state 0") { TaskbarProgress.hideProgress(window) }
    }

    @Test
    fun `the value is skipped when the state call fails`() {
        // A Frame that is never packed or shown has no native window, so on Windows the state call
        // is refused.
        val hidden = java.awt.Frame().apply { name = "hidden" }
        val (ok, lines) = on(WINDOWS) { record { TaskbarProgress.showPaused(hidden) } }
        // Only the refused state line appears, so showPaused sent no value once the state failed,
        // and it returned false.
        assertLines(lines, "window hidden", "setProgressState refused")
        assertEquals(false, ok)
    }

    @Test
    fun `requestAttention sets attention and stopAttention ends it`() = onEachSystem("attention") { window, entry ->
        assertShows(entry, "attention 1") { TaskbarProgress.requestAttention(window) }
        assertShows(entry, "attention 0") { TaskbarProgress.stopAttention(window) }
    }

    @Test
    fun `macOS cancels the latest request by its id, once`() = on(MACOS) {
        val first = record { TaskbarProgress.requestAttentionForHwnd(0) }.second.single()
        // The next request is expected to carry the id one above the first, so the Dock log is
        // read for ids.
        val next = Regex("requestAttention (\\d+)").find(first)!!.groupValues[1].toInt() + 1
        assertShows("dock", "requestAttention $next ->") { TaskbarProgress.requestAttentionForHwnd(0, AttentionType.CRITICAL) }
        assertShows("dock", "cancelAttention $next ->") { TaskbarProgress.stopAttentionForHwnd(0) }
        // A second stop with nothing pending writes no line at all, since no fragments means zero
        // expected lines.
        assertShows("dock") { TaskbarProgress.stopAttentionForHwnd(0) }
        // A request stored while stopAttention cancels the one before stays to be cancelled
        val window = java.awt.Frame()
        repeat(100) {
            TaskbarProgress.requestAttention(window)
            // The barrier releases both threads together, so each round makes a request race a
            // stopAttention.
            val together = CyclicBarrier(2)
            val request = thread { together.await(); TaskbarProgress.requestAttention(window) }
            together.await()
            TaskbarProgress.stopAttention(window)
            request.join()
            TaskbarProgress.stopAttention(window)
            // After both stops, the next line must still show attention 0, so no request stored
            // during the race is left uncancelled.
            assertShows("dock", "attention 0") { TaskbarProgress.setStateForHwnd(0, State.NO_PROGRESS) }
        }
    }

    @Test
    fun `the handle forms reach the handle's entry`() {
        TaskbarProgress.linuxDesktopFilename = "handle.desktop"
        // Only Windows names the entry by the number 4242; macOS and Linux ignore it.
        listOf(WINDOWS to "hwnd 4242", MACOS to "dock", LINUX to "desktop handle.desktop").forEach { (os, entry) ->
            on(os) {
                assertShows(entry, "progress 45/100") { TaskbarProgress.setProgressForHwnd(4242, 0.456) }
                assertShows(entry, "state 8") { TaskbarProgress.setStateForHwnd(4242, State.PAUSED) }
                assertShows(entry, "attention 1") { TaskbarProgress.requestAttentionForHwnd(4242) }
                assertShows(entry, "attention 0") { TaskbarProgress.stopAttentionForHwnd(4242) }
            }
        }
    }

    @Test
    fun `the Linux desktop file comes from the launcher, and a set name wins`() = on(LINUX) {
        StubTaskbar.setEnv("GIO_LAUNCHED_DESKTOP_FILE", "/usr/share/applications/gio-app.desktop")
        StubTaskbar.setEnv("BAMF_DESKTOP_FILE_HINT", "/opt/app/bamf-app.desktop")
        // With both variables set, GIO_LAUNCHED_DESKTOP_FILE is used, and only the file name is
        // kept from its path.
        assertShows("desktop gio-app.desktop", "10/100") { TaskbarProgress.setProgressForHwnd(0, 0.1) }
        StubTaskbar.setEnv("GIO_LAUNCHED_DESKTOP_FILE", null)
        // With the GIO variable removed, the BAMF hint is used.
        assertShows("desktop bamf-app.desktop", "20/100") { TaskbarProgress.setProgressForHwnd(0, 0.2) }
        // A set name overrides both variables.
        TaskbarProgress.linuxDesktopFilename = "set-app.desktop"
        assertShows("desktop set-app.desktop", "30/100") { TaskbarProgress.setProgressForHwnd(0, 0.3) }
    }

    @Test
    fun `every call is false on Linux without a desktop file, and on any other system`() {
        val window = StubTaskbar.window("nowhere")
        // "SunOS" matches no prefix, so Platform gives Other.
        for (os in listOf(LINUX, "SunOS")) {
            val calls = on(os) {
                record {
                    listOf(
                        TaskbarProgress.isAvailable(),
                        TaskbarProgress.setProgress(window, 0.5),
                        TaskbarProgress.setState(window, State.NORMAL),
                        TaskbarProgress.requestAttention(window),
                        TaskbarProgress.stopAttention(window),
                        TaskbarProgress.setProgressForHwnd(1, 0.5),
                        TaskbarProgress.setStateForHwnd(1, State.NORMAL),
                        TaskbarProgress.requestAttentionForHwnd(1),
                        TaskbarProgress.stopAttentionForHwnd(1),
                    )
                }
            }
            // Nine false results and no log lines show that no native call was made on either
            // system.
            assertEquals(List(9) { false } to emptyList<String>(), calls, os)
        }
        window.dispose()
    }
}
