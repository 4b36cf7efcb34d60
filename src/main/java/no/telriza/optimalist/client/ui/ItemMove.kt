/*
 * Holds a list item's position before and after it is dragged.
 */
package no.telriza.optimalist.client.ui

data class ItemMove(val oldPos: Int, val newPos: Int)
