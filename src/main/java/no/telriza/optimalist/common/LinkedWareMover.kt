/*
 * Relinks a LinkedWare to a new spot in a doubly linked list. Each method first unlinks the moved
 * node by joining its old neighbours to each other. It then splices the node in after or before
 * the anchor.
 */
package no.telriza.optimalist.common

class LinkedWareMover {

    companion object {
        fun moveWareBehind(wareBefore: LinkedWare, movedWare: LinkedWare) {
            movedWare.predecessor?.let { predecessor ->
                predecessor.successor = movedWare.successor
            }
            movedWare.successor?.let { successor ->
                successor.predecessor = movedWare.predecessor
            }
            movedWare.predecessor = wareBefore
            movedWare.successor = wareBefore.successor
            // Example: moving C behind A in A-B-C-D sets B.successor to D and D.predecessor to B,
            // then places C between A and B.
            wareBefore.successor?.let { successor ->
                successor.predecessor = movedWare
            }
            wareBefore.successor = movedWare
        }

        fun moveWareInFrontOf(wareToMove: LinkedWare, wareAfter: LinkedWare) {
            wareToMove.predecessor?.let { predecessor ->
                predecessor.successor = wareToMove.successor
            }
            wareToMove.successor?.let { successor ->
                successor.predecessor = wareToMove.predecessor
            }
            // If wareAfter was the head, wareToMove becomes the new head with a null predecessor.
            wareToMove.predecessor = wareAfter.predecessor
            wareToMove.successor = wareAfter
            wareAfter.predecessor?.let { predecessor ->
                predecessor.successor = wareToMove
            }
            wareAfter.predecessor = wareToMove
        }
    }
}
