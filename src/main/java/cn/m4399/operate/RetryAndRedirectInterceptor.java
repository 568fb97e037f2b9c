/*
 * Interceptor in a chain of ResultCallback2 links: proceed passes the context to the next link
 * along with its own UiEvent, and that event decides what to do with the outcome. A redirect
 * response, or a pending forward target, yields a new context that runs through proceed again. A
 * failure reruns the same context while it may retry. Otherwise, the caller's callback receives
 * the final success or failure.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * 转发和重试拦截器
 */
public class RetryAndRedirectInterceptor implements ResultCallback2 {
    private ResultCallback2 next;
    /**
     * Replaced on every proceed call, so it always belongs to the newest round.
     */
    private UiEvent interceptorCallback;// 拦截器的回调
    private final RedirectHelper redirectHelper = new RedirectHelper();

    @Override
    public void onResult(UiContext uiContext, UiEvent listener, UiFlow flow) {
        proceed(uiContext, listener, flow);
    }

    public void setNext(ResultCallback2 next) {
        this.next = next;
    }

    // 进行拦截
    public void proceed(final UiContext uiContext, final UiEvent callback, final UiFlow flow) {
        // With no next link set, proceed returns without invoking callback.
        if (next != null) {
            interceptorCallback = new UiEvent() {
                @Override
                public void onSuccess(UiResponse response) {
                    UiContext uctx;
                    if (response.isRedirect()) {// 需要跳转
                        uctx = redirectHelper.redirect(uiContext, response, flow);
                    } else {
                        if (TextUtils.isEmpty(redirectHelper.getForwardTarget())) {
                            // 不转发、流程结束则触发最后的回调
                            callback.onSuccess(response);
                            return;
                        }
                        uctx = redirectHelper.forward(uiContext, response, flow);
                    }
                    proceed(uctx, callback, flow);
                }

                @Override
                public void onFailure(UiError failure) {
                    // Retries repeat for as long as canRetry keeps returning true for this same
                    // context.
                    if (uiContext.canRetry()) {
                        CmccLogger.error("RetryAndRedirectInterceptor",
                                "retry: " + uiContext.getName());
                        proceed(uiContext, callback, flow);
                    } else {
                        // 不重试、流程结束则触发最后的回调
                        callback.onFailure(failure);
                    }
                }
            };

            if (uiContext.canProceed()) {
                // 将本地上下文传递给下一个拦截器
                next.onResult(uiContext, interceptorCallback, flow);
            } else {
                // 上下文不允许继续时直接以错误结束
                callback.onFailure(UiError.of(200025));
            }
        }
    }
}
