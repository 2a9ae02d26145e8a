/*
 * Runs a task on whatever thread executes this Runnable and hands the outcome to a Handler, so the
 * task's callbacks run on the Handler's thread rather than the worker's. run calls the task and
 * posts one of two small Runnables: NotifyFailure carrying the thrown exception, or NotifySuccess
 * carrying the result. The task object is shared by both threads, and the result or exception
 * travels inside the posted Runnable.
 */
package com.garrotor.capi;

import android.os.Handler;

/**
 * This class is used internally. It runs a task and posts its outcome to the notify handler.
 */

class VerveTaskWrapper<T> implements Runnable {
    
    private final VerveTask<T> task;
    private final Handler notifyExecutor;

    public VerveTaskWrapper(Handler notifyExecutor, VerveTask<T> task) {
        this.notifyExecutor = notifyExecutor;
        this.task = task;
    }
    
    @Override
    public void run() {
        // The flag lets the success post sit outside the try, so an exception thrown while posting
        // success is not reported to the task as its own failure.
        boolean sucess = false;
        T result = null;
        try {
            result = task.call();
            sucess = true;
        }
        catch(Exception e) {
            // Only Exception is caught; an Error thrown by the task reaches the running thread and
            // nothing is posted.
            Logger.logDebug("Task failed", e);
            notifyExecutor.post(new NotifyFailure<T>(task, e));
        }
        if (sucess) {
            notifyExecutor.post(new NotifySuccess<T>(task, result));
        }
    }
    
    private static class NotifySuccess<T> implements Runnable {
        
        private final T result;
        private final VerveTask<T> task;
        
        public NotifySuccess(VerveTask<T> task, T result) {
            this.result = result;
            this.task = task;
        }
        
        public void run() {
            task.finishedSuccessfully(result);
        }
    }
    
    private static class NotifyFailure<T> implements Runnable {
        
        private final VerveTask<T> task;
        private final Exception failureCause;
        
        public NotifyFailure(VerveTask<T> task, Exception e) {
            this.failureCause = e;
            this.task = task;
        }
        
        public void run() {
            task.failed(failureCause);
        }
    }
}
