/*
 * Ranks string candidates against a fixed input so that the head of a PriorityQueue holds the best
 * match. evaluate scores a candidate by how many input characters it shares with it, counting
 * repeats and ignoring order. compare puts exact matches first, then higher scores. Ties are
 * broken by an earlier occurrence of input as a substring, then by shorter length.
 */
package no.telriza.optimalist.client.ui.additem

import java.util.Comparator

class StringCandidateComparator(private val input: String) : Comparator<IEvaluatedCandidate<String>> {

    override fun compare(c1: IEvaluatedCandidate<String>, c2: IEvaluatedCandidate<String>): Int {
        // Exact match is always upper bound
        if (c1.candidate == input) {
            return -1
        }
        if (c2.candidate == input) {
            return 1
        }
        return if (c1.score != c2.score)
            c2.score.compareTo(c1.score)
        else
            if (c1.score == 0)
                // Ties at a score of zero fall back to alphabetical order, as happens whenever the
                // input is empty.
                c1.candidate.compareTo(c2.candidate)
            else
                compareStrings(c2.candidate, c1.candidate).let {
                    if (it == 0) {
                        c1.candidate.length.compareTo(c2.candidate.length)
                    } else {
                        it
                    }
                }
    }

    private fun compareStrings(c1: String, c2: String): Int {
        val index1 = c1.indexOf(input)
        val index2 = c2.indexOf(input)
        return when {
            index1 == index2 -> 0
            index1 == -1 -> -1
            index2 == -1 -> 1
            index1 < index2 -> 1
            index2 < index1 -> -1
            else -> 0
        }
    }

    /**
     * Example: for input milk and candidate mill, the loop pairs m, i and l, then finds no k,
     * giving a score of 3.
     */
    fun evaluate(string: String): Int {
        var score = 0
        val targetBuffer = StringBuffer(input)
        val candidateBuffer = StringBuffer(string)
        var targetIndex = 0
        while (targetIndex < targetBuffer.length && candidateBuffer.isNotEmpty()) {
            val targetChar = targetBuffer[targetIndex]
            val candidateCharIndex = candidateBuffer.indexOf(targetChar)
            if (candidateCharIndex >= 0) {
                ++score
                targetBuffer.deleteCharAt(targetIndex)
                candidateBuffer.deleteCharAt(candidateCharIndex)
            } else {
                ++targetIndex
            }
        }
        return score
    }
}
