/*
 * A candidate value paired with the integer score it earned.
 */
package no.telriza.optimalist.client.ui.additem

interface IEvaluatedCandidate<T> {
    val candidate: T
    val score: Int
}
