/*
 * Holds one lazily created bus for the whole process: send pushes an object into the subject, and
 * toObservable hands out that same subject for subscribing.
 */
package svs.meeting.util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Application-wide event bus: every object sent reaches the current subscribers.
 */
public class RxBus {

    private static volatile RxBus instance;

    /**
     * A PublishSubject replays nothing, so a subscriber sees only objects sent after it
     * subscribed; toSerialized lets send be called from several threads.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void send(Object o) {
        bus.onNext(o);
    }

    public Observable<Object> toObservable() {
        return bus;
    }
}
