/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.hitv.ui.discovery

object CastDefaultKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Nothing? = null
}
