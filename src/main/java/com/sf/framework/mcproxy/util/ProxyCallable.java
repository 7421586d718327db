/*
 * Callback that runs one operation against a given MCClient and returns its result.
 */
package com.sf.framework.mcproxy.util;

import com.sf.framework.mcproxy.client.MCClient;

/**
 * mcproxy client callable.
 */
public interface ProxyCallable<V> {
    V call(MCClient client) throws Exception;
}
