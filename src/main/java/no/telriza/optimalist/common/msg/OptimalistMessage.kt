package no.telriza.optimalist.common.msg

/**
 * Base class of the message classes that are used as communication between Client and Server.
 * Each subclass represents a single unit of communication.
 */
open class OptimalistMessage
