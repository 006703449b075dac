/*
 * A queue that accepts Runnables for an implementation to run later.
 */
package tasks

interface TaskQueue {
    fun enqueue(task: Runnable)
}
