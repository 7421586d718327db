/*
 * Runs a ProxyCallable against clients from a RetryProxy and waits two seconds after each failed
 * attempt. retryAllProxy calls every enabled client, reports each failure to the proxy, and
 * returns only the active client's result. It throws when no client succeeded. retryActiveProxy
 * retries just the active client and returns null if every attempt fails.
 */
package com.sf.framework.mcproxy.util;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.framework.mcproxy.domain.MCProxyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtil {

    private static Logger logger = LoggerFactory.getLogger(RetryUtil.class);

    /**
     * retry proxy's all client
     */
    public static <T> T retryAllProxy(RetryProxy proxy, ProxyCallable<T> callable) {
        T result = null;
        boolean allError = true;

        for (MCClient client : proxy.getAllProxys()) {
            boolean done = false;
            int count = proxy.retryCount();
            // The pre-decrement gives exactly retryCount attempts: with 3, count becomes 2, 1, 0,
            // then -1 and the loop stops; isEnable is rechecked before each attempt.
            while (!done && client.isEnable() && --count >= 0) {
                try {
                    T tempRet = callable.call(client);
                    // Compares by identity with the client that is active at this moment; results
                    // from other clients are discarded.
                    if (client == proxy.getActiveProxy()) {
                        result = tempRet;
                    }
                    done = true;
                    allError = false;
                } catch (Exception e) {
                    logger.error("mcproxy retry call error!", e);
                    proxy.proxyError(client);
                    sleep();
                }
            }
        }

        // This is also true for an empty client array or a zero retry count.
        if (allError) {
            proxy.proxyError(null);
            throw new MCProxyException("no active mcproxy!");
        }
        return result;
    }


    /**
     * retry only active client
     */
    public static <T> T retryActiveProxy(RetryProxy proxy, ProxyCallable<T> callable) {
        T result = null;

        int count = proxy.retryCount();
        boolean done = false;

        // getActiveProxy is asked again on each attempt, and failures here are not passed to
        // proxyError.
        while (!done && --count >= 0) {
            try {
                result = callable.call(proxy.getActiveProxy());
                done = true;
            } catch (Exception e) {
                logger.error("mcproxy retry call error!", e);
                sleep();
            }
        }

        return result;
    }

    private static void sleep() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            logger.error("wait interrupted.", e);
        }
    }

}
