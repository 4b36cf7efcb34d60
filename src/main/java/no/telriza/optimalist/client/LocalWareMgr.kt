/*
 * Extends the shared ware manager with a map from ware id to list position, updated after each
 * append, move, removal and clear. After a change, positions are rebuilt by walking predecessor
 * links back from endNode, so the linked order decides every index.
 */
package no.telriza.optimalist.client

import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.Ware
import no.telriza.optimalist.common.WareMgr

open class LocalWareMgr : WareMgr() {

    private val wareIndices = mutableMapOf<String, Int>()

    override fun appendWare(linkedWare: LinkedWare) {
        super.appendWare(linkedWare)
        // The appended ware is last, so a fourth ware gets index 3.
        wareIndices[linkedWare.ware.id] = wares.size - 1
    }

    open fun clear() {
        wares.clear()
        wareIndices.clear()
        endNode = null
    }

    open fun createWare(label: String): LinkedWare {
        val uid = getRandomId(label)
        val ware = LinkedWare(Ware(uid, label))
        appendWare(ware)
        return ware
    }

    fun findWareByLabel(label: String): LinkedWare? {
        // Matching ignores case and returns the first match in iteration order, or null.
        val label = label.lowercase()
        for((_, linkedWare) in wares) {
            val storedLabel = linkedWare.ware.label.lowercase()
            if(storedLabel == label)
                return linkedWare
        }
        return null
    }

    fun getIndexOfWare(linkedWare: LinkedWare): Int {
        // Throws if the ware was never appended or has been removed.
        return wareIndices[linkedWare.ware.id]!!
    }

    override fun moveWareBehind(wareBefore: LinkedWare, movedWare: LinkedWare) {
        super.moveWareBehind(wareBefore, movedWare)
        updateIndices()
    }

    override fun moveWareInFrontOf(movedWare: LinkedWare, wareAfter: LinkedWare) {
        super.moveWareInFrontOf(movedWare, wareAfter)
        updateIndices()
    }

    override fun removeWare(linkedWare: LinkedWare) {
        super.removeWare(linkedWare)
        wareIndices.remove(linkedWare.ware.id)
        updateIndices()
    }

    fun updateIndices() {
        if(wares.isEmpty())
            return
        var i = wares.size - 1
        var node = endNode
        // Visits exactly wares.size nodes back from endNode, so the chain must hold that many
        // linked predecessors.
        while(i >= 0) {
            wareIndices[node!!.ware.id] = i
            node = node.predecessor
            i--
        }
    }
}
