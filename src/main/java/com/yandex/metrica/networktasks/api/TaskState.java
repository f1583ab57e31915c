/*
 * Enumerates nine states, EMPTY through REMOVED, for a network task's lifecycle.
 */
package com.yandex.metrica.networktasks.api;

public enum TaskState {
    EMPTY,
    PREPARING,
    PENDING,
    EXECUTING,
    SHOULD_NOT_EXECUTE,
    SUCCESS,
    FAILED,
    FINISHED,
    REMOVED
}
