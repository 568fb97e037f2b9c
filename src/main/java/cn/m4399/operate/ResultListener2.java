package cn.m4399.operate;

import cn.m4399.operate.util.Result;

/**
 * 结果监听器接口
 */
public interface ResultListener2<T> {
    /**
     * 结果回调
     *
     * @param result 回调结果
     */
    void onResult(Result<T> result);
}
