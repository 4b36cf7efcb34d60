/*
 * Drags rows of the main list by their handles and checks that the new ware order shows at once,
 * survives App restarts and decides where later items land.
 */
package no.telriza.optimalist.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DragTest : AppTest() {

    @Test
    fun dragReordersWaresAndSurvivesRestartsBeforeAndAfterAnAdd() {
        listOf("a", "b", "c").forEach { app.addItemByLabel(it) }
        val activity = launch()
        drag(activity, 2, 0)
        assertEquals(listOf("c", "a", "b"), rows(activity))
        restart()
        assertEquals(listOf("c", "a", "b"), rows(launch()))
        app.addItemByLabel("d")
        restart()
        assertTrue(app.alertMessageBuffer.isEmpty())
        assertEquals(listOf("c", "a", "b", "d"), rows(launch()))
    }

    @Test
    fun itemAddedAfterDragLandsByTheNewWareOrder() {
        listOf("a", "b", "c", "d").forEach { app.addItemByLabel(it) }
        // The list is now a, c, d, but the ware order is still a, b, c, d. Dragging d to the top
        // makes it d, a, b, c, so the re-added b lands between a and c.
        app.removeListItem(app.currentList[1])
        val activity = launch()
        drag(activity, 2, 0)
        app.addItemByLabel("b")
        assertEquals(listOf("d", "a", "b", "c"), rows(activity))
    }
}
