/*
 * Pairs a TaskQueue with a thread-safe queue of Runnables waiting to run.
 */
package work

import java.util.concurrent.ConcurrentLinkedQueue
import tasks.TaskQueue

class WorkHost(val taskQueue: TaskQueue) {
    val pending = ConcurrentLinkedQueue<Runnable>()
}
