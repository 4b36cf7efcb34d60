/*
 * Message carrying a shared list id string that may be null.
 */
package no.telriza.optimalist.common.msg

class GetSignInResult(val sharedListId: String?): OptimalistMessage()
