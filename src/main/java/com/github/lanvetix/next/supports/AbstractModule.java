package com.github.lanvetix.next.supports;

import com.github.lanvetix.next.NextRequest;
import com.github.lanvetix.next.NextResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理模块：按优先级(从小到大)排成处理链
 */
public abstract class AbstractModule {

    protected final Logger mLogger = LoggerFactory.getLogger(getClass());

    /**
     * Called once at start, before any request; a module that needs no setup keeps this one.
     */
    public void init(Context context, Config config) {
    }

    public abstract int getPriority();

    /**
     * Handles the request, and calls chain.onService(request, response, chain) to pass it on.
     */
    public abstract void onService(NextRequest request, NextResponse response, DispatchChain chain) throws Exception;
}
