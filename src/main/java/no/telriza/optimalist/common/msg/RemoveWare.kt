/*
 * Message carrying one ware id string, the key WareMgr's map uses.
 */
package no.telriza.optimalist.common.msg

class RemoveWare(val wareId: String): OptimalistMessage()
