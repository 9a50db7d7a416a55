/*
 * Only ResourceSuccess carries a value, so loading and error extend Resource<Nothing> and fit any
 * Resource<T>.
 */
package no.callelor.common.model

/** The state of a value being loaded: loading, loaded, or failed. */
sealed interface Resource<out T>

data class ResourceSuccess<out T>(val data: T) : Resource<T>

data object ResourceLoading : Resource<Nothing>

data class ResourceError(val throwable: Throwable) : Resource<Nothing>
