// Stand-in for Google Play services' Task (com.google.android.gms.tasks): only what the code and
// the other stand-ins in stubs/ read. The ML Kit replacement runs its work on one background
// thread (listeners run on the thread that finishes it, or at once when it is done); the sign-in
// stand-in hands back a task that is already complete, with a result or an exception.
package com.google.android.gms.tasks

import java.util.concurrent.Executors

class Task<T> internal constructor() {
    private var outcome: Result<T>? = null
    private val waiting = mutableListOf<(Result<T>) -> Unit>()

    /** A task already complete: with the exception when there is one, else with the result. */
    @Suppress("UNCHECKED_CAST")
    constructor(result: T?, exception: Exception? = null) : this() {
        outcome = if (exception != null) Result.failure(exception) else Result.success(result as T)
    }

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = whenDone { it.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> =
        whenDone { done -> done.exceptionOrNull()?.let { listener(it as? Exception ?: RuntimeException(it)) } }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = whenDone { listener.onComplete(this) }

    /** The result of a complete task; its exception is thrown as is when of exceptionType. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        val done = synchronized(this) { outcome } ?: throw IllegalStateException("Task is not yet complete")
        done.exceptionOrNull()?.let { throw if (exceptionType.isInstance(it)) it else RuntimeException(it) }
        return done.getOrThrow()
    }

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

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
