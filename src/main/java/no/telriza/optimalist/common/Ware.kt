package no.telriza.optimalist.common

/**
 * A ware in a list's collection; the label is changed in place when the ware is renamed.
 */
class Ware(val id: String, var label: String)
