// Stand-in for the VPN core's SetupOptions (see Libclash.kt): its home dir, log file and error file.
package io.clash.libclash

class SetupOptions {
    internal var homeDir = ""
    internal var logFile = ""
    internal var errorFile = ""

    fun setHomeDir(dir: String) {
        homeDir = dir
    }

    fun setLogFile(file: String) {
        logFile = file
    }

    fun setErrorFile(file: String) {
        errorFile = file
    }
}
