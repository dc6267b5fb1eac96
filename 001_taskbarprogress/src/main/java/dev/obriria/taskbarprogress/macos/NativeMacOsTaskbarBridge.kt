package dev.obriria.taskbarprogress.macos

/**
 * JNI bridge to the application's Dock icon. Every native call returns 0 on success.
 */
object NativeMacOsTaskbarBridge {

    private val loaded: Boolean = try {
        System.loadLibrary("taskbarprogress")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    fun isLoaded(): Boolean = loaded

    external fun nativeSetDockProgress(current: Long, max: Long): Int

    external fun nativeSetDockState(flag: Int): Int

    // Returns the id of the request, negative when it fails.
    external fun nativeRequestAttention(type: Int): Int

    external fun nativeCancelAttention(id: Int)
}
