// Stand-in for the uni-app runtime's JS array: an ArrayList read with JS numbers.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
  constructor() : super()
  constructor(items: Collection<E>) : super(items)

  val length: Number
    get() = size

  operator fun get(index: Number): E = get(index.toInt())

  fun push(vararg items: E): Number {
    addAll(items)
    return size
  }

  fun join(separator: String): String = joinToString(separator)
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray(items.asList())

fun <E> resolveUTSValueIterator(value: Iterable<E>): Iterable<E> = value
