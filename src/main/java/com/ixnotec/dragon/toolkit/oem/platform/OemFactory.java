/*
 * Static factories that return platform interfaces backed by concrete implementation classes,
 * creating a new instance on each call without checking or transforming the arguments.
 */
package com.ixnotec.dragon.toolkit.oem.platform;

import com.ixnotec.dragon.toolkit.oem.impl.HttpRequestImpl;
import com.ixnotec.dragon.toolkit.oem.impl.ObjectWrapper;
import com.ixnotec.dragon.toolkit.oem.impl.StringWrapper;

public class OemFactory {
    
    public static AppContext wrapObject(Object o){
        return new ObjectWrapper(o);
    }
    
    public static WorkerThread wrapString(String s){
        return new StringWrapper(s);
    }
    
    /**
     * The post flag, URL, content type and context go straight to the request constructor.
     */
    public static HttpClient createRequest(boolean post, String url, String contentType, AppContext c){
        return new HttpRequestImpl(post, url, contentType, c);
    }
    
}
