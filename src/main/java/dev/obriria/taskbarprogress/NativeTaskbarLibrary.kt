package dev.obriria.taskbarprogress

/**
 * The one native taskbar library behind all three bridges; an absent library leaves it unloaded.
 */
internal object NativeTaskbarLibrary {

    /**
     * Loaded once, when this object is first used; a failed load is not retried, so isLoaded stays
     * false.
     */
    val loaded: Boolean = try {
        System.loadLibrary("taskbarprogress")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }
}
