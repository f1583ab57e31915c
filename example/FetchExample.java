/*
 * Runs one conditional fetch from the command line, trying the URLs in args as hosts in order and
 * sending the ETag from the etag system property so that an unchanged resource can answer 304. The
 * UnderlyingNetworkTask prints each callback and judges success from a ResponseDataHolder that the
 * performer's client callbacks fill in. On one worker thread the NetworkTask is prepared, then
 * enqueue, execute and the request repeat until a request succeeds or retry is refused, and finish
 * runs last.
 */
import com.yandex.metrica.networktasks.api.CacheControlHttpsConnectionPerformer;
import com.yandex.metrica.networktasks.api.CacheControlHttpsConnectionPerformer$Client;
import com.yandex.metrica.networktasks.api.FullUrlFormer;
import com.yandex.metrica.networktasks.api.NetworkTask;
import com.yandex.metrica.networktasks.api.RequestDataHolder;
import com.yandex.metrica.networktasks.api.ResponseDataHolder;
import com.yandex.metrica.networktasks.api.RetryPolicyConfig;
import com.yandex.metrica.networktasks.api.UnderlyingNetworkTask;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * A caller's part: one fetch of the given URLs, tried in order, with the old ETag from -Detag.
 */
public class FetchExample {

    public static void main(String[] args) {
        // Without a URL the former would get an empty host list and have nothing to build an
        // address from, so the program prints usage and stops here.
        if (args.length == 0) {
            System.out.println("usage: java [-Detag=VALUE] -cp target/classes example/FetchExample.java URL [URL ...]");
            return;
        }
        // Both anonymous classes below share this holder: the client callbacks write the status
        // and onRequestComplete reads it, so it must be one instance for the whole run.
        final ResponseDataHolder responseDataHolder = new ResponseDataHolder();
        final FullUrlFormer fullUrlFormer = new FullUrlFormer(Arrays.asList(args));
        UnderlyingNetworkTask fetch = new UnderlyingNetworkTask() {
            public boolean onCreateTask() {
                System.out.println("onCreateTask");
                return true;
            }
            public void onTaskAdded() {
                System.out.println("onTaskAdded");
            }
            public void onPerformRequest() {
                System.out.println("onPerformRequest " + fullUrlFormer.getUrl());
            }
            public boolean onRequestComplete() {
                int code = responseDataHolder.getResponseCode();
                System.out.println("onRequestComplete " + code);
                // A 304 counts as success like a 200, because it means the copy matching the old
                // ETag is still current.
                return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED;
            }
            public void onPostRequestComplete(boolean success) {
                System.out.println("onPostRequestComplete " + success);
            }
            public void onRequestError(Throwable error) {
                System.out.println("onRequestError " + error);
            }
            public void onShouldNotExecute() {
                System.out.println("onShouldNotExecute");
            }
            public void onTaskFinished() {
                System.out.println("onTaskFinished");
            }
            public void onSuccessfulTaskFinished() {
                System.out.println("onSuccessfulTaskFinished");
            }
            public void onUnsuccessfulTaskFinished() {
                System.out.println("onUnsuccessfulTaskFinished");
            }
            public void onTaskRemoved() {
                System.out.println("onTaskRemoved");
            }
            public String description() {
                return "fetch";
            }
            public FullUrlFormer getFullUrlFormer() {
                return fullUrlFormer;
            }
            public RequestDataHolder getRequestDataHolder() {
                return null;
            }
            public ResponseDataHolder getResponseDataHolder() {
                return responseDataHolder;
            }
            public RetryPolicyConfig getRetryPolicyConfig() {
                return null;
            }
            public SSLSocketFactory getSslSocketFactory() {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
        };
        final CacheControlHttpsConnectionPerformer$Client client = new CacheControlHttpsConnectionPerformer$Client() {
            public String getOldETag() {
                // This is null when -Detag is not given, and the performer test expects no
                // If-None-Match header in that case.
                return System.getProperty("etag");
            }
            public void onResponse(String newETag, byte[] response) {
                responseDataHolder.setResponseCode(HttpURLConnection.HTTP_OK);
                System.out.println("ETag: " + newETag);
                System.out.println(new String(response, StandardCharsets.UTF_8));
            }
            public void onNotModified() {
                responseDataHolder.setResponseCode(HttpURLConnection.HTTP_NOT_MODIFIED);
                System.out.println("not modified");
            }
            // The client only ever sets 200 or 304, so on a first attempt the holder still holds 0
            // here and onRequestComplete returns false.
            public void onError() {
                System.out.println("error");
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final NetworkTask task = new NetworkTask(executor, null, null, fetch, new ArrayList(), "fetch");
        task.getExecutor().execute(new Runnable() {
            public void run() {
                CacheControlHttpsConnectionPerformer performer =
                        new CacheControlHttpsConnectionPerformer(task.getSslSocketFactory());
                task.prepare();
                do {
                    // Each pass enqueues and executes again, and in NetworkTaskTest the second
                    // execute moves getUrl from the first host to the second.
                    task.enqueue();
                    task.execute();
                    performer.performRequest(task.getUrl(), client);
                } while (!task.completeRequest() && task.canRetry());
                task.finish();
            }
        });
        // shutdown takes no new work but lets the submitted run finish, and the worker thread is
        // non-daemon, so the JVM stays up until the fetch ends even though main returns at once.
        executor.shutdown();
    }

}
