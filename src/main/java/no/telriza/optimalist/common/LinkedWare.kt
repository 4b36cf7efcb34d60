/*
 * A ware node in a doubly linked list; toString prints the neighbours by id only, which avoids
 * recursing through the links.
 */
package no.telriza.optimalist.common

class LinkedWare(
    val ware: Ware,
    var predecessor: LinkedWare? = null,
    var successor: LinkedWare? = null
) {

    override fun toString(): String {
        return "(id=${ware.id}" +
                " label=\"${ware.label}\"" +
                " predecessor=${predecessor?.ware?.id}" +
                " successor=${successor?.ware?.id})"
    }
}
