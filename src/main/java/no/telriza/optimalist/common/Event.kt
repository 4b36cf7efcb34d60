/*
 * Keeps callbacks in a list and calls them with each emitted value; +=, -= and invoke forward to
 * add, remove and emit.
 */
package no.telriza.optimalist.common

/**
 * Listeners run in the order added; -= takes one off again.
 */
class Event<T> {

    private val listeners = mutableListOf<((T) -> Unit)>()

    fun addListener(listener: ((T) -> Unit)) {
        listeners += listener
    }

    fun emit(data: T) {
        listeners.forEach { l -> l(data) }
    }

    operator fun plusAssign(listener: ((T) -> Unit)) {
        addListener(listener)
    }

    operator fun minusAssign(listener: ((T) -> Unit)) {
        // Removal is by equality, so pass the same lambda instance that was added.
        listeners -= listener
    }

    operator fun invoke(data: T) {
        emit(data)
    }
}
