/*
 * Message carrying a user id string and an integer version.
 */
package no.telriza.optimalist.common.msg

class SignIn(val userId: String, val version: Int): OptimalistMessage()
