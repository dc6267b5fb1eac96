package dev.obriria.taskbarprogress.linux

import java.io.File

object LinuxDesktopFileDetector {

    /**
     * The file name (such as `myapp.desktop`) of the desktop file the launcher started the program
     * from, or null when the launcher named none.
     */
    fun getDesktopFilename(): String? {
        // GIO's variable wins when both are set; only the file name is kept, so /opt/app/x.desktop
        // gives x.desktop.
        val path = System.getenv("GIO_LAUNCHED_DESKTOP_FILE") ?: System.getenv("BAMF_DESKTOP_FILE_HINT")
        return path?.let { File(it).name }
    }
}
