/*
 * Judges a response code; NetworkTaskTest expects a false answer to block canRetry.
 */
package com.yandex.metrica.networktasks.api;

public interface NetworkTask$ShouldTryNextHostCondition {

    boolean shouldTryNextHost(int responseCode);

}
