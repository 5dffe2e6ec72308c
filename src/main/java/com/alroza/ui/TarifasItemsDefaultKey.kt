package com.alroza.ui

/**
 * Always yields null, whatever item is passed in.
 */
internal object TarifasItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
