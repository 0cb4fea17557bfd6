package pool

/**
 * Helper class for creating pools of objects.
 */
class Pools
{
    /**
     * Interface for managing a pool of objects.
     */
    interface Pool<T : Any>
    {
        /**
         * Acquire an object from the pool.
         *
         * @return An instance from the pool if such, null otherwise.
         */
        fun acquire(): T?

        /**
         * Release an instance to the pool.
         *
         * @param instance The instance to release.
         * @return Whether the instance was put in the pool.
         *
         * @throws IllegalStateException If the instance is already in the pool.
         */
        fun release(instance: T) : Boolean
    }

    open class SimplePool<T : Any>(maxPoolSize: Int) : Pool<T>
    {
        @JvmField
        val items: Array<Any?>
        @JvmField
        var size = 0

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         *
         * @throws IllegalArgumentException If the max pool size is less than one.
         */
        init
        {
            require(maxPoolSize > 0) { "The max pool size must be > 0" }
            items = arrayOfNulls(maxPoolSize)
        }

        override fun acquire(): T?
        {
            @Suppress("UNCHECKED_CAST")
            if (size > 0)
            {
                val lastPooledIndex = size - 1
                val instance = items[lastPooledIndex] as T
                // Clearing the slot keeps the pool from holding a reference to an instance now in
                // use.
                items[lastPooledIndex] = null
                --size
                return instance
            }
            return null
        }

        override fun release(instance: T): Boolean
        {
            // Releasing the same object twice throws rather than pooling it twice; this scan makes
            // release linear in size.
            check(!(contains(instance))) { "Already in the pool!" }
            if (size < items.size)
            {
                items[size++] = instance
                return true
            }
            // Pool full, so the instance is not kept and false is returned.
            return false
        }

        fun contains(element: T): Boolean
        {
            for (i in 0..<size)
            {
                // Identity, not equals, so distinct but equal objects can both be pooled.
                if (items[i] === element)
                {
                    return true
                }
            }
            return false
        }
    }

    /**
     * SimplePool whose acquire and release are guarded by a lock.
     */
    open class SynchronizedPool<T : Any>
    /**
     * Creates a new instance.
     *
     * @param maxPoolSize The max pool size.
     *
     * @throws IllegalArgumentException If the max pool size is less than one.
     */
        (maxPoolSize: Int) : SimplePool<T>(maxPoolSize)
    {
        @JvmField
        val lock = Any()

        override fun acquire(): T?
        {
            // One lock covers both methods, so the duplicate check in release and the insertion
            // happen together.
            return synchronized(lock) { super.acquire() }
        }

        override fun release(instance: T): Boolean
        {
            return synchronized(lock) { super.release(instance) }
        }
    }
}
