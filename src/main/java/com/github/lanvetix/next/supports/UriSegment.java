/*
 * Parses one slash-delimited route piece into a segment that is either the catch-all "*", a
 * dynamic parameter written as {NAME}, or a static literal, and stores a name and a sort weight
 * for it. The weights rank these kinds as 1, 2 and 4. A level, set separately through
 * package-private code, records the segment's depth.
 */
package com.github.lanvetix.next.supports;

/**
 * 路由资源分段，区分动态或静态
 */
final class UriSegment {

    public static int WEIGHT_ALL = 1;
    public static int WEIGHT_STATIC = 2;
    public static int WEIGHT_DYNAMIC = 4;

    private final boolean mIsGodMatch;
    private final boolean mIsDynamic;

    // 排序权重
    private int mWeight;
    // 参数名称
    private String mName;
    // 层级
    private int mLevel;

    /**
     * 创建路由资源，由斜杆(/)之间的部分组成
     */
    public UriSegment(String res) {
        checkRes(res);
        final int len = res.length();
        // Only the exact one-character string "*" is the catch-all; "**" or "*a" fall through and
        // become static segments.
        mIsGodMatch = len == 1 && '*' == res.charAt(0);
        if (mIsGodMatch){
            mWeight = WEIGHT_ALL;
            mName = res;
            mIsDynamic = false;
        }else{
            // Braces only count when the length exceeds 2, so "{}" stays a static literal, while
            // "{ab" sets start alone and is rejected below.
            final boolean start = len > 2 && '{' == res.charAt(0);
            final boolean end = len > 2 && '}' == res.charAt(len -1);
            mIsDynamic = start && end;
            if (start ^ end){
                throw new IllegalArgumentException(
                        String.format("Dynamic resource(%s) MUST format like {NAME} !", res));
            }else {
                if (mIsDynamic){
                    mWeight = WEIGHT_DYNAMIC;
                    // Strips the braces, so "{id}" gives the name "id".
                    mName = res.substring(1, res.length() -1 );
                }else{
                    mWeight = WEIGHT_STATIC;
                    mName = res;
                }
            }
        }
    }

    /**
     * 获取动态参数名称
     * @return 参数名称
     */
    public String getParamName() {
        return mName;
    }

    /**
     * 检查发生请求的路由资源是否与当前资源匹配
     * @param resource 已-拆分的单个路由资源字段
     * @return 是否匹配
     */
    public boolean isMatched(String resource) {
        // For a dynamic segment mName has no braces, so "{id}" matches only the literal "id"; the
        // catch-all matches only "*".
        return mName.equals(resource);
    }

    /**
     * 当前资源是否是：*
     * @return 是否*
     */
    public boolean isGodMatch(){
        return mIsGodMatch;
    }

    /**
     * 当前资源是否是动态路由
     * @return 是否动态路由
     */
    public boolean isDynamic() {
        return mIsDynamic;
    }

    void setLevel(int level){
        mLevel = level;
    }

    int getLevel() {
        return mLevel;
    }

    int getWeight() {
        return mWeight;
    }

    private void checkRes(String res){
        // MUST NOT be null or empty !
        if (res == null || res.isEmpty()){
            throw new IllegalArgumentException("Resource CANNOT be null or empty !");
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}
