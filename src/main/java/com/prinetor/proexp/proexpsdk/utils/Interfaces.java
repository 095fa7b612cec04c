/*
 * Callback shapes and a result holder for the SDK: IJob and IDataJob signal completion with or
 * without a value, ICallBack delivers a Response, IProgress reports a fraction, and IResult
 * carries success, a message or data.
 */
package com.prinetor.proexp.proexpsdk.utils;

@SuppressWarnings("ALL")
public class Interfaces {

    public interface IJob {
        void done();
    }

    /**
     * The message constructor marks failure, and the other two mark success, with data left null
     * by the no-argument form.
     */
    public static class IResult<T> {
        boolean ok;
        String message;
        T data;

        public IResult(String message) {
            this.message = message;
            ok = false;
        }

        public IResult() {
            this.ok = true;
        }

        public IResult(T data) {
            this.data = data;
            this.ok = true;
            this.message = null;
        }

        public T getData() {
            return data;
        }

        public boolean isOk() {
            return ok;
        }

        public String getMessage() {
            return message;
        }


    }

    public interface IDataJob<T> {
        void done(T data);
    }

    public interface ICallBack {
        void onDone(Response response);
    }

    public interface IProgress {
        void onProgressUpdate(float perc);
    }

}
