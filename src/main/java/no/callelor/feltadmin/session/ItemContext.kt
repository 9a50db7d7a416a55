package no.callelor.feltadmin.session

/** Stand-in for the session's item context; PageItemBuilder only takes it. */
class ItemContext
