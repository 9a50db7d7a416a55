/*
 * A job's id, wrapped in a value class so it is passed as its string where the runtime allows.
 */
package no.callelor.feltadmin.model

@JvmInline
value class JobId(val value: String)
