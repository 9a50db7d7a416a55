/*
 * The properties are read once per instance as UTF-8 text. A missing file makes construction
 * throw, and a key absent from the file gives a null that the declared String return rejects with
 * an exception.
 */
package no.callelor.common.model.text

import java.util.Properties
import resources.StringResource

/** Serves the app's strings, read from strings.properties on the classpath. */
class ServiceHost {
    private val strings = Properties().apply {
        ServiceHost::class.java.getResourceAsStream("/strings.properties")!!.reader().use { load(it) }
    }

    fun getString(resource: StringResource): String = strings.getProperty(resource.key)
}
