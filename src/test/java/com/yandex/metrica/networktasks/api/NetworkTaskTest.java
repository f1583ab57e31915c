/*
 * Drives a NetworkTask by hand with a mocked underlying task, a real response holder and a
 * two-host URL former, and checks which callbacks each call sequence triggers. The tests expect
 * the order prepare, enqueue, execute, completeRequest, finish, and expect calls out of that order
 * to return false and call nothing. Retry is judged from the code in the shared holder and from
 * the conditions in the shared list.
 */
package com.yandex.metrica.networktasks.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;

public class NetworkTaskTest {

    private final UnderlyingNetworkTask underlying = mock(UnderlyingNetworkTask.class);
    private final ResponseDataHolder responseDataHolder = new ResponseDataHolder();
    /**
     * The task is built with this list, and a test adds a condition afterwards, expecting canRetry
     * to see it.
     */
    private final List conditions = new ArrayList();
    /**
     * No executor is given, so each test calls the task's methods directly on its own thread.
     */
    private final NetworkTask task = new NetworkTask(null, null, null, underlying, conditions, "tag");

    @Before
    public void setUp() {
        when(underlying.getFullUrlFormer())
                .thenReturn(new FullUrlFormer(Arrays.asList("https://first/path", "https://second/path")));
        when(underlying.getResponseDataHolder()).thenReturn(responseDataHolder);
        // Without this stub the mock would answer false.
        when(underlying.onCreateTask()).thenReturn(true);
    }

    @Test
    public void successfulAttempt() {
        assertTrue(task.prepare());
        // A second prepare and an execute before enqueue are both expected to be refused.
        assertFalse(task.prepare());
        assertFalse(task.execute());
        assertTrue(task.enqueue());
        assertTrue(task.execute());
        assertEquals("https://first/path", task.getUrl());
        when(underlying.onRequestComplete()).thenReturn(true);
        assertTrue(task.completeRequest());
        task.finish();
        task.finish();

        InOrder order = inOrder(underlying);
        order.verify(underlying).onCreateTask();
        order.verify(underlying).onTaskAdded();
        order.verify(underlying).onPerformRequest();
        order.verify(underlying).onPostRequestComplete(true);
        order.verify(underlying).onTaskFinished();
        order.verify(underlying).onSuccessfulTaskFinished();
        // A plain verify means exactly once, which catches a duplicate callback from the second
        // finish that the in-order check alone would allow.
        verify(underlying).onCreateTask();
        verify(underlying).onPerformRequest();
        verify(underlying).onTaskFinished();
        verify(underlying, never()).onUnsuccessfulTaskFinished();
    }

    @Test
    public void failedAttemptRetriesOnNextHost() {
        NetworkTask$ShouldTryNextHostCondition condition = mock(NetworkTask$ShouldTryNextHostCondition.class);
        when(condition.shouldTryNextHost(500)).thenReturn(true);
        task.prepare();
        task.enqueue();
        task.execute();
        responseDataHolder.setResponseCode(500);
        assertFalse(task.completeRequest());
        verify(underlying).onPostRequestComplete(false);
        // A 500 with an empty condition list fails the request but still allows retry. With the
        // condition stubbed true for 500, retry is still allowed, and 400, unstubbed and so false,
        // refuses it.
        assertTrue(task.canRetry());
        conditions.add(condition);
        assertTrue(task.canRetry());
        responseDataHolder.setResponseCode(400);
        assertFalse(task.canRetry());

        assertTrue(task.enqueue());
        assertTrue(task.execute());
        assertEquals("https://second/path", task.getUrl());
        Exception error = new Exception();
        task.markFailed(error);
        verify(underlying).onRequestError(error);
        responseDataHolder.setResponseCode(500);
        // No host is left after the second of two, because hasMoreHosts gives 1 + 1 < 2, which is
        // false. Retry is expected to be refused even for a 500 that the condition accepts.
        assertFalse(task.canRetry());
        task.finish();
        verify(underlying).onUnsuccessfulTaskFinished();
    }

    @Test
    public void skippedTaskIsNotExecuted() {
        task.prepare();
        task.enqueue();
        task.markShouldNotExecute();
        // Marked not to execute after enqueue, the task is expected to refuse execute but still
        // finish as unsuccessful.
        assertFalse(task.execute());
        task.finish();
        verify(underlying).onShouldNotExecute();
        verify(underlying, never()).onPerformRequest();
        verify(underlying).onUnsuccessfulTaskFinished();
    }

    @Test
    public void removedTaskCallsNothingMore() {
        task.remove();
        // Removing before prepare is expected to call nothing, and after prepare two removes call
        // onTaskRemoved once.
        verify(underlying, never()).onTaskRemoved();
        task.prepare();
        task.remove();
        task.remove();
        verify(underlying).onTaskRemoved();
        assertFalse(task.enqueue());
        assertFalse(task.execute());
        assertFalse(task.completeRequest());
        task.finish();
        assertFalse(task.canRetry());
        verify(underlying, never()).onTaskAdded();
        verify(underlying, never()).onRequestComplete();
        verify(underlying, never()).onTaskFinished();
    }

    @Test
    public void outOfOrderTransitionsAreRefused() {
        task.prepare();
        task.enqueue();
        // completeRequest before execute and markFailed outside execution are expected to do
        // nothing. finish still calls onTaskFinished but neither the success nor the failure
        // callback.
        assertFalse(task.completeRequest());
        task.markFailed(new Exception());
        verify(underlying, never()).onRequestComplete();
        verify(underlying, never()).onRequestError(any(Throwable.class));
        task.finish();
        verify(underlying).onTaskFinished();
        verify(underlying, never()).onSuccessfulTaskFinished();
        verify(underlying, never()).onUnsuccessfulTaskFinished();
        assertFalse(task.canRetry());
    }

}
