/*
 * Turns each page of a PageSection into a BuiltPage of display fields, keeping page order. Each
 * child item becomes one field object, chosen by the first content kind it carries. Items with no
 * known kind are dropped. Runs of adjacent fields flagged as grouped are then wrapped into one
 * FieldGroup, and each page is given a link target based on which of its references are set.
 * Localized texts such as "not set" and the yes/no labels come from the service host, and dates
 * are rendered by the date formatter.
 */
package no.callelor.feltadmin.pages.builder

import java.util.Date
import no.callelor.common.model.text.ServiceHost
import no.callelor.feature.map.mapfeatures.geometry.GeometryCommonMapper
import no.callelor.feltadmin.datasources.pages.DataSource
import no.callelor.feltadmin.model.CardKind
import no.callelor.feltadmin.model.ContentItem
import no.callelor.feltadmin.model.PageEntry
import no.callelor.feltadmin.model.PageSection
import no.callelor.feltadmin.model.ShapeStyle
import no.callelor.feltadmin.session.ItemContext
import no.callelor.library.feature.common.format.DateFormatter
import no.callelor.ui.design.components.radio.RadioItem
import resources.Strings
import resources.notSet
import resources.optionNo
import resources.optionYes
import resources.selectPrompt

class PageItemBuilder(
    private val service: ServiceHost,
    private val geometryMapper: GeometryCommonMapper,
    private val dateFormatter: DateFormatter
) {
    suspend fun buildItems(
        section: PageSection,
        itemContext: ItemContext,
        source: DataSource
    ): BuiltPages {
        // Prefixing the page index keeps codes distinct when two pages share a name: page "Info"
        // at index 2 gets the code "2_Info".
        val items = section.pages.mapIndexed { index, page ->
            val itemCode = "${index}_${page.name}"

            // Child codes extend the page code with the item id, for example "2_Info_17".
            // mapNotNull drops items that match no branch, so a page's field list can be shorter
            // than its item list.
            val children = page.items.mapNotNull { childItem ->
                val childCode = "${itemCode}_${childItem.id}"
                // Branches are tested top to bottom, so an item with several kinds set becomes
                // only the first matching kind in this order.
                when {
                    childItem.text != null -> TextField(
                        childCode,
                        childItem.tags,
                        childItem.readOnly,
                        childItem.label,
                        childItem.text.value
                    )
                    childItem.longText != null -> TextAreaField(
                        childCode,
                        childItem.tags,
                        childItem.readOnly,
                        childItem.label,
                        childItem.longText.value
                    )
                    childItem.number != null -> NumberField(
                        childCode,
                        childItem.tags,
                        childItem.readOnly,
                        childItem.label,
                        childItem.number.value
                    )
                    childItem.choice != null -> {
                        // Extra empty option, only offered while a value is selected
                        val emptyOption = ChoiceOption(service.getString(Strings.selectPrompt), "", true, "", false)
                            .takeIf { childItem.choice.selected != "" }
                        // Each option is enabled unless it is flagged disabled, and it is marked
                        // selected when its value equals the current selection. Its shown label
                        // falls back to the value, and to "" when both are blank.
                        val options = childItem.choice.options.map { option ->
                            ChoiceOption(
                                nonBlankLabel(option) ?: "",
                                option.value,
                                !option.disabled,
                                option.description,
                                option.value == childItem.choice.selected
                            )
                        }
                        // A blank selection gives null, and so does a selection that matches no
                        // option; either way the display text below falls through to its
                        // fallbacks.
                        val selectedOption = childItem.choice.selected.takeIf { it.isNotBlank() }?.let { selected ->
                            childItem.choice.options.firstOrNull { it.value == selected }
                        }
                        // The inner TextField shows the selected option's label or value. Failing
                        // that, optional choices show "not set" and required ones show "".
                        ChoiceField(
                            childCode,
                            childItem.tags,
                            childItem.readOnly,
                            childItem.choice.isRequired,
                            TextField(
                                childCode,
                                childItem.tags,
                                childItem.readOnly,
                                childItem.label,
                                // Optional choices without a selection show the "not set" text
                                selectedOption?.let { nonBlankLabel(it) }
                                    ?: service.getString(Strings.notSet).takeIf { !childItem.choice.isRequired }
                                    ?: ""
                            ),
                            emptyOption,
                            options
                        )
                    }
                    // A blank link label is replaced by the "not set" text, whether or not the
                    // link is required.
                    childItem.link != null -> LinkField(
                        childCode,
                        childItem.link.target,
                        childItem.tags,
                        childItem.readOnly,
                        TextField(
                            childCode,
                            childItem.tags,
                            childItem.readOnly,
                            childItem.label,
                            childItem.link.label.takeIf { it.isNotBlank() } ?: service.getString(Strings.notSet)
                        )
                    )
                    childItem.count != null -> WholeNumberField(
                        childCode,
                        childItem.tags,
                        childItem.readOnly,
                        childItem.label,
                        childItem.count.value
                    )
                    // Yes carries true and No carries false, and at most one of them is selected.
                    // A null value adds a third, preselected "not set" option carrying false, so
                    // the list then holds three options instead of two.
                    childItem.toggle != null -> RadioField(
                        childCode,
                        childItem.tags,
                        childItem.readOnly,
                        childItem.label,
                        mutableListOf<RadioOption>().apply {
                            add(
                                RadioOption(
                                    RadioItem(
                                        text = service.getString(Strings.optionYes),
                                        selected = childItem.toggle.value == true
                                    ),
                                    true
                                )
                            )
                            add(
                                RadioOption(
                                    RadioItem(
                                        text = service.getString(Strings.optionNo),
                                        selected = childItem.toggle.value == false
                                    ),
                                    false
                                )
                            )
                            // A missing value gets its own preselected option
                            if (childItem.toggle.value == null) {
                                add(
                                    RadioOption(
                                        RadioItem(
                                            text = service.getString(Strings.notSet),
                                            selected = true
                                        ),
                                        false
                                    )
                                )
                            }
                        }
                    )
                    // Buttons, kind values and kind details do not receive childCode. A button is
                    // identified by its own id, and the kind fields by the kind's name.
                    childItem.button != null -> ActionButton(
                        childItem.button.text,
                        childItem.button.action,
                        childItem.button.id,
                        when (childItem.button.style) {
                            ShapeStyle.Regular -> ActionButtonStyle.Regular
                            ShapeStyle.Outline -> ActionButtonStyle.Outline
                        },
                        childItem.tags
                    )
                    childItem.kindValue != null -> KindValueField(
                        childItem.kindValue.kind.name,
                        childItem.kindValue.value,
                        childItem.tags,
                        childItem.kindValue.kind
                    )
                    childItem.kindDetail != null -> KindDetailField(
                        childItem.kindDetail.kind.name,
                        childItem.kindDetail.value,
                        childItem.kindDetail.detail,
                        childItem.kindDetail.kind
                    )
                    // Seconds are turned into milliseconds. toLong truncates first, so 1.5 seconds
                    // becomes 1000 ms.
                    childItem.date != null -> {
                        // The value is given in seconds
                        val date = Date(childItem.date.seconds.toLong() * 1000L)
                        // A zero value counts as unset and shows "not set" instead of a formatted
                        // 1970 epoch date; the Date built above is then left unused.
                        val dateText = if (childItem.date.seconds != 0.0) {
                            dateFormatter.format(date)
                        } else {
                            service.getString(Strings.notSet)
                        }
                        DateField(
                            childCode,
                            childItem.tags,
                            childItem.readOnly,
                            TextField(childCode, childItem.tags, childItem.readOnly, childItem.label, dateText)
                        )
                    }
                    childItem.attachment != null -> AttachmentItem(
                        childCode,
                        childItem.attachment.value
                    )
                    // A Card kind maps to the Card display with the flag true, and a Badge kind
                    // maps to the Badge display with the flag false.
                    childItem.info != null -> InfoItem(
                        childCode,
                        childItem.info.title,
                        childItem.info.text,
                        when (childItem.info.kind) {
                            CardKind.Card -> InfoDisplay.Card
                            CardKind.Badge -> InfoDisplay.Badge
                        },
                        when (childItem.info.kind) {
                            CardKind.Card -> true
                            CardKind.Badge -> false
                        }
                    )
                    // Headings carry only the item label and the code.
                    childItem.heading != null -> HeadingItem(
                        childCode,
                        childItem.label
                    )
                    else -> null
                }
            }

            // Consecutive grouped fields are collected into one FieldGroup
            val grouped = mutableListOf<FieldItem>()
            // Holds the grouped fields of the run currently being collected. It is emptied after
            // each flush.
            val pending = mutableListOf<FieldItem>()
            // For [A grouped, B grouped, C, D grouped], the loop produces [Group(A,B), C,
            // Group(D)]. A run is flushed when the next field is not grouped or does not exist.
            // The flush happens before a non-grouped field is appended, which keeps the original
            // order.
            children.forEachIndexed { position, field ->
                if (field.isGrouped) {
                    pending.add(field)
                }
                if (children.getOrNull(position + 1)?.isGrouped != true && pending.isNotEmpty()) {
                    // toList copies the run because pending is cleared and reused right after this
                    // step.
                    grouped.add(
                        FieldGroup(
                            pending.toList(),
                            pending.all { it.isFilled }
                        )
                    )
                    pending.clear()
                }
                if (!field.isGrouped) {
                    grouped.add(field)
                }
            }

            // The page keeps the same code that prefixes its children's codes, and its grouped
            // field list, which may be empty.
            BuiltPage(
                itemCode,
                page.name,
                page.title,
                page.toLinkTarget(),
                null,
                grouped
            )
        }
        return BuiltPages(items)
    }

    private companion object {
        /**
         * Precedence is primaryRef, then linkRef, then secondaryRef. A page with no reference at
         * all gets the same DefaultLink as one with a primaryRef, and only linkRef passes its type
         * and value on.
         */
        private fun PageEntry.toLinkTarget(): EntryLink {
            return when {
                primaryRef != null -> DefaultLink
                linkRef != null -> RefLink(linkRef.type, linkRef.value)
                secondaryRef != null -> SecondaryLink
                else -> DefaultLink
            }
        }

        // Label if set, else the value, else null
        private fun nonBlankLabel(item: ContentItem): String? =
            item.label.takeIf { it.isNotBlank() }
                ?: item.value.takeIf { it.isNotBlank() }
    }
}
