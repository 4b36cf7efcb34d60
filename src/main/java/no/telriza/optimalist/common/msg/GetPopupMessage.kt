/*
 * Message carrying a single text string as its only field.
 */
package no.telriza.optimalist.common.msg

class GetPopupMessage(val text: String): OptimalistMessage()
