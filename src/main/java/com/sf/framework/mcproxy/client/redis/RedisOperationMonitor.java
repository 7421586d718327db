/*
 * One shared instance holds all counts. Clients call register, op adds to their per-type totals,
 * and the timer's report logs each client's totals and clears them. register, deRegister, op and
 * report all lock the instance, so a count cannot fall between a report's log line and its clear.
 */
package com.sf.framework.mcproxy.client.redis;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the operations and bytes of each registered client by type. A daemon timer logs the
 * totals once a minute and starts them afresh.
 */
class RedisOperationMonitor
{
	private static final Logger log = LoggerFactory.getLogger(RedisOperationMonitor.class);

	/**
	 * 60,000 ms; the first report runs one minute after the instance is created.
	 */
	private static final long REPORT_INTERVAL = 60 * 1000;

	private static final RedisOperationMonitor instance = new RedisOperationMonitor();

	/**
	 * Per client and type: {operations, bytes}.
	 */
	Map<RedisClientProxy, Map<OperationType, long[]>> totals =
		new HashMap<RedisClientProxy, Map<OperationType, long[]>>();

	private RedisOperationMonitor()
	{
		// A daemon timer thread, so it does not keep the JVM alive.
		Timer timer = new Timer("RedisOperationMonitor", true);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				report();
			}
		}, REPORT_INTERVAL, REPORT_INTERVAL);
	}

	public static RedisOperationMonitor getInstance()
	{
		return instance;
	}

	public synchronized void register(RedisClientProxy client)
	{
		// Registering again keeps the totals already counted.
		if (!totals.containsKey(client))
		{
			totals.put(client, new EnumMap<OperationType, long[]>(OperationType.class));
		}
	}

	public synchronized void deRegister(RedisClientProxy client)
	{
		// Totals not yet reported are dropped without being logged.
		totals.remove(client);
	}

	/**
	 * Operations of a client that is not registered are not counted.
	 */
	public synchronized void op(RedisClientProxy client, OperationType type, int count, long bytes)
	{
		Map<OperationType, long[]> ops = totals.get(client);
		if (ops != null)
		{
			long[] total = ops.get(type);
			if (total == null)
			{
				// Created on a type's first count in each period; for example, op(c, GET, 1, 120)
				// twice gives {2, 240}.
				total = new long[2];
				ops.put(type, total);
			}
			total[0] += count;
			total[1] += bytes;
		}
	}

	private synchronized void report()
	{
		for (Map.Entry<RedisClientProxy, Map<OperationType, long[]>> entry : totals.entrySet())
		{
			// Each log line starts with the client's toString().
			StringBuilder sb = new StringBuilder(entry.getKey().toString());
			for (Map.Entry<OperationType, long[]> op : entry.getValue().entrySet())
			{
				sb.append(String.format("; %s: %d ops, %d bytes", op.getKey(), op.getValue()[0],
					op.getValue()[1]));
			}
			log.info(sb.toString());
			// Clears the counts but keeps the client registered; a client with no operations in a
			// minute logs only its name.
			entry.getValue().clear();
		}
	}
}
