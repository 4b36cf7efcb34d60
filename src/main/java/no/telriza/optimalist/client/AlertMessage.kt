package no.telriza.optimalist.client

/**
 * A message that App queues for MainActivity to show as a popup.
 */
class AlertMessage(val title: String, val message: String)
