/*
 * Stand-in for the ad SDK's ad status callback: told when a load is asked for while a loaded ad
 * waits unshown, or when a request is blocked.
 */
package com.zalteza.zapr.basesdk;

public interface AdStatusListener {

    void adAlreadyLoaded();

    void adRequestBlocked(int reason);
}
