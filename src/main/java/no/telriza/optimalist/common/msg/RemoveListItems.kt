/*
 * Message carrying a list of strings in a field named wares.
 */
package no.telriza.optimalist.common.msg

class RemoveListItems(val wares: List<String>): OptimalistMessage()
