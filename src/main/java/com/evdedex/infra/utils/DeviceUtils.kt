/*
 * Returns the fixed string "Android" as the operating system name.
 */
package com.evdedex.infra.utils

object DeviceUtils {
    /**
     * The operating system's name; its version is reported apart.
     */
    fun getOsName(): String = "Android"
}
