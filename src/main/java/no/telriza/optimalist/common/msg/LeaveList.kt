/*
 * Field-less OptimalistMessage; its class name alone carries its meaning.
 */
package no.telriza.optimalist.common.msg

class LeaveList: OptimalistMessage()
