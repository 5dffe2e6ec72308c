/*
 * Key function that ignores its argument and always returns null.
 */
package com.alroza.ui

internal object TarifasItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
