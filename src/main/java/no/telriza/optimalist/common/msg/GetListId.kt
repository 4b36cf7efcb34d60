/*
 * Message carrying a single list id string as its only field.
 */
package no.telriza.optimalist.common.msg

class GetListId(val id: String): OptimalistMessage()
