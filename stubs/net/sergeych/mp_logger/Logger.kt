// Stand-in for net.sergeych's mp_logger, which no registry here serves: only the members this project calls.
package net.sergeych.mp_logger

interface Loggable { val logTag: String }

open class LogTag(override val logTag: String) : Loggable

private fun Loggable.log(level: String, text: String) = System.err.println("$level $logTag: $text")

fun Loggable.debug(text: () -> String) = log("DEBUG", text())

fun Loggable.info(text: () -> String) = log("INFO", text())

fun Loggable.warning(text: () -> String) = log("WARNING", text())

fun Loggable.exception(report: () -> Pair<String, Throwable>) =
    report().let { (text, t) -> log("ERROR", "$text: $t") }
