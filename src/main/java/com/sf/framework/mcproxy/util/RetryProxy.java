/*
 * Supplies RetryUtil with a retry count, the active client, all clients and a failure callback.
 */
package com.sf.framework.mcproxy.util;

import com.sf.framework.mcproxy.client.MCClient;

public interface RetryProxy {

    int retryCount();

    boolean selectActiveProxy();

    MCClient getActiveProxy();

    MCClient[] getAllProxys();

    void proxyError(MCClient proxy);

}
