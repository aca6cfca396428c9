package com.elmetia.analytics.uma;

public class AnalyticsConfig {
	/*
	 * send interval in a session
	 */
	long sendIntervalMs = 30000l;

	/*
	 * time after the last send after which pending events are flushed
	 */
	long forceSendIntervalMs = 40000l;

	/*
	 * number of pending events above which they are flushed
	 */
	int maxEventsBeforeSend = 30;

	/*
	 * max number of stored events. If exceeded, batches of the earliest
	 * events are trimmed
	 */
	int maxStoredEvents = 200;

	/*
	 * number of earliest stored events to be dropped per trim step
	 */
	int trimBatchSize = 50;
}
