/*
 * Tests stored API keys in parallel and writes each result back into the key pool. It picks the
 * enabled, untested keys that match the configured base URL and queues them on a channel. A few
 * worker coroutines drain that channel, and they update a shared pool copy under a mutex, report
 * it and save it. The state flow exposes the counts. Keys already tested are no longer UNTESTED,
 * so after pause a later start tests only the rest.
 */
package com.zalvebex.storyagent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * tester gets the raw key string and returns true when the key works; several IO coroutines may
 * call it at the same time.
 */
class KeyPoolTester(
    private val tester: (String) -> Boolean,
) {

    private var job: Job? = null
    /**
     * SupervisorJob stops one failed child from cancelling the scope, so later runs can launch
     * until close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(KeyPoolTestState())
    val state: StateFlow<KeyPoolTestState> = _state.asStateFlow()

    /**
     * False when no run has started or the last run ended or was cancelled.
     */
    val isRunning: Boolean get() = job?.isActive == true

    fun startOrResume(
        concurrency: Int,
        onPoolUpdated: (List<ApiKeyInfo>) -> Unit,
    ) {
        // A call during an active run is ignored and does not start a second run.
        if (isRunning) return

        val pool = KeyPool.load()
        val cur  = AiConfig.baseUrl.trim().trimEnd('/')
        val keysToTest = pool
            .filter { it.isEnabled }
            .filter { it.baseUrl.isBlank() || it.baseUrl == cur }
            .filter { it.status == KeyStatus.UNTESTED }

        // With nothing to test, the counters are reset and no job starts, so isRunning stays
        // false.
        if (keysToTest.isEmpty()) {
            _state.update {
                it.copy(totalToTest = 0, tested = 0, available = 0, unavailable = 0,
                        running = false, paused = false, lastError = null)
            }
            return
        }

        _state.update {
            it.copy(totalToTest = keysToTest.size, tested = 0, available = 0, unavailable = 0,
                    running = true, paused = false, lastError = null)
        }

        job = scope.launch {
            try {
                val channel = Channel<ApiKeyInfo>(Channel.UNLIMITED)
                // The channel is filled and closed before the workers start, so each worker's loop
                // ends once the queue is empty.
                keysToTest.forEach { channel.trySend(it) }
                channel.close()

                // Starts from the whole pool, so each save keeps the keys that are not being
                // tested.
                var workingPool: List<ApiKeyInfo> = pool
                val poolUpdateMutex = Mutex()

                // 工作池：所有 worker 共享 channel，逐个取 key 测试，避免预分配导致空转
                val workerCount = maxOf(1, minOf(concurrency, keysToTest.size))
                // The worker count is held between 1 and the key count: concurrency 8 with 3 keys
                // gives 3 workers, and concurrency 0 gives 1.
                val workers = (0 until workerCount).map {
                    launch {
                        for (keyInfo in channel) {
                            val success = tester(keyInfo.key)
                            val newStatus = if (success) KeyStatus.AVAILABLE else KeyStatus.UNAVAILABLE
                            // 串行更新共享的 key 池，避免并发覆盖
                            poolUpdateMutex.withLock {
                                workingPool = workingPool.map { k ->
                                    if (k.id != keyInfo.id) return@map k
                                    // A success resets errorCount to 0, and a failure adds one.
                                    k.copy(status = newStatus, errorCount = if (success) 0 else k.errorCount + 1)
                                }
                                onPoolUpdated(workingPool)
                                KeyPool.save(workingPool)
                            }
                            _state.update { s -> s.copy(
                                tested     = s.tested + 1,
                                available  = s.available  + if (newStatus == KeyStatus.AVAILABLE) 1 else 0,
                                unavailable= s.unavailable+ if (newStatus == KeyStatus.UNAVAILABLE) 1 else 0,
                            )}
                        }
                    }
                }
                workers.joinAll()
                _state.update { it.copy(running = false, paused = false) }  // 完成 → 结束测试，保留统计
            } catch (e: CancellationException) {
                // 主动取消：保留进度（进入暂停状态）
                _state.update { it.copy(running = false, paused = true) }
            } catch (e: Exception) {
                // Any other exception ends the run and puts its message in lastError, or its class
                // name when the message is null.
                _state.update {
                    it.copy(running = false, paused = false, lastError = e.message ?: e.javaClass.simpleName)
                }
            }
        }
    }

    fun pause() {
        // The cancellation reaches the job as a CancellationException, which sets paused and
        // keeps the counters.
        job?.cancel()
    }

    fun close() {
        scope.cancel()
    }
}
