/*
 * Scores the label of each added ware against the target and keeps the wares in a heap whose head
 * is the best match.
 */
package no.telriza.optimalist.client.ui.additem

import java.util.PriorityQueue

import no.telriza.optimalist.common.LinkedWare

class WareCandidateQueue(target: String) {
    private val comparator = StringCandidateComparator(target)
    val items = PriorityQueue<EvaluatedWare>(comparator)

    fun add(ware: LinkedWare) {
        val score = comparator.evaluate(ware.ware.label)
        items += EvaluatedWare(score, ware)
    }
}
