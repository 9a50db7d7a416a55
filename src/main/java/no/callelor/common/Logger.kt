/*
 * Debug and warn lines go to standard output, while errors go to standard error with the
 * throwable's toString after the message.
 */
package no.callelor.common

/** Writes log lines to the console as "level/tag: message". */
object Logger {
    fun debug(tag: String, message: String) = println("D/$tag: $message")

    fun warn(tag: String, message: String) = println("W/$tag: $message")

    fun error(tag: String, message: String, throwable: Throwable) = System.err.println("E/$tag: $message: $throwable")
}
