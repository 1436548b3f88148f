/*
 * Runs a data provider on the database executor and hands the result to callbacks. execute()
 * queues runCommand, which runs the optional pre-runnable, then getData, then the success callback
 * on the worker thread, and finally posts the result callback to the main looper. An exception in
 * any of these steps is logged and skips the steps after it, so no callback fires after a failure.
 */
package com.evdedex.infra.database;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

public class DatabaseCommand<DATA> {

    private DataProvider<DATA> dataProvider;
    protected ResultCallback<DATA> resultCallback, successCallback;
    protected Runnable preRunnable;
    /**
     * Bound to the main looper, so the result callback runs on the UI thread whichever thread
     * executed the command.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public DatabaseCommand(DataProvider<DATA> dataProvider) {
        this.dataProvider = dataProvider;
    }

    private void deliverResult(DATA data) {
        resultCallback.onResult(data);
    }

    private void runCommand() {
        try {
            if (preRunnable != null) {
                preRunnable.run();
            }
            final DATA data = getData();

            if (successCallback != null) {
                successCallback.onResult(data);
            }

            if (resultCallback != null) {
                // data is final so the posted lambda delivers the value read on the worker thread;
                // an exception thrown later inside the posted callback is not caught by this try.
                mainHandler.post(() -> deliverResult(data));
            }
        } catch (Exception e) {
            Logger.INSTANCE.error("DataBaseCommand", ErrorCode.ERR_00000044, "Error while running DataBaseCommand.", e);
        }
    }

    public void execute() {
        DatabaseExecutor.execute(() -> runCommand());
    }

    public DATA getData() {
        return dataProvider.provide();
    }

    public DatabaseCommand<DATA> setSuccessCallback(ResultCallback<DATA> successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public DatabaseCommand<DATA> setResultCallback(ResultCallback<DATA> resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public DatabaseCommand<DATA> setPreRunnable(Runnable preRunnable) {
        this.preRunnable = preRunnable;
        return this;
    }

    public interface ResultCallback<DATA> {
        void onResult(DATA data);
    }

    public interface DataProvider<DATA> {
        DATA provide();
    }
}
