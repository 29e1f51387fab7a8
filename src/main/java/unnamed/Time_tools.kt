/*
 * Reads the system clock afresh on each call and returns the current moment as an Instant.
 */
package unnamed

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

fun Now():Instant = Clock.System.now()
