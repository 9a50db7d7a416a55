/*
 * Each getter builds a new StringResource on every read. StringResource has no equals, so compare
 * keys, not instances.
 */
package resources

/** The app's strings; ServiceHost reads each one's text by its key from strings.properties. */
object Strings

class StringResource(val key: String)

val Strings.notSet get() = StringResource("notSet")
val Strings.optionYes get() = StringResource("optionYes")
val Strings.optionNo get() = StringResource("optionNo")
val Strings.selectPrompt get() = StringResource("selectPrompt")
