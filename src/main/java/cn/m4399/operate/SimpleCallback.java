package cn.m4399.operate;

/**
 * 无数据返回的回调的接口
 */
public interface SimpleCallback {
    /**
     * 回调
     */
    void onComplete();
}
