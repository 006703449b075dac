package app.download

import work.WorkHost

/** kind 12 runs a WorkHost's pending work, in order, until none is left. */
class DispatchTask(val payload: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            12 -> {
                val host = payload as WorkHost
                generateSequence { host.pending.poll() }.forEach { it.run() }
            }
        }
    }
}
