/*
 * Pairs a ware with its list item and a mutable index.
 */
package no.telriza.optimalist.client

import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.ListItem

class UIListItem(val linkedWare: LinkedWare, val listItem: ListItem, var index: Int)
