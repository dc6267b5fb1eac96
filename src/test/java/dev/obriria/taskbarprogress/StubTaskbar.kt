package dev.obriria.taskbarprogress

import java.awt.Frame
import java.io.File
import org.junit.jupiter.api.Assertions.fail

/** Reads what reached the stand-in taskbar, and sets the system and the launcher's environment. */
object StubTaskbar {

    /**
     * TASKBAR_STUB_LOG must be set; a null path makes File throw when this object is first used.
     */
    private val log = File(System.getenv("TASKBAR_STUB_LOG"))

    fun lineCount(): Int = lines().size

    private fun lines(): List<String> = if (log.exists()) log.readLines() else emptyList()

    /** Runs [block] and gives its result with the lines it wrote. */
    fun <T> record(block: () -> T): Pair<T, List<String>> {
        val before = lineCount()
        // Only lines appended after the count was taken are returned.
        return block() to lines().drop(before)
    }

    /** Waits (bounded) until [count] more lines than [before] have reached the stand-in. */
    fun awaitLines(before: Int, count: Int): List<String> {
        // Polls every 10 ms and fails after five seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (lineCount() < before + count) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("expected $count lines: ${lines().drop(before)}")
            Thread.sleep(10)
        }
        return lines().drop(before)
    }

    /** Runs [block] with `os.name` set to [os]. */
    fun <T> on(os: String, block: () -> T): T {
        // Platform.current reads os.name on every access, so the change applies inside block;
        // finally restores it even when block throws.
        val saved = System.getProperty("os.name")
        System.setProperty("os.name", os)
        try {
            return block()
        } finally {
            System.setProperty("os.name", saved)
        }
    }

    /** A displayable AWT window, which the stand-in names `window <name>`. */
    fun window(name: String): Frame = Frame(name).apply {
        this.name = name
        pack()
    }

    @Suppress("UNCHECKED_CAST")
    fun setEnv(name: String, value: String?) {
        val env = System.getenv()
        // getenv() returns an unmodifiable view; this writes to its field m, the map behind it, so
        // later getenv calls see the change.
        val map = env.javaClass.getDeclaredField("m").apply { isAccessible = true }.get(env) as MutableMap<String, String>
        if (value == null) map.remove(name) else map[name] = value
    }
}
