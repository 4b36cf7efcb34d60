/*
 * Pairs a ware with its score; the candidate is the ware's label.
 */
package no.telriza.optimalist.client.ui.additem

import no.telriza.optimalist.common.LinkedWare

class EvaluatedWare(override val score: Int, val ware: LinkedWare) : IEvaluatedCandidate<String> {
    override val candidate: String get() = ware.ware.label
}
