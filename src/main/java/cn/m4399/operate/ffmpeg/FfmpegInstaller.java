/*
 * Starts loading the ffmpeg native library as soon as the object is built, and lets callers wait
 * for the result. The loader's callback sets a shared observable state to SUCCESS or FAILURE. Each
 * install call adds an observer that fires its callback once the state is final. If the state is
 * already final, the callback fires at once, because addObserver replays the current state. With
 * progress enabled, the loader's dialog is shown when install is called and dismissed when the
 * result arrives.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Result;

import java.util.Observable;
import java.util.Observer;

/**
 * 加载当前 abi 所需的 ffmpeg.so
 * - 本地没有则从后台下载，加载结束后通知 callback
 */
public class FfmpegInstaller {

    private final StateObservable stateHolder = new StateObservable();
    private final FfmpegSoLoader loader;

    public FfmpegInstaller(Activity owner) {
        loader =
                new FfmpegSoLoader(
                        owner,
                        new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                stateHolder.setState(result.isSuccess() ? State.SUCCESS : State.FAILURE);
                            }
                        });
        // Loading starts here, before any install call, so the state may already be final when
        // install runs.
        beginLoad();
    }

    private void beginLoad() {
        stateHolder.setState(State.STARTED);
        loader.start();
    }

    public void install(Callback<Void> callback) {
        installWithProgress(true, callback);
    }

    public void installWithProgress(boolean withProgress, Callback<Void> callback) {
        if (withProgress) {
            loader.showProgress();
        }
        stateHolder.addObserver(
                new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        State state = stateHolder.getState();
                        // NOT_START and STARTED are ignored, so the callback runs only on a final
                        // state.
                        if (state == State.SUCCESS || state == State.FAILURE) {
                            if (withProgress) {
                                loader.dismissProgress();
                            }
                            callback.onResult(state == State.SUCCESS ? Result.OK : Result.FAILED);
                        }
                    }
                });
    }

    private static class StateObservable extends Observable {

        private State state = State.NOT_START;

        /**
         * Shares a lock with addObserver, so a new observer cannot miss a change that happens
         * between registering and the replay.
         */
        public synchronized void setState(State state) {
            this.state = state;
            setChanged();
            notifyObservers(state);
        }

        public synchronized State getState() {
            return state;
        }

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
            // Replays the current state to the new observer straight away.
            observer.update(this, state);
        }
    }

    private enum State {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS
    }
}
