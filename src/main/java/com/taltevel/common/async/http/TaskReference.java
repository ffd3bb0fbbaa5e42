package com.taltevel.common.async.http;

import android.os.Looper;

import java.lang.ref.WeakReference;

public class TaskReference {
	
	/**
	 * A weak reference, so this handle does not keep the request reachable.
	 */
	private final WeakReference<HttpRequestTask> reference;
	
	public TaskReference(HttpRequestTask task) {
		reference = new WeakReference<HttpRequestTask>(task);
	}
	
	/**
	 * Cancels the request; when called on the main thread, the cancel runs on a new thread.
	 * @param mayInterruptIfRunning passed on to the request's cancel call
	 * @return always false
	 */
	public boolean cancelTask(boolean mayInterruptIfRunning) {
		final HttpRequestTask task = reference.get();
		if (task != null) {
			// On the main thread the method returns before the cancel has run.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable(){
					@Override
					public void run() {
						task.cancel(mayInterruptIfRunning);
					}
					
				}).start();
			} else {
				task.cancel(mayInterruptIfRunning);
			}
		}
		return false;
	}
	
	public boolean isCancelled() {
		HttpRequestTask task = reference.get();
		return task == null || task.isCancelled();
	}
	
	public boolean isFinished() {
		HttpRequestTask task = reference.get();
		return task == null || task.isFinished();
	}
	
	public boolean tryRelease() {
		// Clearing makes both isFinished and isCancelled report true from then on.
		boolean canRelease = isFinished() || isCancelled();
		if (canRelease) {
			reference.clear();
		}
		return canRelease;
	}
}
