/*
 * One list entry: a ware id, an optional quantity and a checked flag.
 */
package no.telriza.optimalist.common

class ListItem(val wareId: String, var quantity: Int?, var checked: Boolean)
