/*
 * Each row holds its cells as strings and its last update in Unix seconds. The index status may be
 * null.
 */
package no.callelor.feltadmin.domain

/** A page of a job's table, with the state of the search index at the time of the answer. */
data class TableResponse(val rows: List<TableRow>, val searchIndexStatus: SearchIndexStatus?)

data class TableRow(val cells: List<String>, val updatedUnixSeconds: Double)

data class SearchIndexStatus(val isIndexing: Boolean, val isComplete: Boolean)
