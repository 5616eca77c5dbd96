/*
 * Turns a list index into a key by applying key to that cast member.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.CastMember

class CastItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<CastMember>,
) : (Int) -> Any {
  override fun invoke(it: Int): Any = key(items[it])
}
