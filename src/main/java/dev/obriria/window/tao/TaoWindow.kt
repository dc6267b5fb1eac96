package dev.obriria.window.tao

/**
 * A native window created by Tao. [nativeHandle] is its native handle (the HWND on Windows), 0 when
 * it has none.
 */
class TaoWindow(val nativeHandle: Long = 0L)
