// Stand-in for the app's Go client library, which can't be had here. It serves the rows handed
// to its constructor over numbered connections, and builds its search index over them in steps.
package goclient

import no.callelor.feltadmin.domain.PageType
import no.callelor.feltadmin.domain.SearchIndexStatus
import no.callelor.feltadmin.domain.TableResponse
import no.callelor.feltadmin.domain.TableRow
import no.callelor.feltadmin.model.JobId

/** The error of a request on a closed connection. */
class RequestCancelledException(message: String) : Exception(message)

open class GoClient(
    private val tables: Map<Pair<PageType, JobId>, List<TableRow>>,
    private val indexBatchSize: Int = 10
) {
    private val connections = mutableMapOf<Long, Boolean>() // id to whether it is open
    private val totalRows = tables.values.sumOf { it.size }
    private var indexedRows = 0

    /** Connections opened so far; the last one's id. */
    var openedConnections = 0L
        private set
    var closedConnections = 0L
        private set
    /** Connections handed out and not released yet. */
    val heldConnections: Set<Long> get() = connections.keys

    @Synchronized
    open fun openConnection(): Long = (++openedConnections).also { connections[it] = true }

    @Synchronized
    fun closeConnection(connection: Long) {
        if (connections.replace(connection, false) == true) closedConnections++
    }

    @Synchronized
    fun releaseConnection(connection: Long) {
        connections.remove(connection)
    }

    /** The rows of the table updated at or after [sinceUnixSeconds] with a cell holding [query]. */
    @Synchronized
    open fun fetchTable(
        connection: Long,
        pageType: PageType,
        jobId: JobId,
        sinceUnixSeconds: Double,
        query: String
    ): TableResponse {
        if (connections[connection] != true) throw RequestCancelledException("Connection $connection is closed")
        val rows = tables[pageType to jobId].orEmpty().filter { row ->
            row.updatedUnixSeconds >= sinceUnixSeconds && row.cells.any { it.contains(query, ignoreCase = true) }
        }
        return TableResponse(rows, indexStatus())
    }

    fun searchIndexApi() = SearchIndexApi()

    inner class SearchIndexApi {
        /** Indexes one more batch of rows and tells how far the index is. */
        fun fetchStatus(): SearchIndexStatus = synchronized(this@GoClient) {
            indexedRows = minOf(totalRows, indexedRows + indexBatchSize)
            indexStatus()
        }
    }

    private fun indexStatus() = (indexedRows == totalRows).let { SearchIndexStatus(isIndexing = !it, isComplete = it) }
}
