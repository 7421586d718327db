package com.sf.framework.mcproxy.client.redis;

/**
 * Operations counted by RedisOperationMonitor.
 */
enum OperationType
{
	GET, BATCHGET, SET
}
