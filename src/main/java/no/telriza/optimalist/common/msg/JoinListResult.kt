/*
 * Message with a list id, an accepted flag and a nullable reason.
 */
package no.telriza.optimalist.common.msg

class JoinListResult(
    val id: String,
    val accepted: Boolean,
    val deniedReason: String?
): OptimalistMessage()
