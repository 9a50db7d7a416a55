/*
 * Describes the page builder's input: a section holds pages, a page holds items, and each item
 * carries its value in one kind-specific part. The builder tests show that page and item names
 * make up the built codes, and that the three optional refs decide where a page leads.
 */
package no.callelor.feltadmin.model

/** A section of pages as the server sends it: each page a list of items of one kind each. */
data class PageSection(val pages: List<PageEntry>)

/**
 * primaryRef wins and gives a default link. Without it, linkRef gives a link to its own type and
 * value; failing that, secondaryRef gives a secondary link.
 */
data class PageEntry(
    val name: String,
    val title: String,
    val items: List<PageItem>,
    val primaryRef: PageRef? = null,
    val linkRef: PageRef? = null,
    val secondaryRef: PageRef? = null
)

data class PageRef(val type: String, val value: String)

/** An item of a page; exactly one of its kind parts is expected to be set. */
data class PageItem(
    val id: String,
    val label: String = "",
    val tags: List<String> = emptyList(),
    val readOnly: Boolean = false,
    val text: ValuePart<String>? = null,
    val longText: ValuePart<String>? = null,
    val number: ValuePart<Double?>? = null,
    val count: ValuePart<Long?>? = null,
    val attachment: ValuePart<String>? = null,
    val choice: ChoicePart? = null,
    val link: LinkPart? = null,
    val toggle: ValuePart<Boolean?>? = null,
    val button: ButtonPart? = null,
    val kindValue: KindPart? = null,
    val kindDetail: KindPart? = null,
    val date: DatePart? = null,
    val info: InfoPart? = null,
    val heading: HeadingPart? = null
)

data class ValuePart<T>(val value: T)

/**
 * An empty selected means nothing is chosen. For a required choice, a selected value that matches
 * no option is shown blank.
 */
data class ChoicePart(val selected: String, val options: List<ContentItem>, val isRequired: Boolean)

/**
 * When label is empty, the built option uses value as its label.
 */
data class ContentItem(val label: String, val value: String, val disabled: Boolean = false, val description: String = "")

data class LinkPart(val target: String, val label: String)

data class ButtonPart(val text: String, val action: String, val id: String, val style: ShapeStyle)

/** A value of a field kind; [detail] is shown by kind-detail items only. */
data class KindPart(val kind: FieldKind, val value: String, val detail: String = "")

/**
 * A value of 0.0 is shown as "Not set" by the builder.
 */
data class DatePart(val seconds: Double)

data class InfoPart(val title: String, val text: String, val kind: CardKind)

data object HeadingPart

enum class FieldKind { Status, Address }

enum class CardKind { Card, Badge }

enum class ShapeStyle { Regular, Outline }
