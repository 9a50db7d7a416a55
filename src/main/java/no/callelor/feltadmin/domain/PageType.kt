package no.callelor.feltadmin.domain

/** The kind of page a table belongs to. */
@JvmInline
value class PageType(val id: String)
