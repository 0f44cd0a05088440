/*
 * Releases any supported resource by dispatching on its runtime type to close, shutdown, recycle
 * or release it. Executors are shut down and waited on until they terminate, and unsupported types
 * raise IllegalArgumentException.
 */
package kotlin

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.os.Build
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

@Throws(Exception::class)
fun closeResource(resource: Any) = when (resource) {
    is AutoCloseable -> resource.close()
    is ExecutorService -> shutdownExecutor(resource)
    is TypedArray -> resource.recycle()
    is MediaMetadataRetriever -> resource.release()
    is MediaDrm -> resource.release()
    is DrmManagerClient -> resource.release()
    is ContentProviderClient -> resource.release()
    else -> rejectUnknownType(resource)
}

@Suppress("NewApi") // ForkJoinPool.commonPool() is only reached above API 23
fun shutdownExecutor(service: ExecutorService) {
    // The shared common pool is left running rather than shut down.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
        && service === ForkJoinPool.commonPool()) return

    if (service.isTerminated) return

    service.shutdown()
    var interrupted = false
    while (true)
        try {
            // Each wait lasts at most one day, and the loop repeats until termination.
            if (service.awaitTermination(1, TimeUnit.DAYS)) break
        } catch (e: InterruptedException) {
            // The first interrupt escalates to shutdownNow(); later interrupts are ignored and
            // waiting continues.
            if (interrupted) continue

            service.shutdownNow()
            interrupted = true
        }

    // Restores the swallowed interrupt status so callers can still see it.
    if (interrupted) Thread.currentThread().interrupt()
}

@Suppress("UNUSED_PARAMETER")
fun rejectUnknownType(resource: Any) {
    throw IllegalArgumentException()
}
