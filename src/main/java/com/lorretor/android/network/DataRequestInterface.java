/*
 * Declares the settings a caller gives a request before it runs. The setters that return the
 * interface can be chained, while setUrl, setSlowConnectionCallback and setIsIncognito return
 * nothing, so they cannot sit in a chain.
 */
package com.lorretor.android.network;

import com.lorretor.android.network.authorization.Authorization;
import com.lorretor.android.network.executor.RequestExecutor;

/**
 * The setup side of a data request, as returned by DataRequest.makeRequest.
 */
public interface DataRequestInterface {

    void setUrl(String relativePath);

    void setSlowConnectionCallback(RequestTimerCallback callback);

    DataRequestInterface addPreprocessor(RequestResponse processor);

    DataRequestInterface setExecutor(RequestExecutor executor);

    DataRequestInterface setAuthorization(Authorization auth);

    DataRequestInterface setContentType(String contentType);

    boolean isIncognito();

    void setIsIncognito(boolean incognito);
}
