/*
 * STAND-IN for play-services' Task (see README, "Stand-ins"): the sign-in stand-in finishes its
 * work at once, so a Task is already complete, with a result or an exception.
 */
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception? = null) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null) throw if (exceptionType.isInstance(exception)) exception else RuntimeException(exception)
        return result
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
