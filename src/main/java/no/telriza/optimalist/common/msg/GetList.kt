/*
 * Message carrying a list of wares and a list of items.
 */
package no.telriza.optimalist.common.msg

import no.telriza.optimalist.common.ListItem
import no.telriza.optimalist.common.Ware

class GetList(val wares: List<Ware>, val items: List<ListItem>): OptimalistMessage()
