/*
 * Checks the object pools in Pools: release order, capacity limits and the rules for rejecting a
 * release.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoolsTest {

    @Test
    public void acquireGivesBackWhatWasReleased() {
        Pools.SynchronizedPool<StringBuilder> pool = new Pools.SynchronizedPool<>(2);
        StringBuilder first = new StringBuilder();
        StringBuilder second = new StringBuilder();
        assertNull(pool.acquire());

        assertTrue(pool.release(first));
        assertTrue(pool.release(second));
        assertTrue(pool.contains(first));

        // acquire hands back the most recently released instance first, and returns null once the
        // pool is empty.
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertFalse(pool.contains(first));
        assertNull(pool.acquire());
    }

    @Test
    public void releaseRules() {
        Pools.SimplePool<String> pool = new Pools.SimplePool<>(2);
        String pooled = new String("a");
        assertTrue(pool.release(pooled));
        // Releasing an instance the pool already holds throws, instead of returning false.
        assertThrows(IllegalStateException.class, () -> pool.release(pooled));

        // Equal but distinct instances are pooled: contains compares identity.
        assertTrue(pool.release(new String("a")));
        // Capacity is 2, so a third release returns false and size stays at 2.
        assertFalse(pool.release("b"));
        assertEquals(2, pool.size);

        // A capacity of 0 is rejected when the pool is built.
        assertThrows(IllegalArgumentException.class, () -> new Pools.SimplePool<String>(0));
    }
}
