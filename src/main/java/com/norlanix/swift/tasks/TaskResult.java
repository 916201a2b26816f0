/*
 * Holds either a task's result or its exception; isValid is true exactly when no exception was
 * given.
 */
package com.norlanix.swift.tasks;

public class TaskResult<Type> {
	private Type mResult = null;	
	private Exception mErr = null;

	public TaskResult(Type result) {
		mResult = result;
	}
	public TaskResult(Exception err) {
		mErr = err;
	}

	public final boolean isValid() {
		return (mErr == null);
	}

	public final Exception getException() {
		return mErr;
	}

	public final Type getResult() {
		return mResult;
	}
}
