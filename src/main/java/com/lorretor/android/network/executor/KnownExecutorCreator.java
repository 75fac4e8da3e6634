package com.lorretor.android.network.executor;

import java.util.ArrayList;

/**
 * Holds a static array of executor class names that we want to try creating an instance of.
 */
public final class KnownExecutorCreator {

    static final ArrayList<String> KNOW_EXECUTORS = new ArrayList<String>(){
        {
            add("com.lorretor.android.volley.VolleyExecutor");
            add("com.lorretor.android.async.AsyncExecutor");
        }
    };

    /**
     * Tries each class in KNOW_EXECUTORS until one of them is found on the class path.
     * @return The executor that could be instantiated.
     */
    public static RequestExecutor create(){
        // creator is not reset between names, so a class found earlier stays set even if a later
        // lookup fails.
        Class creator = null;
        for(String s : KNOW_EXECUTORS){
            try {
                creator = Class.forName(s);
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }
            if(creator == null){
                continue;
            }else{
                try {
                    // The class needs a public no-argument constructor. If the first class found
                    // cannot be created, the loop stops and null is returned without trying the
                    // others.
                    return (RequestExecutor)creator.newInstance();
                }catch(InstantiationException e){
                    e.printStackTrace();
                }catch(IllegalAccessException e){
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }
}
