/*
 * Hands each Runnable to TaskRunner.execute, adding no queuing or error handling.
 */
package com.taltevel.common.async;

/**
 * Runs plain work off the calling thread on TaskRunner's shared pool.
 */
public class BackgroundExecutor {

	public static void execute(Runnable runnable) {
		TaskRunner.execute(runnable);
	}
}
