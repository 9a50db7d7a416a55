/*
 * Emits a table as a Resource flow: a cache hit is emitted once and ends the call, with no loading
 * state and no connection. On a miss it emits loading, fetches over an acquired connection, then
 * polls the search-index status every 500 ms, emitting a copy of the first response with each
 * status. The last response is cached, failures emit an error unless counted as cancellation, and
 * the connection is closed and released in every outcome.
 */
package no.callelor.feltadmin.datasources.tables

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import no.callelor.common.Logger
import no.callelor.common.model.Resource
import no.callelor.common.model.ResourceError
import no.callelor.common.model.ResourceLoading
import no.callelor.common.model.ResourceSuccess
import no.callelor.feltadmin.domain.PageType
import no.callelor.feltadmin.domain.TableResponse
import no.callelor.feltadmin.model.JobId

/**
 * Flow body that emits a table, served from the cache when possible, and keeps
 * emitting updates while the table's search index is still being built.
 */
internal class TableFetchLambda(
    private val repository: TableRepository,
    private val cacheKey: String,
    private val pageType: PageType,
    private val jobId: JobId,
    private val sinceUnixSeconds: Double,
    private val searchQuery: String
) {

    suspend operator fun invoke(collector: FlowCollector<Resource<TableResponse>>) {
        // Taken before fetching and polling, so the cache entry carries the request's start time.
        val timestampMs = repository.currentTimestampMs()
        val cachedResponse = repository.getCachedTable(cacheKey)

        if (cachedResponse != null) {
            Logger.debug(repository.tag, "Using cached table response for $cacheKey")
            collector.emit(ResourceSuccess(cachedResponse))
            return
        }

        collector.emit(ResourceLoading)
        val connection = repository.acquireConnection()

        try {
            val initialResponse = repository.fetchTable(pageType, jobId, sinceUnixSeconds, searchQuery, connection)
            var currentResponse = initialResponse
            collector.emit(ResourceSuccess(currentResponse))
            var state = initialResponse.searchIndexStatus
            var pollCount = 0
            val maxPolls = 120

            // Poll every 500 ms until the search index is done, emitting each update
            while (state != null && state.isIndexing && !state.isComplete && pollCount < maxPolls) {
                // The loop stops on a null, non-indexing or complete status, or after 120 polls;
                // 120 × 500 ms gives the 60000 ms in the warning below.
                delay(500L)
                state = repository.goClient.searchIndexApi().fetchStatus()
                // Only the index status changes; table data stays that of the first fetch.
                currentResponse = initialResponse.copy(searchIndexStatus = state)
                collector.emit(ResourceSuccess(currentResponse))
                pollCount++
            }

            repository.storeInCache(cacheKey, timestampMs, currentResponse)

            // pollCount equals maxPolls only when the cap ended the loop.
            if (pollCount == maxPolls && state?.isComplete != true) {
                Logger.warn(repository.tag, "Search-index poll exceeded 60000ms; giving up")
            }

        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller instead of being reported as an error
            // below.
            throw e
        } catch (e: Exception) {
            if (repository.isCancellation(e)) {
                Logger.debug(repository.tag, "Table request $connection was cancelled")
            } else {
                Logger.error(repository.tag, "Failed to get table", e)
                collector.emit(ResourceError(e))
            }
        } finally {
            // NonCancellable lets the close suspend even while the coroutine is cancelled; release
            // follows it.
            withContext(NonCancellable) {
                repository.closeConnection(connection)
            }
            repository.releaseConnection(connection)
        }
    }
}
