/*
 * Holds the builder's output: each page of a section becomes a BuiltPage whose items are
 * FieldItems. Grouped items that follow one another are gathered into a FieldGroup. Buttons, kind
 * values, attachments, info and headings keep the default of false and stand alone. isFilled tells
 * whether an item shows anything, and a group is filled only when all its fields are. Choice, link
 * and date fields show their value through a nested TextField.
 */
package no.callelor.feltadmin.pages.builder

import no.callelor.feltadmin.model.FieldKind
import no.callelor.ui.design.components.radio.RadioItem

data class BuiltPages(val pages: List<BuiltPage>)

/**
 * code is the page's index and name, as "0_site" for the first page named site. Item codes add the
 * item id, as "0_site_name".
 */
data class BuiltPage(
    val code: String,
    val name: String,
    val title: String,
    val linkTarget: EntryLink,
    val subtitle: String?,
    val items: List<FieldItem>
)

/** Where a page leads when it is opened. */
sealed interface EntryLink

data object DefaultLink : EntryLink

data class RefLink(val type: String, val value: String) : EntryLink

data object SecondaryLink : EntryLink

/** A built item of a page. */
sealed interface FieldItem {
    /** Value fields are grouped with their neighbours; the others stand alone. */
    val isGrouped: Boolean get() = false

    /** Whether what the item shows is not blank. */
    val isFilled: Boolean
}

data class TextField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val label: String,
    val value: String
) : FieldItem {
    override val isGrouped get() = true
    /**
     * isNotBlank treats whitespace as blank, so a value of " " leaves its group unfilled.
     */
    override val isFilled get() = value.isNotBlank()
}

data class TextAreaField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val label: String,
    val value: String
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = value.isNotBlank()
}

data class NumberField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val label: String,
    val value: Double?
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = value != null
}

data class WholeNumberField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val label: String,
    val value: Long?
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = value != null
}

/**
 * display shows the chosen option's label. It shows "Not set" when an optional choice has no
 * selection, and a blank value when a required choice matches no option. emptyOption is null when
 * nothing is selected.
 */
data class ChoiceField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val isRequired: Boolean,
    val display: TextField,
    val emptyOption: ChoiceOption?,
    val options: List<ChoiceOption>
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = display.isFilled
}

/**
 * enabled is the reverse of the source item's disabled flag, and selected is true only for the
 * option matching the selection.
 */
data class ChoiceOption(
    val label: String,
    val value: String,
    val enabled: Boolean,
    val description: String,
    val selected: Boolean
)

/**
 * display holds the link's label, or "Not set" when that label is empty, so an empty link still
 * counts as filled.
 */
data class LinkField(
    val code: String,
    val target: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val display: TextField
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = display.isFilled
}

/**
 * A toggle gives Yes and No options, plus a selected Not set option when its value is null.
 */
data class RadioField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val label: String,
    val options: List<RadioOption>
) : FieldItem {
    override val isGrouped get() = true

    // One option, "not set" when there is no value, is always selected.
    override val isFilled get() = true
}

data class RadioOption(val item: RadioItem, val value: Boolean)

/**
 * style copies ShapeStyle by name: Regular to Regular, Outline to Outline.
 */
data class ActionButton(
    val text: String,
    val action: String,
    val id: String,
    val style: ActionButtonStyle,
    val tags: List<String>
) : FieldItem {
    override val isFilled get() = text.isNotBlank()
}

enum class ActionButtonStyle { Regular, Outline }

data class KindValueField(val code: String, val value: String, val tags: List<String>, val kind: FieldKind) : FieldItem {
    override val isFilled get() = value.isNotBlank()
}

data class KindDetailField(val code: String, val value: String, val detail: String, val kind: FieldKind) : FieldItem {
    override val isFilled get() = value.isNotBlank()
}

/**
 * display shows the date as dd.MM.yyyy, or "Not set" for zero seconds.
 */
data class DateField(
    val code: String,
    val tags: List<String>,
    val readOnly: Boolean,
    val display: TextField
) : FieldItem {
    override val isGrouped get() = true
    override val isFilled get() = display.isFilled
}

data class AttachmentItem(val code: String, val value: String) : FieldItem {
    override val isFilled get() = value.isNotBlank()
}

data class InfoItem(
    val code: String,
    val title: String,
    val text: String,
    val display: InfoDisplay,
    val elevated: Boolean
) : FieldItem {
    override val isFilled get() = title.isNotBlank() || text.isNotBlank()
}

enum class InfoDisplay { Card, Badge }

data class HeadingItem(val code: String, val label: String) : FieldItem {
    override val isFilled get() = label.isNotBlank()
}

/** Consecutive grouped fields; filled when all of them are. */
data class FieldGroup(val fields: List<FieldItem>, override val isFilled: Boolean) : FieldItem
