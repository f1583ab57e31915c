/*
 * Wraps an UnderlyingNetworkTask in a state machine so each lifecycle hook fires only when its
 * state change is allowed. The normal path goes EMPTY, prepare to PREPARING, enqueue to PENDING,
 * execute to EXECUTING, completeRequest or markFailed to SUCCESS or FAILED, and finish to
 * FINISHED. From PENDING, markShouldNotExecute can move the task to SHOULD_NOT_EXECUTE instead of
 * EXECUTING. SUCCESS and FAILED may go back to PENDING for a retry, and canRetry decides whether
 * that makes sense. The object monitor guards the single mutable field, state, and some hooks run
 * outside it.
 */
package com.yandex.metrica.networktasks.api;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocketFactory;

/**
 * A class representing base network task with all needed operations with states
 */
public class NetworkTask {

    private final Executor executor;
    private final IExecutionPolicy executionPolicy;
    private final ExponentialBackoffPolicy backoffPolicy;
    private final UnderlyingNetworkTask underlyingTask;
    /**
     * Each element is cast to NetworkTask$ShouldTryNextHostCondition in canRetry.
     */
    private final List shouldTryNextHostConditions;
    private final String tag;
    private TaskState state = TaskState.EMPTY;

    public NetworkTask(
            Executor executor, IExecutionPolicy executionPolicy, ExponentialBackoffPolicy backoffPolicy,
            UnderlyingNetworkTask underlyingTask, List shouldTryNextHostConditions, String tag) {
        this.executor = executor;
        this.executionPolicy = executionPolicy;
        this.backoffPolicy = backoffPolicy;
        this.underlyingTask = underlyingTask;
        this.shouldTryNextHostConditions = shouldTryNextHostConditions;
        this.tag = tag;
    }

