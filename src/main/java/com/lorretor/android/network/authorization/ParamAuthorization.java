/*
 * Holds one or more query parameter name/value pairs. On authorize, each pair is added to the
 * given request through addParams, in the order it was supplied.
 */
package com.lorretor.android.network.authorization;

import com.lorretor.android.network.Request;

public class ParamAuthorization implements Authorization {

    final String[] key;
    final String[] value;

    public ParamAuthorization(String key, String value){
        this.key = new String[]{key};
        this.value = new String[]{value};
    }

    /**
     * Arguments alternate name, value, name, value and are expected to come in an even number; for
     * example ("k","1","t","2") yields key {k,t} and value {1,2}.
     */
    public ParamAuthorization(String... keyValuePairs){
        key = new String[keyValuePairs.length/2];
        value = new String[keyValuePairs.length/2];
        for(int ixKey = 0, ixValue = 0; ixKey < keyValuePairs.length; ixKey+=2, ixValue++){
            key[ixValue] = new String(keyValuePairs[ixKey]);
            value[ixValue] = new String(keyValuePairs [ixKey + 1]);
        }
    }

    @Override
    public void authorize(Request request) {
        for(int i = 0; i < key.length; i++){
            request.addParams(new String(key[i]), new String(value[i]));
        }
    }
}
