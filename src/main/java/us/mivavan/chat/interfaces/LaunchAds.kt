/*
 * Single no-argument hook, launch, whose behavior each implementer defines.
 */
package us.mivavan.chat.interfaces

interface LaunchAds {

    fun launch()
}
