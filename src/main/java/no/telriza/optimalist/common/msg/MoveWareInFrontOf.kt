/*
 * Carries two ware strings in the same order as WareMgr.moveWareInFrontOf's arguments.
 */
package no.telriza.optimalist.common.msg

class MoveWareInFrontOf(val movedWare: String, val wareAfter: String): OptimalistMessage()
