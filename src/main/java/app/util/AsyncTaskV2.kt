/*
 * Runs a task's work on the IO dispatcher and hops to Main for its start, progress and completion
 * callbacks, while keeping timing statistics in a shared map. start launches execute on Main,
 * which stamps startTime and calls onStart. runBackground then stamps backgroundStart, registers
 * the task and calls doInBackground. onComplete logs the wait and run times, records them and
 * calls onPostExecute. Every instance with the same parent tag and task name adds to one TaskStats
 * entry, while the timestamps belong to each instance.
 */
package app.util

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.log.Log2
import app.log.LogCounter
import app.units.TimePeriod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs [doInBackground] off the main thread via coroutines and delivers progress and the
 * result on the main thread, keeping timing statistics per task.
 */
abstract class AsyncTaskV2<Params, Progress, Result> @AnyThread constructor(private val parentTag: String, private val taskName: String) {
    /**
     * Key into the shared tasks map, so parentTag "Feed" and taskName "load" give "Feed-load".
     */
    private val fullTag: String = parentTag + "-" + taskName
    private var startTime = 0L
    private var priority = 6
    private var backgroundStart = 0L

    @MainThread
    open fun onStart() {
    }

    @WorkerThread
    abstract fun doInBackground(params: Array<out Params>): Result?

    @MainThread
    open fun onPostExecute(result: Result?, ok: Boolean) {
    }

    @MainThread
    open fun onProgressUpdate(@Suppress("UNUSED_PARAMETER") progress: Progress?) {
    }

    @MainThread
    private fun onComplete(result: Result?) {
        // startTime is set only in execute, so zero means the timestamps below are not based on a
        // real start.
        if (startTime == 0L) {
            Log2.reportAssertion("Must be started with start/startSerial")
        }
        val end = TimePeriod.upTimeMs()
        // With startTime 1000, backgroundStart 1040 and end 1200, the task waited 40ms, ran 160ms
        // and had a total delta of 200ms.
        val backgroundRun = end - backgroundStart
        Log2.verbose(parentTag, "<< AsyncTaskV2", taskName, "onComplete waited", "${backgroundStart - startTime} took ${backgroundRun}ms")
        val delta = (end - startTime)
        recordComplete(fullTag, backgroundRun, delta)
        onPostExecute(result, false)
    }

    @WorkerThread
    private fun runBackground(params: Array<out Params>): Result? {
        // This is written on an IO thread and read in onComplete on Main, and the nested
        // withContext calls order the write before the read.
        backgroundStart = TimePeriod.upTimeMs()
        val delayMs = backgroundStart - startTime
        Log2.verbose(parentTag, "<< AsyncTaskV2", taskName, "onBackground waited", "${delayMs}ms")
        counter.increment()
        // The task is registered before doInBackground runs so that recordComplete finds its entry
        // instead of logging an error.
        registerTask(fullTag)

        return doInBackground(params)
    }

    @MainThread
    internal suspend fun execute(params: Array<out Params>) {
        Log2.debug(parentTag, ">> AsyncTaskV2", taskName, "start")
        startTime = TimePeriod.upTimeMs()
        onStart()

        // execute suspends until the background result has been computed and onComplete has
        // returned on Main.
        withContext(Dispatchers.IO) {
            val result = runBackground(params)
            withContext(Dispatchers.Main) {
                onComplete(result)
            }
        }
    }

    @WorkerThread
    fun publishProgress(progress: Progress?) {
        // Each call launches a fresh Main coroutine, so onProgressUpdate runs after
        // publishProgress returns.
        CoroutineScope(Dispatchers.Main).launch {
            onProgressUpdate(progress)
        }
    }

    fun setPriority(priority: Int): AsyncTaskV2<Params, Progress, Result> {
        this.priority = priority
        return this
    }

    @AnyThread
    fun start(vararg params: Params) {
        // The launch returns at once, so onStart runs later on Main even when start is called from
        // Main.
        CoroutineScope(Dispatchers.Main).launch {
            execute(params)
        }
    }

    companion object {
        private const val TAG = "AsyncTaskV2"
        private val tasks = ConcurrentHashMap<String, app.util.TaskStats>()
        private val counter = LogCounter("AsyncTask", 20)

        @AnyThread
        fun recordComplete(id: String, durationMs: Long, startUpTimeMs: Long) {
            tasks[id]?.let { it.onFinished(durationMs, startUpTimeMs) }
                ?: Log2.error(TAG, "deregisterTask no task", id)
        }

        @AnyThread
        fun recordBackground(id: String, durationMs: Long, startUpTimeMs: Long) {
            tasks[id]?.let { it.onFinishedStartUp(durationMs, startUpTimeMs) }
                ?: Log2.error(TAG, "deregisterTask no task", id)
        }

        @AnyThread
        fun dumpStats(sb: StringBuilder) {
            app.util.TaskStats.appendStats(tasks, sb)
        }

        @AnyThread
        fun totalCount() : Int {
            // This sums the running counts across all task ids.
            return tasks.values.sumBy { it.running }
        }

        @AnyThread
        fun registerTask(id: String) {
            val stats = tasks.getOrPut(id) { app.util.TaskStats() }
            stats.onStarted()
        }
    }
}
