package taskqueue

import java.util.concurrent.Executors
import tasks.TaskQueue

/** Runs tasks one at a time, in order, on a thread of its own. */
class SerialTaskQueue : TaskQueue {
    private val executor = Executors.newSingleThreadExecutor()

    override fun enqueue(task: Runnable) = executor.execute(task)
}
