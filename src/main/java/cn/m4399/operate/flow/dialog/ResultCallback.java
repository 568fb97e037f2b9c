/*
 * One-method consumer that receives a Result.
 */
package cn.m4399.operate.flow.dialog;

import cn.m4399.operate.util.Result;

public interface ResultCallback<T> {
    void accept(Result<T> result);
}
