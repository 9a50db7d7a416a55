/*
 * Wraps the Go client's table calls in a cold Flow of Resource values over an in-memory cache with
 * a time to live. getTable only builds a cache key and a TableFetchLambda bound to this
 * repository, and each collection of the flow runs that lambda afresh. The tests expect
 * ResourceLoading, then one success per answer while the search index builds. They also expect
 * each connection to be both closed and released, even on failure or cancellation.
 */
package no.callelor.feltadmin.datasources.tables

import goclient.GoClient
import goclient.RequestCancelledException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import no.callelor.common.model.Resource
import no.callelor.feltadmin.domain.PageType
import no.callelor.feltadmin.domain.TableResponse
import no.callelor.feltadmin.model.JobId

/** Loads job tables through the Go client and keeps each for [cacheTtlMs] from its request's start. */
class TableRepository(
    val goClient: GoClient,
    private val cacheTtlMs: Long = 5 * 60_000L,
    private val clock: () -> Long = System::currentTimeMillis
) {
    internal val tag = "TableRepository"
    /**
     * Maps a cache key to its stamp time and response. Shown code only overwrites entries and
     * never removes them; stale ones are simply ignored.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, TableResponse>>()

    fun getTable(
        pageType: PageType,
        jobId: JobId,
        sinceUnixSeconds: Double,
        searchQuery: String
    ): Flow<Resource<TableResponse>> {
        // For (tasks, job-7, 0.0, "bergen") the key is "tasks|job-7|0.0|bergen". The query keeps
        // its case, so "BERGEN" gets its own entry.
        val cacheKey = "${pageType.id}|${jobId.value}|$sinceUnixSeconds|$searchQuery"
        val fetch = TableFetchLambda(this, cacheKey, pageType, jobId, sinceUnixSeconds, searchQuery)
        return flow { fetch(this) }
    }

    internal fun currentTimestampMs(): Long = clock()

    /**
     * With a TTL of 1000 ms, an entry stamped at 0 is served at 999 ms and gives null from 1000 ms
     * on.
     */
    internal fun getCachedTable(key: String): TableResponse? =
        cache[key]?.takeIf { (stampMs, _) -> currentTimestampMs() - stampMs < cacheTtlMs }?.second

    internal fun storeInCache(key: String, timestampMs: Long, response: TableResponse) {
        cache[key] = timestampMs to response
    }

    internal fun acquireConnection(): Long = goClient.openConnection()

    // The client's table and close calls block, so they run on the IO dispatcher.
    internal suspend fun fetchTable(
        pageType: PageType,
        jobId: JobId,
        sinceUnixSeconds: Double,
        searchQuery: String,
        connection: Long
    ): TableResponse = withContext(Dispatchers.IO) {
        goClient.fetchTable(connection, pageType, jobId, sinceUnixSeconds, searchQuery)
    }

    internal suspend fun closeConnection(connection: Long) = withContext(Dispatchers.IO) {
        goClient.closeConnection(connection)
    }

    internal fun releaseConnection(connection: Long) = goClient.releaseConnection(connection)

    internal fun isCancellation(e: Exception): Boolean = e is RequestCancelledException
}
