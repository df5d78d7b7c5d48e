package com.github.lanvetix.next.supports;

import com.github.lanvetix.next.NextRequest;
import com.github.lanvetix.next.NextResponse;

import java.util.List;

/**
 * 一次请求的处理链，每次调用交给下一个模块
 */
public class DispatchChain {

    private final List<AbstractModule> mModules;
    private int mIndex;

    public DispatchChain(List<AbstractModule> modules) {
        mModules = modules;
    }

    /**
     * Hands the request to the next module; past the last one it does nothing.
     */
    public void onService(NextRequest request, NextResponse response, DispatchChain chain) throws Exception {
        if (mIndex < mModules.size()) {
            mModules.get(mIndex++).onService(request, response, this);
        }
    }
}
