/*
 * Adapts a network-layer Request to Volley's StringRequest: headers, form params, content type and
 * body all come from the wrapped Request, and a multipart entity replaces them when its file list
 * calls for one. The entity is built once in the constructor, sorted so plain values precede
 * files. On Volley's network thread parseNetworkResponse notifies a header handler, decodes the
 * body and runs the preprocessor's process step before Volley delivers the string. Delivering a
 * response or an error cleans up the wrapped Request and drops the reference, so each instance
 * serves one request.
 */
package com.lorretor.android.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorretor.android.network.MultipartObject;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.network.ResponseHeadersHandler;
import com.lorretor.android.network.SetHeaders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class VolleyRequest extends StringRequest {

    Request mRequest = null;
    private SimpleMultipartEntity entity = null;

    public VolleyRequest(int method, String url,
            Listener<String> rListener, ErrorListener erListener, Request request) {
        super(method, url, rListener, erListener);
        this.mRequest = request;
        // Must run after mRequest is set, because buildMultipartEntity reads its file list.
        this.buildMultipartEntity();
    }

    public VolleyRequest(String url, Listener<String> rListener,
            ErrorListener erListener, Request request) {
        super(url, rListener, erListener);
        this.mRequest = request;
        this.buildMultipartEntity();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley never gets null here; a missing header map becomes an empty one.
        Map<String, String> headers = mRequest.getHeaders();
        if(headers == null) {
            headers = new HashMap<String, String>();
        }
        return headers;
    }

    @Override
    public Map<String, String> getParams(){
        // StringRequest's default getBody encodes these as form data. That path is used only when
        // there is no multipart entity and no explicit body string.
        return mRequest.getRequestParams();
    }

    /**
     * Runs on Volley's network thread. The header handler gets the raw headers before the body is
     * decoded, and a SetHeaders result gets a copy so its changes cannot alter Volley's map. The
     * preprocessed object is processed here, while the unchanged Volley response is returned so
     * the listener still receives the plain string.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // get callback and notify it that headers are available
        if(mRequest.getCallback() instanceof ResponseHeadersHandler) {
            ResponseHeadersHandler resHandler = (ResponseHeadersHandler)mRequest.getCallback();
            resHandler.onHeadersAvailable(response.headers);
        }

        // use Volley's parse response
        Response<String> volleyResponse = super.parseNetworkResponse(response);

        // parse response and determine if additional actions should be performed
        RequestResponse returnResponseObject = mRequest.getPreproccesor(volleyResponse.result);

        // if needed, provide headers
        if(returnResponseObject instanceof SetHeaders) {
            ((SetHeaders)returnResponseObject).setHeaders(new HashMap<String, String>(response.headers));
        }

        // process response
        returnResponseObject.process(volleyResponse.result);

        // return volley response
        return volleyResponse;
    }

    @Override
    public String getBodyContentType()
    {
        // Same precedence as getBody: the entity first, then the Request's own content type, then
        // StringRequest's form-encoded default.
        if(entity != null) {
            return entity.getContentType().getValue();
        }
        return mRequest.getContentType() != null ? mRequest.getContentType() : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Without an entity, an explicit body string is sent as UTF-8, and a null one falls
            // back to the form-encoded params.
            if(entity == null) {
                String bodyContent = mRequest.getBody();
                return bodyContent == null ? super.getBody() : bodyContent.getBytes("utf-8");
            } else {
                entity.writeTo(bos);
            }
        } catch (Exception e) {
            // Only a failed multipart write is raised as an error; a failure on the plain path
            // falls back to the default body.
            if(entity != null) {
                throw new AuthFailureError("Unable to write multipart body", e);
            }
            // fall back to the default body
            return super.getBody();
        }

        return bos.toByteArray();
    }

    private void buildMultipartEntity() {
        ArrayList<MultipartObject> multipartObjectArray = mRequest.getFileList();
        if(this.shouldBuild(multipartObjectArray)) {
            entity = new SimpleMultipartEntity();
            // Collections.sort is stable, so plain values move ahead of files while each group
            // keeps its order. The list object returned by getFileList is reordered in place.
            Collections.sort(multipartObjectArray, new MultipartObjectComparator());
            for(int x = 0; x < multipartObjectArray.size(); x++) {
                // True only for the final index; with three parts, only x == 2 passes true.
                boolean isLastPart = x == (multipartObjectArray.size() - 1);
                MultipartObject mObj = multipartObjectArray.get(x);
                if(!mObj.isFile()) {
                    entity.addPart(mObj.getName(), mObj.getValue(), isLastPart);
                } else {
                    // For a file part, the value is read as a file path.
                    File file = new File(mObj.getValue());
                    entity.addPart(mObj.getName(), file, isLastPart);
                }
            }
        }
    }

    /**
     * A lone plain value needs no multipart body: [text] gives false, [file] gives true, and any
     * two or more entries give true. Null gives false.
     */
    protected boolean shouldBuild(ArrayList<MultipartObject> multipartObjectArray) {
        return (multipartObjectArray != null &&
                (multipartObjectArray.size() > 1 || (multipartObjectArray.size() == 1 && multipartObjectArray.get(0).isFile()))
                );
    }

    public class MultipartObjectComparator implements Comparator<MultipartObject> {

        /**
         * Same-kind pairs compare as equal, so the stable sort leaves their relative order
         * unchanged.
         */
        public int compare(MultipartObject obj1, MultipartObject obj2) {
            if(!obj1.isFile() && obj2.isFile()) {
                return -1;
            } else if(obj1.isFile() && !obj2.isFile()) {
                return 1;
            } else {
                // else the two are the same
                return 0;
            }
        }

    }

    /**
     * If the response is delivered, remove reference to mRequest and cleanup
     */
    @Override
    protected void deliverResponse(String response) {
        // The superclass call runs the response listener first, so the listener still sees the
        // wrapped Request; only afterwards is it cleaned up and released.
        super.deliverResponse(response);
        mRequest.cleanup();
        mRequest = null;
    }

    /**
     * If a failure occurs, remove reference to mRequest and cleanup
     */
    @Override
    public void deliverError(VolleyError volleyError) {
        // Errors follow the same order: the error listener runs before cleanup, and then the
        // reference is cleared.
        super.deliverError(volleyError);
        mRequest.cleanup();
        mRequest = null;
    }

}
