/*
 * Tests closeResource on a TypedArray, on executors and on an unsupported type, under a
 * Robolectric runner that also instruments package kotlin. The executor cases check that closing
 * waits for a running task and keeps the caller's pending interrupt.
 */
package kotlin

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.util.concurrent.*

// Loads package kotlin into the sandbox, as an app does.
class SandboxRunner(test: Class<*>) : RobolectricTestRunner(test) {
    // Removing "kotlin." from the packages the sandbox must not acquire makes its class loader
    // load them itself.
    override fun createClassLoaderConfig(method: FrameworkMethod) =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .apply { packagesToNotAcquire.remove("kotlin.") }.build()
}

@RunWith(SandboxRunner::class)
class ResourceClosersTest {
    @Test
    fun closesAutoCloseable() {
        val array = RuntimeEnvironment.getApplication()
            .obtainStyledAttributes(intArrayOf(android.R.attr.textSize))
        closeResource(array)
        // Using the array after closing throws, which shows closeResource recycled it.
        assertThrows(RuntimeException::class.java) { array.length() }
    }

    @Test
    fun shutsDownExecutor() {
        val executor = Executors.newSingleThreadExecutor()
        val task = executor.submit { Thread.sleep(200) }
        closeResource(executor)
        // The task sleeps 200 ms, so being done here shows closeResource waited for it to finish.
        assertTrue(task.isDone)

        // These hang when broken, so each runs on a thread of its own.
        val blocked = Executors.newSingleThreadExecutor()
        blocked.submit { Thread.sleep(Long.MAX_VALUE) }
        for (resource in listOf(blocked, ForkJoinPool.commonPool()))
            assertTrue(Executors.newSingleThreadExecutor().submit<Boolean> {
                Thread.currentThread().interrupt()
                closeResource(resource)
                // Thread.interrupted() returns and clears the flag, so true means closeResource
                // kept the interrupt set earlier.
                Thread.interrupted()
            }.get(9, TimeUnit.SECONDS))
    }

    @Test
    fun rejectsOtherTypes() {
        // A String is neither AutoCloseable nor an ExecutorService.
        assertThrows(IllegalArgumentException::class.java) { closeResource("") }
    }
}
