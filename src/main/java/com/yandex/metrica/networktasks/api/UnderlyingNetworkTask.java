package com.yandex.metrica.networktasks.api;

import javax.net.ssl.SSLSocketFactory;

/**
 * The caller's part of a network task: NetworkTask calls these as the task moves between states.
 */
public interface UnderlyingNetworkTask {

    boolean onCreateTask();

    void onTaskAdded();

    void onPerformRequest();

    boolean onRequestComplete();

    void onPostRequestComplete(boolean success);

    void onRequestError(Throwable error);

    void onShouldNotExecute();

    void onTaskFinished();

    void onSuccessfulTaskFinished();

    void onUnsuccessfulTaskFinished();

    void onTaskRemoved();

    String description();

    FullUrlFormer getFullUrlFormer();

    RequestDataHolder getRequestDataHolder();

    ResponseDataHolder getResponseDataHolder();

    RetryPolicyConfig getRetryPolicyConfig();

    SSLSocketFactory getSslSocketFactory();

}
