/*
 * Adapts a ResultCallback to ResultCallback5 by passing every result to it. The ResultListener2
 * argument is never called, so nothing further down the chain runs.
 */
package cn.m4399.operate.flow.dialog;

import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.ResultListener2;
import cn.m4399.operate.util.Result;

public class ResultDelegate<T> implements ResultCallback5<T> {
    private final ResultCallback<T> delegate;

    public ResultDelegate(ResultCallback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onResult(Result<T> result, ResultListener2<T> listener) {
        delegate.accept(result);
    }
}
