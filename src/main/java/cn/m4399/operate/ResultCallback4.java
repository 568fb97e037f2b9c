package cn.m4399.operate;

/**
 * 处理结果回调。
 *
 */
public interface ResultCallback4 {

    /**
     * 执行失败时回调错误信息。
     */
    void onError(int errCode, String errMsg, String errDes);
}
