/*
 * One radio choice: its shown text and whether it is selected.
 */
package no.callelor.ui.design.components.radio

data class RadioItem(val text: String, val selected: Boolean)
