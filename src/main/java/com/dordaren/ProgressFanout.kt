/*
 * Forwards every progress report of one staging to the listeners registered on it. Listeners are
 * added and removed from other coroutines while the staging reports from an IO thread.
 */
package com.dordaren

import java.util.concurrent.CopyOnWriteArrayList

internal class ProgressFanout {
  private val listeners = CopyOnWriteArrayList<(Double) -> Unit>()

  fun add(listener: (Double) -> Unit) {
    listeners.add(listener)
  }

  fun remove(listener: (Double) -> Unit) {
    listeners.remove(listener)
  }

  fun report(value: Double) {
    for (listener in listeners) listener(value)
  }
}
