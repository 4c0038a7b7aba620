// Stand-in for the VPN core's StartOptions (see Libclash.kt): its config file and the two patches.
package io.clash.libclash

class StartOptions {
    internal var configFile = ""
    internal var configFilePatch = ""
    internal var configFilePatchFinal = ""

    fun setConfigFile(file: String) {
        configFile = file
    }

    fun setConfigFilePatch(file: String) {
        configFilePatch = file
    }

    fun setConfigFilePatchFinal(file: String) {
        configFilePatchFinal = file
    }
}
