/*
 * Carries two ware strings in the same order as WareMgr.moveWareBehind's arguments.
 */
package no.telriza.optimalist.common.msg

class MoveWareBehind(val wareBefore: String, val movedWare: String): OptimalistMessage()