    // Every requested state must be reachable from the current one; null means "not allowed yet"
    private synchronized boolean canTransition(TaskState... states) {
        TaskState oldState = state;

        for (TaskState newState : states) {
            Boolean allowed;
            switch (newState) {
                case EMPTY:
                    allowed = null;
                    break;
                case PREPARING:
                    allowed = oldState == TaskState.EMPTY;
                    break;
                case EXECUTING:
                case SHOULD_NOT_EXECUTE:
                    if (oldState == TaskState.PENDING) {
                        allowed = Boolean.TRUE;
                    } else if (oldState == TaskState.REMOVED) {
                        allowed = Boolean.FALSE;
                    } else {
                        allowed = null;
                    }
                    break;
                case PENDING:
                    if (oldState == TaskState.PREPARING || oldState == TaskState.SUCCESS
                            || oldState == TaskState.FAILED) {
                        allowed = Boolean.TRUE;
                    } else if (oldState == TaskState.REMOVED) {
                        allowed = Boolean.FALSE;
                    } else {
                        allowed = null;
                    }
                    break;
                case SUCCESS:
                case FAILED:
                    if (oldState == TaskState.EXECUTING) {
                        allowed = Boolean.TRUE;
                    } else if (oldState == TaskState.REMOVED) {
                        allowed = Boolean.FALSE;
                    } else {
                        allowed = null;
                    }
                    break;
                // FINISHED can be reached from SUCCESS, FAILED, SHOULD_NOT_EXECUTE, PENDING,
                // PREPARING and EXECUTING. From EMPTY, FINISHED or REMOVED it is rejected.
                case FINISHED:
                    if (oldState != TaskState.SUCCESS && oldState != TaskState.FAILED
                            && oldState != TaskState.SHOULD_NOT_EXECUTE && oldState != TaskState.PENDING
                            && oldState != TaskState.PREPARING && oldState != TaskState.EXECUTING) {
                        if (oldState == TaskState.REMOVED) {
                            allowed = Boolean.FALSE;
                        } else {
                            allowed = null;
                        }
                    } else {
                        allowed = Boolean.TRUE;
                    }
                    break;
                case REMOVED:
                    if (oldState == TaskState.EMPTY) {
                        allowed = null;
                    } else if (oldState != TaskState.REMOVED) {
                        allowed = Boolean.TRUE;
                    } else {
                        allowed = Boolean.FALSE;
                    }
                    break;
                default:
                    allowed = Boolean.FALSE;
            }

            if (!Boolean.TRUE.equals(allowed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * canTransition is also synchronized, and the monitor is reentrant, so the check and the write
     * form one atomic step.
     */
    private synchronized boolean transitionTo(TaskState newState) {
        boolean can = canTransition(newState);
        if (can) {
            state = newState;
        }
        return can;
    }

    public ExponentialBackoffPolicy getBackoffPolicy() {
        return backoffPolicy;
    }

    public ResponseDataHolder getResponseDataHolder() {
        return underlyingTask.getResponseDataHolder();
    }

    public String getTag() {
        return tag;
    }

    public RetryPolicyConfig getRetryPolicyConfig() {
        return underlyingTask.getRetryPolicyConfig();
    }

    /**
     * Returns false and does nothing unless the task is PENDING. Otherwise the URL former moves to
     * its next attempt before the full URL is built and the request runs.
     */
    public boolean execute() {
        boolean should = transitionTo(TaskState.EXECUTING);
        if (should) {
            underlyingTask.getFullUrlFormer().nextAttempt();
            underlyingTask.getFullUrlFormer().buildFullUrl();
            underlyingTask.onPerformRequest();
        }
        return should;
    }

    public String getDescription() {
        return underlyingTask.description();
    }

    /**
     * Only the first call from EMPTY reaches onCreateTask and returns its result; any later call
     * returns false.
     */
    public boolean prepare() {
        boolean readyForCreation = transitionTo(TaskState.PREPARING);
        if (readyForCreation) {
            return underlyingTask.onCreateTask();
        } else {
            return false;
        }
    }

    public void markShouldNotExecute() {
        boolean should = transitionTo(TaskState.SHOULD_NOT_EXECUTE);

        if (should) {
            underlyingTask.onShouldNotExecute();
        }
    }

    /**
     * The old state is read under the same lock as the transition, so the hook chosen below
     * matches the state that was actually left. The hooks themselves run outside the lock.
     */
    public void finish() {
        boolean should;
        TaskState oldState;
        synchronized (this) {
            oldState = state;
            should = transitionTo(TaskState.FINISHED);
        }
        if (should) {
            underlyingTask.onTaskFinished();
            // Every finish calls onTaskFinished. Finishing from PENDING, PREPARING or EXECUTING
            // adds no success or failure hook.
            if (oldState == TaskState.SUCCESS) {
                underlyingTask.onSuccessfulTaskFinished();
            } else if (oldState == TaskState.FAILED || oldState == TaskState.SHOULD_NOT_EXECUTE) {
                underlyingTask.onUnsuccessfulTaskFinished();
            }
        }
    }

    public RequestDataHolder getRequestDataHolder() {
        return underlyingTask.getRequestDataHolder();
    }

    /**
     * Allowed from PREPARING for the first run, or from SUCCESS or FAILED to queue a retry;
     * onTaskAdded fires only then.
     */
    public boolean enqueue() {
        boolean should = transitionTo(TaskState.PENDING);
        if (should) {
            underlyingTask.onTaskAdded();
        }
        return should;
    }

    public String getUrl() {
        return underlyingTask.getFullUrlFormer().getUrl();
    }

    public Executor getExecutor() {
        return executor;
    }

    public IExecutionPolicy getExecutionPolicy() {
        return executionPolicy;
    }

    /**
     * Every condition must accept the last response code; an empty list never blocks a retry. For
     * example, if the code is 500 and one condition returns false for it, the result is false even
     * when more hosts remain. The task must also be neither REMOVED nor FINISHED.
     */
    public synchronized boolean canRetry() {
        boolean can = true;
        boolean hasMoreHosts = underlyingTask.getFullUrlFormer().hasMoreHosts();
        int code = underlyingTask.getResponseDataHolder().getResponseCode();
        Iterator shouldTryNextHostCondition = shouldTryNextHostConditions.iterator();

        while (shouldTryNextHostCondition.hasNext()) {
            if (!((NetworkTask$ShouldTryNextHostCondition) shouldTryNextHostCondition.next())
                    .shouldTryNextHost(code)) {
                can = false;
                break;
            }
        }

        return state != TaskState.REMOVED && state != TaskState.FINISHED && hasMoreHosts && can;
    }

    /**
     * Removal works from any state except EMPTY and REMOVED, including FINISHED, so onTaskRemoved
     * fires at most once.
     */
    public void remove() {
        if (transitionTo(TaskState.REMOVED)) {
            underlyingTask.onTaskRemoved();
        }
    }

    public UnderlyingNetworkTask getUnderlyingTask() {
        return underlyingTask;
    }

    /**
     * onRequestComplete runs while the lock is held, and its result chooses SUCCESS or FAILED.
     * onPostRequestComplete runs after the lock is released. If the task is not EXECUTING, neither
     * hook runs and false is returned.
     */
    public boolean completeRequest() {
        boolean isComplete = false;
        boolean should;
        synchronized (this) {
            should = canTransition(TaskState.SUCCESS, TaskState.FAILED);
            if (should) {
                isComplete = underlyingTask.onRequestComplete();
                if (isComplete) {
                    state = TaskState.SUCCESS;
                } else {
                    state = TaskState.FAILED;
                }
            }
        }
        if (should) {
            underlyingTask.onPostRequestComplete(isComplete);
        }
        return isComplete;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return underlyingTask.getSslSocketFactory();
    }

    /**
     * Only an EXECUTING task can be marked failed, so onRequestError is not called for a task
     * already completed or removed.
     */
    public void markFailed(Throwable exception) {
        if (transitionTo(TaskState.FAILED)) {
            underlyingTask.onRequestError(exception);
        }
    }

}
