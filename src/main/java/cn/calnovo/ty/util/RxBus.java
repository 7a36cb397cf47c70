/*
 * One PublishSubject, wrapped so onNext calls are serialized, is shared by the whole app through
 * getDefault(). post pushes any object into it and toObservable filters by class, so a CarEvent
 * subscriber sees only CarEvent posts. Nothing is stored, so an event posted with no subscribers
 * is lost.
 */
package cn.calnovo.ty.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide event bus. Events posted from any thread (the BLE callbacks post from theirs) reach
 * the subscribers on that same thread; subscribers only see events posted after they subscribe.
 */
public class RxBus {

    private static final RxBus defaultInstance = new RxBus();

    /**
     * Serialized, so concurrent posts from several threads are delivered one at a time.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getDefault() {
        return defaultInstance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Only the events that are instances of eventType.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
