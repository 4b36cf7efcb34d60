/*
 * Keeps wares in a doubly linked chain of LinkedWare nodes, with endNode as the tail, and a map
 * from ware id to node. Appending links the node after the tail. Removing splices its neighbours
 * together and moves the tail back when the removed node was the tail.
 */
package no.telriza.optimalist.common

open class WareMgr {
    
    var endNode: LinkedWare? = null
    val wares: MutableMap<String, LinkedWare> = mutableMapOf()
    
    open fun appendWare(linkedWare: LinkedWare) {
        wares[linkedWare.ware.id] = linkedWare
        endNode?.successor = linkedWare
        linkedWare.predecessor = endNode
        endNode = linkedWare
    }
    
    open fun moveWareBehind(wareBefore: LinkedWare, movedWare: LinkedWare) {
        LinkedWareMover.moveWareBehind(wareBefore, movedWare)
        updateEndNode()
    }
    
    open fun moveWareInFrontOf(movedWare: LinkedWare, wareAfter: LinkedWare) {
        LinkedWareMover.moveWareInFrontOf(movedWare, wareAfter)
        updateEndNode()
    }
    
    open fun removeWare(linkedWare: LinkedWare) {
        wares.remove(linkedWare.ware.id)
        linkedWare.predecessor?.successor = linkedWare.successor
        linkedWare.successor?.predecessor = linkedWare.predecessor
        if (endNode == linkedWare) {
            endNode = linkedWare.predecessor
        }
    }
    
    /**
     * Walks forward from the old tail, because a move may have placed a node after it.
     */
    private fun updateEndNode() {
        while (endNode?.successor != null) {
            endNode = endNode!!.successor
        }
    }
}
