/*
 * Message carrying a list of strings in its messages field.
 */
package no.telriza.optimalist.common.msg

class Sync(val messages: List<String>): OptimalistMessage()
