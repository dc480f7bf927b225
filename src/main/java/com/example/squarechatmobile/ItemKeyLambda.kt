/*
 * Maps an index to the key derived from that list's item.
 */
package com.example.squarechatmobile

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
