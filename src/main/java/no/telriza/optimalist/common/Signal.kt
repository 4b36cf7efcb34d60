package no.telriza.optimalist.common

class Signal {
    
    private val listeners = mutableListOf<() -> Unit>()
    
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }
    
    /**
     * Listeners run in the order they were added; there is no removal.
     */
    fun emit() {
        listeners.forEach { it() }
    }
    
    operator fun invoke() {
        emit()
    }
    
    operator fun plusAssign(listener: () -> Unit) {
        addListener(listener)
    }
    
}
