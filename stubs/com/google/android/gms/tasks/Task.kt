// Stand-in for Google Play services' Task: an already finished task with its result or exception.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Runs the listener at once; the real Task calls it later, on the main thread.
        listener.onComplete(this)
        return this
    }
}
