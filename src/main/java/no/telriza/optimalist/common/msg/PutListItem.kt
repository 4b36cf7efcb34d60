/*
 * Message carrying a single ListItem as its only field.
 */
package no.telriza.optimalist.common.msg

import no.telriza.optimalist.common.ListItem

class PutListItem(val item: ListItem): OptimalistMessage()
