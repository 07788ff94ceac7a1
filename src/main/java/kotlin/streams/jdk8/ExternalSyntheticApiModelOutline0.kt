/*
 * Exposes several platform calls as JVM static methods, each forwarding its arguments unchanged
 * and returning the platform's result.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.function.Supplier
import java.util.stream.Stream

/** Static forwarders to platform APIs that may be missing on older runtimes. */
object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun supplyValue(supplier: Supplier<*>): Any? = supplier.get()

    /**
     * ClassValue.get computes the value for type on the first call, then returns the stored value
     * on later calls.
     */
    @JvmStatic
    fun lookupCached(cache: ClassValue<*>, type: Class<*>): Any? = cache.get(type)

    @JvmStatic
    fun createFileSystemException(file: String?, other: String?, reason: String?): FileSystemException =
        FileSystemException(file, other, reason)

    @JvmStatic
    fun createNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException =
        NoSuchFileException(file, other, reason)

    /**
     * The stream keeps the array's order, and an empty array yields an empty stream.
     */
    @JvmStatic
    fun streamOf(values: Array<out Any?>): Stream<Any?> = Stream.of(*values)

    @JvmStatic
    fun noOp() {}
}
