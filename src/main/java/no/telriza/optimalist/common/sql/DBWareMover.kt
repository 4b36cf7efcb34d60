/*
 * Keeps listeners informed when wares are reordered. Each move is handed to LinkedWareMover, and
 * wareSuccessorUpdated is then raised once for every ware whose successor may have changed, so
 * listeners can persist the new links.
 */
package no.telriza.optimalist.common.sql

import no.telriza.optimalist.common.Event
import no.telriza.optimalist.common.LinkedWare
import no.telriza.optimalist.common.LinkedWareMover

class DBWareMover {

    val wareSuccessorUpdated = Event<LinkedWare>()

    fun moveWareBehind(wareBefore: LinkedWare, movedWare: LinkedWare) {
        // Read before the move, because afterwards movedWare.predecessor may already point at its
        // new neighbour. The old neighbour loses movedWare as its successor.
        val prevPredecessor = movedWare.predecessor
        LinkedWareMover.moveWareBehind(wareBefore, movedWare)
        wareSuccessorUpdated.invoke(wareBefore) // New successor
        wareSuccessorUpdated.invoke(movedWare) // New successor
        // A null predecessor means the ware had nothing before it, so no event is raised for it.
        if (prevPredecessor != null)
            wareSuccessorUpdated.invoke(prevPredecessor) // New successor
    }

    fun moveWareInFrontOf(movedWare: LinkedWare, wareAfter: LinkedWare) {
        val newPredecessor = wareAfter.predecessor
        val oldPredecessor = movedWare.predecessor
        LinkedWareMover.moveWareInFrontOf(movedWare, wareAfter)
        wareSuccessorUpdated.invoke(movedWare) // New successor
        if (newPredecessor != null)
            wareSuccessorUpdated.invoke(newPredecessor) // New successor
        if (oldPredecessor != null)
            wareSuccessorUpdated.invoke(oldPredecessor)
    }

}
