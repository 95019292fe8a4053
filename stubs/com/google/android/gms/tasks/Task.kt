// Stand-in for Google Play services' Task (com.google.android.gms.tasks), written for the ML Kit
// replacement in stubs/com/google/mlkit: only what its callers read. The work runs on one
// background thread; listeners run on the thread that finishes it, or at once when it is done.
package com.google.android.gms.tasks

import java.util.concurrent.Executors

class Task<T> internal constructor() {
    private var outcome: Result<T>? = null
    private val waiting = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = whenDone { it.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> =
        whenDone { done -> done.exceptionOrNull()?.let { listener(it as? Exception ?: RuntimeException(it)) } }

    private fun whenDone(listener: (Result<T>) -> Unit): Task<T> {
        val done = synchronized(this) { outcome.also { if (it == null) waiting += listener } }
        done?.let(listener)
        return this
    }

    private fun complete(result: Result<T>) {
        val listeners = synchronized(this) { outcome = result; waiting.toList() }
        listeners.forEach { it(result) }
    }

    internal companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "mlkit-replacement").apply { isDaemon = true } }

        fun <T> run(work: () -> T): Task<T> = Task<T>().also { task -> worker.execute { task.complete(runCatching(work)) } }
    }
}
