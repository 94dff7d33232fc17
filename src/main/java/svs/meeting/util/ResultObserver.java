package svs.meeting.util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a server answer to the callback: the body (any JSON, "success":false included) to
 * onSuccess, a transport failure's message to onError.
 */
public class ResultObserver<T> implements Observer<T> {

    private final RequestManager.onRequestCallBack callBack;

    public ResultObserver(RequestManager.onRequestCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        callBack.onSuccess(String.valueOf(t));
    }

    @Override
    public void onError(Throwable e) {
        callBack.onError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    @Override
    public void onComplete() {
    }
}
