package dev.obriria.taskbarprogress.linux

/**
 * JNI bridge to the launcher entry named by a desktop file. Every native call returns 0 on success.
 */
object NativeLinuxTaskbarBridge {

    private val loaded: Boolean = try {
        System.loadLibrary("taskbarprogress")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    fun isLoaded(): Boolean = loaded

    external fun nativeSetProgress(desktopFilename: String, current: Long, max: Long): Int

    external fun nativeSetProgressState(desktopFilename: String, flag: Int): Int

    external fun nativeSetUrgent(desktopFilename: String, urgent: Boolean): Int
}
