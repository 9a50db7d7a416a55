/*
 * Runs the table repository and the page builder once each and prints their output. runBlocking
 * lets the flow be collected from a plain main. The two parts share no state: the repository needs
 * only the Go client, and the builder gets its own ServiceHost, which must find strings.properties
 * on the classpath.
 */
package no.callelor.feltadmin.example

import goclient.GoClient
import kotlinx.coroutines.runBlocking
import no.callelor.common.model.text.ServiceHost
import no.callelor.feature.map.mapfeatures.geometry.GeometryCommonMapper
import no.callelor.feltadmin.datasources.pages.DataSource
import no.callelor.feltadmin.datasources.tables.TableRepository
import no.callelor.feltadmin.domain.PageType
import no.callelor.feltadmin.domain.TableRow
import no.callelor.feltadmin.model.ButtonPart
import no.callelor.feltadmin.model.ChoicePart
import no.callelor.feltadmin.model.ContentItem
import no.callelor.feltadmin.model.DatePart
import no.callelor.feltadmin.model.JobId
import no.callelor.feltadmin.model.PageEntry
import no.callelor.feltadmin.model.PageItem
import no.callelor.feltadmin.model.PageSection
import no.callelor.feltadmin.model.ShapeStyle
import no.callelor.feltadmin.model.ValuePart
import no.callelor.feltadmin.pages.builder.PageItemBuilder
import no.callelor.feltadmin.session.ItemContext
import no.callelor.library.feature.common.format.DateFormatter

/** Loads one table through the Go client stand-in and builds a small section of pages. */
fun main() = runBlocking {
    val tasks = PageType("tasks")
    val job = JobId("job-7")
    // An indexBatchSize of 1 makes the client index one row per status poll, so the three rows
    // take three polls to reach a complete index.
    val client = GoClient(
        mapOf(
            (tasks to job) to listOf(
                TableRow(listOf("Check pump", "Bergen"), 1_700_000_000.0),
                TableRow(listOf("Fence repair", "Oslo"), 1_700_000_100.0),
                TableRow(listOf("Read meter", "Bergen"), 1_700_000_200.0)
            )
        ),
        indexBatchSize = 1
    )
    // A since of 0.0 keeps every row, and "bergen" matches both Bergen rows in any case. The
    // output is ResourceLoading, a success with 0 of 3 rows indexed, then one success after each
    // poll at 1, 2 and 3 rows, the last one complete.
    TableRepository(client).getTable(tasks, job, 0.0, "bergen").collect { println(it) }

    val builder = PageItemBuilder(ServiceHost(), GeometryCommonMapper(), DateFormatter())
    val section = PageSection(
        listOf(
            PageEntry(
                "site", "Site", listOf(
                    PageItem("name", "Name", text = ValuePart("Pump house")),
                    PageItem(
                        "state", "State",
                        choice = ChoicePart("", listOf(ContentItem("Open", "open"), ContentItem("Done", "done")), false)
                    ),
                    PageItem("save", button = ButtonPart("Save", "save", "save-site", ShapeStyle.Regular))
                )
            ),
            PageEntry(
                "visit", "Visit", listOf(
                    PageItem("safe", "Safe", toggle = ValuePart(true)),
                    PageItem("when", "When", date = DatePart(1_700_000_000.0))
                )
            )
        )
    )
    // Prints two pages: Site with its text and choice grouped before the button, and Visit with
    // its toggle and date in one group.
    builder.buildItems(section, ItemContext(), DataSource()).pages.forEach { println(it) }
}
