// Host glue for runs and tests under Robolectric: its wake-lock shadow acquires without a lock,
// which breaks when the update threads and the writer thread share one wake lock, as they do on
// a device. This one takes the lock for acquire too. Named in robolectric.properties.
package standin;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Once registered, this shadow stands in for every PowerManager.WakeLock.
 */
@Implements(PowerManager.WakeLock.class)
public class ShadowSyncWakeLock extends ShadowPowerManager.ShadowWakeLock {

    /**
     * synchronized locks this shadow, of which there is one per wake lock. Two threads acquiring
     * the same lock at once therefore run the parent's acquire one after the other.
     */
    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
