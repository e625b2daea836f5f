package it.callalio.mycup.client.re.ausl.http;

/**
 * requestId tells a single listener which of its calls a callback belongs to.
 */
public interface HttpCallListener {  
    
    // Callback with the response of a network call
    void onHttpResponse(int requestId, HttpServerResponse httpServerResponse);
    
    // Callback with the progress of a network call
    void onHttpProgress(int requestId, int progressPercentage);

}
