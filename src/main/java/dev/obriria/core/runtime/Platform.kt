/*
 * Maps the `os.name` system property to a platform by its lowercased prefix ("windows", "mac",
 * "linux"), giving Other for anything else or a missing property. Tests switch systems by changing
 * that property.
 */
package dev.obriria.core.runtime

enum class Platform {
    Windows,
    MacOS,
    Linux,
    Other;

    companion object {
        /**
         * Read from the `os.name` system property on every access.
         */
        val current: Platform
            get() {
                val osName = System.getProperty("os.name", "").lowercase()
                return when {
                    osName.startsWith("windows") -> Windows
                    osName.startsWith("mac") -> MacOS
                    osName.startsWith("linux") -> Linux
                    else -> Other
                }
            }
    }
}
