/*
 * Runs tasks on a shared cached thread pool and delivers their callbacks on the main thread. Each
 * task's run method does the work on a pool thread, stores any result or exception in its own
 * field, and then posts itself to mainHandler under a message code for its kind and outcome. The
 * handler casts the message object back by that code and calls the matching callback. Because the
 * stored field is written before the post, the callback always sees the value computed for that
 * run.
 */
package com.taltevel.common.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRunner {
	
	public static abstract class BackgroundTask<T> implements Runnable {
		
		/**
		 * Written on the pool thread and read by mainHandler on the main thread; the message
		 * handoff orders the write before the read.
		 */
		private T mResult;
		private Exception mException;
		
		T getResult() {
			return mResult;
		}
		
		Exception getException() {
			return mException;
		}
	
		
		public abstract T doInBackground();
		
		public abstract void onResult(T result);
		
		/**
		 * The default only prints the trace; override it to react on the main thread.
		 */
		public void onException(Exception exception) {
			exception.printStackTrace();
		}
		
		@Override
		public void run() {
			try {
				// If doInBackground throws, the done message is never posted and only the fail
				// message carries the task, so onResult and onException never both run for one
				// run. An Error is not caught and escapes to the executor.
				mResult = doInBackground();
				postMessage(TASK_DONE, BackgroundTask.this);
			} catch (Exception e) {
				mException = e;
				postMessage(TASK_FAIL, BackgroundTask.this);
			} 
		}
		
	}
	
	public static abstract class ValueTask<T> implements Runnable {
		
		private T value;
		
		T getValue() {
			return value;
		}
		
		public abstract T computeValue();
		
		public abstract void onReceive(T value);
		
		public void run() {
			// There is no try here, so an exception from computeValue leaves run, no message is
			// posted, onReceive never runs, and submit keeps the exception in the returned Future.
			value = computeValue();
			postMessage(TASK_RECEIVE, ValueTask.this);
		}
	}
	
	
	public static abstract class SimpleTask implements Runnable {
		
		public abstract void doWork();
		
		public abstract void onFinished();
		
		@Override
		public void run() {
			// As with ValueTask, an exception from doWork skips onFinished and stays in the
			// Future.
			doWork();
			postMessage(TASK_FINISH, SimpleTask.this);
		}
		
	}
	
	public static abstract class CompletionTask implements Runnable {
		
		private Exception mException;
		
		Exception getException() {
			return mException;
		}
		
		public abstract void doInBackground();
		
		public abstract void onCompleted();
		
		public void onException(Exception exception) {
			exception.printStackTrace();
		}
		
		@Override
		public void run() {
			try {
				doInBackground();
				postMessage(TASK_COMPLETE, CompletionTask.this);
			} catch (Exception e) {
				// The exception is kept so that mainHandler can pass it to onException.
				mException = e;
				postMessage(TASK_EXCEPTION, CompletionTask.this);
			} 
		}
		
	}
	
	// Delivers task callbacks on the main thread
	static Handler mainHandler = new Handler(Looper.getMainLooper()) {

		// Each code is posted by exactly one task kind, so each cast matches the object
		// postMessage sent. A code not listed here is ignored.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_DONE:
				BackgroundTask<Object> resultTask = (BackgroundTask<Object>) msg.obj;
				resultTask.onResult(resultTask.getResult());
				break;
			case TASK_RECEIVE:
				ValueTask<Object> valueTask = (ValueTask<Object>) msg.obj;
				valueTask.onReceive(valueTask.getValue());
				break;
			case TASK_FINISH:
				SimpleTask simpleTask = (SimpleTask) msg.obj;
				simpleTask.onFinished();
				break;
			case TASK_COMPLETE:
				CompletionTask completionTask = (CompletionTask) msg.obj;
				completionTask.onCompleted();
				break;
			case TASK_FAIL:
				BackgroundTask<Object> failTask = (BackgroundTask<Object>) msg.obj;
				failTask.onException(failTask.getException());
				break;
			case TASK_EXCEPTION:
				CompletionTask exTask = (CompletionTask) msg.obj;
				exTask.onException(exTask.getException());
				break;
			}
		}
	};
	
	private static final int TASK_DONE = 2;
	private static final int TASK_RECEIVE = 1;
	private static final int TASK_FINISH = 4;
	private static final int TASK_COMPLETE = 5;
	private static final int TASK_FAIL = 3;
	private static final int TASK_EXCEPTION = 6;
	
	/**
	 * obtainMessage takes a pooled message whose target is mainHandler, so sendToTarget queues it
	 * on the main looper from any thread.
	 */
	private static void postMessage(int what, Runnable obj) {
		Message msg = mainHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}
	
	/**
	 * A cached pool starts a thread whenever no idle thread is free and reuses idle ones, so the
	 * number of threads has no fixed limit.
	 */
	static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private AtomicInteger counter = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// The counter starts at 1, so threads are named "LocalAsync Thread #1", then "#2", and
			// so on.
			t.setName("LocalAsync Thread #" + counter.getAndIncrement());
			return t;
		}
	});
	
	public static <T> Future<?> execute(ValueTask<T> valueTask) {
		return executor.submit(valueTask);
	}
	
	public static <T> Future<?> execute(BackgroundTask<T> resultTask) {
		return executor.submit(resultTask);
	}
	
	public static Future<?> execute(SimpleTask simpleTask) {
		return executor.submit(simpleTask);
	}
	
	public static Future<?> execute(CompletionTask completionTask) {
		return executor.submit(completionTask);
	}
	
	/**
	 * A plain Runnable gets no main-thread callback. A task passed through this overload still
	 * posts, because its own run method does the posting.
	 */
	public static Future<?> execute(Runnable runnable) {
		return executor.submit(runnable);
	}
}
