package no.telriza.optimalist.common

class Signal {
    
    private val listeners = mutableListOf<() -> Unit>()
    
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }
    
    /**
     * Listeners run in the order they were added; -= takes one off again.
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

    operator fun minusAssign(listener: () -> Unit) {
        listeners.remove(listener)
    }
    
}
