/*
 * Key function that ignores its item and always yields null.
 */
package com.example.squarechatmobile

internal object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
