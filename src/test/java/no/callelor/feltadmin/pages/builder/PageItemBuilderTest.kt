/*
 * Checks how PageItemBuilder turns a PageSection into BuiltPages, using the real ServiceHost, so
 * expected texts such as "Not set", "Yes" and "Select…" come from strings.properties. build wraps
 * entries in a section, and buildPage returns the items of one page. Tests compare whole built
 * values, so codes, labels, tags and filled flags are all checked.
 */
package no.callelor.feltadmin.pages.builder

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import no.callelor.common.model.text.ServiceHost
import no.callelor.feature.map.mapfeatures.geometry.GeometryCommonMapper
import no.callelor.feltadmin.datasources.pages.DataSource
import no.callelor.feltadmin.model.ButtonPart
import no.callelor.feltadmin.model.ChoicePart
import no.callelor.feltadmin.model.ContentItem
import no.callelor.feltadmin.model.DatePart
import no.callelor.feltadmin.model.LinkPart
import no.callelor.feltadmin.model.PageEntry
import no.callelor.feltadmin.model.PageItem
import no.callelor.feltadmin.model.PageRef
import no.callelor.feltadmin.model.PageSection
import no.callelor.feltadmin.model.ShapeStyle
import no.callelor.feltadmin.model.ValuePart
import no.callelor.feltadmin.session.ItemContext
import no.callelor.library.feature.common.format.DateFormatter
import no.callelor.ui.design.components.radio.RadioItem

class PageItemBuilderTest {
    private val builder = PageItemBuilder(ServiceHost(), GeometryCommonMapper(), DateFormatter())
    private val none = emptyList<String>()

    private suspend fun build(vararg pages: PageEntry) = builder.buildItems(PageSection(pages.toList()), ItemContext(), DataSource()).pages

    /** The items of a page "p" holding [items]; their codes start with "0_p_". */
    private suspend fun buildPage(vararg items: PageItem) = build(PageEntry("p", "P", items.toList())).single().items

    /**
     * The id doubles as the label, so the built TextField's label is the id.
     */
    private fun text(id: String, value: String) = PageItem(id, id, text = ValuePart(value))

    @Test
    fun `builds one page per entry with its fields grouped`() = runTest {
        val pages = build(
            PageEntry(
                "site", "Site", listOf(
                    text("name", "Pump house"),
                    PageItem("save", tags = listOf("main"), button = ButtonPart("Save", "save", "save-site", ShapeStyle.Outline))
                )
            ),
            PageEntry("map", "Map", listOf(PageItem("area", "Area", link = LinkPart("area-7", ""))), linkRef = PageRef("area", "7"))
        )

        // The first page has no ref, so it gets DefaultLink. Its text field sits in a group,
        // filled because "Pump house" is not blank, and the button stands alone with its tags and
        // Outline style. The second page gets index 1, and its linkRef gives RefLink. The link's
        // empty label shows "Not set", so that group is filled too.
        assertEquals(
            listOf(
                BuiltPage(
                    "0_site", "site", "Site", DefaultLink, null,
                    listOf(
                        FieldGroup(listOf(TextField("0_site_name", none, false, "name", "Pump house")), true),
                        ActionButton("Save", "save", "save-site", ActionButtonStyle.Outline, listOf("main"))
                    )
                ),
                BuiltPage(
                    "1_map", "map", "Map", RefLink("area", "7"), null,
                    listOf(
                        FieldGroup(
                            listOf(LinkField("1_map_area", "area-7", none, false, TextField("1_map_area", none, false, "Area", "Not set"))),
                            true
                        )
                    )
                )
            ),
            pages
        )
    }

    @Test
    fun `a choice offers the empty option only with a selection, and shows not set only when optional`() = runTest {
        // The first option has an empty label, and the second is disabled and has a description.
        val options = listOf(ContentItem("", "open"), ContentItem("Done", "done", disabled = true, description = "Finished"))
        fun choice(selected: String, isRequired: Boolean) = PageItem("c", "C", choice = ChoicePart(selected, options, isRequired))

        // The three choices follow one another, so they land in one FieldGroup, whose three fields
        // are destructured here.
        val (done, unset, unknown) = (buildPage(choice("done", false), choice("", false), choice("gone", true)).single() as FieldGroup).fields
        // Selecting "done" on an optional choice gives the unselected, enabled empty option with
        // the select prompt. open takes its value as its label, and Done is disabled but selected,
        // so its label is what the choice displays.
        assertEquals(
            ChoiceField(
                "0_p_c", none, false, false, TextField("0_p_c", none, false, "C", "Done"),
                ChoiceOption("Select…", "", true, "", false),
                listOf(ChoiceOption("open", "open", true, "", false), ChoiceOption("Done", "done", false, "Finished", true))
            ),
            done
        )
        // An optional choice with no selection has no empty option and shows Not set.
        assertEquals(null to "Not set", (unset as ChoiceField).let { it.emptyOption to it.display.value })
        // A required choice whose selection matches no option shows a blank value.
        assertEquals("", (unknown as ChoiceField).display.value)
    }

    @Test
    fun `a toggle without a value gets a selected not-set option`() = runTest {
        val (set, unset) = (buildPage(PageItem("t", toggle = ValuePart(false)), PageItem("t", toggle = ValuePart(null))).single() as FieldGroup).fields
        // false selects No, and no Not set option appears while the value is known.
        assertEquals(listOf(RadioItem("Yes", false), RadioItem("No", true)), (set as RadioField).options.map { it.item })
        assertEquals(
            listOf(RadioItem("Yes", false), RadioItem("No", false), RadioItem("Not set", true)),
            (unset as RadioField).options.map { it.item }
        )
    }

    @Test
    fun `a zero date shows not set`() = runTest {
        // 1_710_504_000 seconds is noon UTC, so the expected day holds in any default time zone
        // within twelve hours of UTC.
        val dates = (buildPage(PageItem("d", date = DatePart(0.0)), PageItem("d", date = DatePart(1_710_504_000.0))).single() as FieldGroup).fields
        assertEquals(listOf("Not set", "15.03.2024"), dates.map { (it as DateField).display.value })
    }

    @Test
    fun `consecutive grouped fields form one group, filled when all are`() = runTest {
        val a = TextField("0_p_a", none, false, "a", "A")
        val b = TextField("0_p_b", none, false, "b", " ")
        val c = ActionButton("C", "c", "c", ActionButtonStyle.Regular, none)
        val d = TextField("0_p_d", none, false, "d", "D")
        val items = buildPage(text("a", "A"), text("b", " "), PageItem("c", button = ButtonPart("C", "c", "c", ShapeStyle.Regular)), text("d", "D"))
        // b's single space is blank, so the first group is unfilled. The button breaks the run,
        // and d starts a new group.
        assertEquals(listOf(FieldGroup(listOf(a, b), false), c, FieldGroup(listOf(d), true)), items)
    }

    @Test
    fun `the primary ref wins over the link ref, which wins over the secondary ref`() = runTest {
        val ref = PageRef("area", "7")
        val pages = build(
            PageEntry("a", "A", emptyList(), primaryRef = ref, linkRef = ref),
            PageEntry("b", "B", emptyList(), linkRef = ref, secondaryRef = ref),
            PageEntry("c", "C", emptyList(), secondaryRef = ref),
            PageEntry("d", "D", emptyList())
        )
        // In order: primaryRef beats linkRef, linkRef beats secondaryRef, secondaryRef stands
        // alone, and no ref gives the default.
        assertEquals(listOf(DefaultLink, RefLink("area", "7"), SecondaryLink, DefaultLink), pages.map { it.linkTarget })
    }
}
