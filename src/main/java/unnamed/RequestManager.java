/*
 * Singleton that runs one HTTP request at a time on its own thread and passes results to a
 * listener. startRequest stores a new HttpRequest in worker and starts a thread on run, which
 * takes worker, sets it back to null and notifies the waiting caller. setTarget records the
 * listener and tag that dispatchResponse uses for every result it forwards, so both must be set
 * before the request starts.
 */
package unnamed;

public final class RequestManager implements Runnable {
    private static RequestManager instance = null;
    private HttpRequest   worker;
    private ResultListener        listener;
    public int                      requestType = -1;
    public  int                      pendingCode;

    private RequestManager() {}

    public static RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();
        return instance;
    }

    /**
     * One listener and tag are shared by all requests; each call replaces both for every result
     * forwarded afterwards.
     */
    public final void setTarget(ResultListener target, int tag) {
        this.listener = target;
        this.pendingCode         = tag;
    }

    /**
     * Only the nine listed types are forwarded, each with pendingCode instead of the requestType
     * argument; any other type is dropped without a call.
     */
    public final void dispatchResponse(int requestType,
                                       int httpCode, String body, byte[] data) {
        switch (requestType) {
            case 1000:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1005:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1010:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1030:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1035:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1045:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1050:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1055:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            case 1060:
                this.listener.onResult(pendingCode, httpCode, body, data);
                break;
            default:
                break;
        }
    }

    public final synchronized void startRequest(String url, String body,
                                   ResultListener target, int tag, int method) {
        // Each call waits until the worker before it is taken, then replaces worker, and the
        // request is sent on a new thread, which takes worker before the next call can replace it.
        try {
            while (worker != null) {
                wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        worker = new HttpRequest(this, target, tag);
        worker.url      = url;
        worker.body     = body;
        worker.listener = target;
        worker.method   = method;
        new Thread(this).start();
        // Waiting again until the new thread has taken worker means the call returns after the
        // hand-off, not after the response.
        try {
            while (worker != null) {
                wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        HttpRequest request;
        synchronized (this) {
            // Taking worker and clearing it under the lock, then notifying, wakes startRequest
            // callers waiting in either loop.
            request = worker;
            worker = null;
            notifyAll();
        }
        // Any other method sends nothing.
        if (request.method == HttpRequest.METHOD_GET) {
            request.sendGet(request.url, request.body);
        } else if (request.method == HttpRequest.METHOD_POST) {
            request.sendPost(request.url, request.body);
        }
    }
}
