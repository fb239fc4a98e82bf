package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Shared executors: one pool for CPU-bound work, sized to the processor count. */
object ExecutorPool {
    private val cpuPool: Executor by lazy {
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(2))
    }

    @JvmStatic
    fun getCpuExecutor(): Executor = cpuPool
}
