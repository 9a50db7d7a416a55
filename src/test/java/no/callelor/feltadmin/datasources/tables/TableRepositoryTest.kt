/*
 * Checks TableRepository against the Go client in virtual time. The repository's clock reads
 * runTest's currentTime, so cache ages and poll delays are counted in virtual milliseconds. Each
 * test follows the emitted Resource values, the cache across repeated loads, and whether every
 * opened connection was closed and released.
 */
package no.callelor.feltadmin.datasources.tables

import goclient.GoClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import no.callelor.common.model.ResourceError
import no.callelor.common.model.ResourceLoading
import no.callelor.common.model.ResourceSuccess
import no.callelor.feltadmin.domain.PageType
import no.callelor.feltadmin.domain.SearchIndexStatus
import no.callelor.feltadmin.domain.TableResponse
import no.callelor.feltadmin.domain.TableRow
import no.callelor.feltadmin.model.JobId

class TableRepositoryTest {
    private val tasks = PageType("tasks")
    private val job = JobId("job-7")
    private val indexing = SearchIndexStatus(isIndexing = true, isComplete = false)
    private val complete = SearchIndexStatus(isIndexing = false, isComplete = true)

    /**
     * Makes count rows for tasks and job-7, all updated at 0.0. With a since of 0.0 and an empty
     * query, load() therefore returns every row, since every cell contains the empty string.
     */
    private fun rows(count: Int) = mapOf((tasks to job) to List(count) { TableRow(listOf("Row $it"), 0.0) })

    private fun TestScope.repository(client: GoClient, cacheTtlMs: Long = 300_000) =
        TableRepository(client, cacheTtlMs) { currentTime }

    private suspend fun TableRepository.load() = getTable(tasks, job, 0.0, "").toList()

    /**
     * Opened equal to closed, with nothing held, means each connection was both closed and
     * released. The client counts a close only while the connection is open.
     */
    private fun assertConnectionsReturned(client: GoClient) {
        assertEquals(client.openedConnections, client.closedConnections)
        assertTrue(client.heldConnections.isEmpty())
    }

    @Test
    fun `loads the matching rows, follows the search index and then serves the cache`() = runTest {
        val pump = TableRow(listOf("Check pump", "Bergen"), 100.0)
        val client = GoClient(
            mapOf(
                (tasks to job) to listOf(
                    pump,
                    TableRow(listOf("Fence", "Oslo"), 200.0),
                    TableRow(listOf("Meter", "bergen"), 50.0)
                )
            ),
            indexBatchSize = 2
        )
        val repository = repository(client)
        // Only pump matches. Fence has no Bergen cell, and Meter was updated at 50, before 60. The
        // query matches Bergen regardless of case.
        val table = repository.getTable(tasks, job, 60.0, "BERGEN")

        val update = TableResponse(listOf(pump), indexing)
        val done = TableResponse(listOf(pump), complete)
        // With 3 rows in batches of 2, the first answer shows 0 of 3 indexed, the first poll 2 of
        // 3 and the second poll all 3. That gives two indexing successes before done, and the next
        // collection reads the cache.
        assertEquals(listOf(ResourceLoading, ResourceSuccess(update), ResourceSuccess(update), ResourceSuccess(done)), table.toList())
        assertEquals(listOf(ResourceSuccess(done)), table.toList())
        assertEquals(1, client.openedConnections)
        assertConnectionsReturned(client)
    }

    @Test
    fun `gives up after 120 polls and caches the unfinished index status`() = runTest {
        val client = GoClient(rows(121), indexBatchSize = 1)
        val repository = repository(client)

        val emitted = repository.load()
        // Loading, the first answer and 120 polls; one row of the 121 is still unindexed when
        // polling stops.
        assertEquals(1 + 1 + 120, emitted.size)
        // 120 polls in 60 000 virtual ms means one poll every 500 ms.
        assertEquals(60_000, currentTime)
        val last = assertIs<ResourceSuccess<TableResponse>>(emitted.last())
        assertEquals(indexing, last.data.searchIndexStatus)
        assertEquals(listOf(last), repository.load())
        assertConnectionsReturned(client)
    }

    @Test
    fun `an entry older than its time to live, counted from the request start, is fetched again`() = runTest {
        val client = GoClient(rows(3), indexBatchSize = 1)
        val repository = repository(client, cacheTtlMs = 1_000)

        repository.load() // three polls: 1500 ms
        // The entry is stamped at request start (0 ms), so at 1500 ms it is past the 1000 ms
        // limit. Stamped at the end, it would still be fresh.
        assertEquals(ResourceLoading, repository.load().first())
        assertEquals(2, client.openedConnections)
    }

    @Test
    fun `failures and cancellation return the connection, and only a client failure is emitted`() = runTest {
        val failing = object : GoClient(rows(1)) {
            override fun fetchTable(connection: Long, pageType: PageType, jobId: JobId, sinceUnixSeconds: Double, query: String) =
                throw IllegalStateException("table service down")
        }
        val emitted = repository(failing).load()
        assertEquals(ResourceLoading, emitted[0])
        assertEquals("table service down", assertIs<ResourceError>(emitted[1]).throwable.message)
        assertConnectionsReturned(failing)

        // A connection closed by someone else makes the client's call fail as cancelled.
        val closing = object : GoClient(rows(1)) {
            // The close inside openConnection is counted, so a later close by the repository adds
            // nothing to closedConnections.
            override fun openConnection() = super.openConnection().also { closeConnection(it) }
        }
        // Only loading is emitted here, whereas the failure above became a ResourceError.
        assertEquals(listOf(ResourceLoading), repository(closing).load())
        assertConnectionsReturned(closing)

        // A collector that takes only the first value stops the flow at ResourceLoading.
        val firstOnly = GoClient(rows(1))
        assertEquals(ResourceLoading, repository(firstOnly).getTable(tasks, job, 0.0, "").first())
        assertConnectionsReturned(firstOnly)

        val cancelled = GoClient(rows(10), indexBatchSize = 1)
        val collecting = launch { repository(cancelled).load() }
        advanceTimeBy(700)
        // At 700 ms the flow is waiting between its 500 ms and 1000 ms polls. Cancelling must
        // still close and release the one connection.
        collecting.cancelAndJoin()
        assertEquals(1, cancelled.openedConnections)
        assertConnectionsReturned(cancelled)
    }
}
