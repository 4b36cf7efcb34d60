/*
 * Message carrying a single Ware as its only field.
 */
package no.telriza.optimalist.common.msg

import no.telriza.optimalist.common.Ware

class PutWare(val ware: Ware): OptimalistMessage()
