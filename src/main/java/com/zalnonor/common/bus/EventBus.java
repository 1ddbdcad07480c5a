/*
 * register and unregister maintain one shared list of objects, and post walks each object's class
 * and superclasses for annotated one-argument methods whose parameter type accepts the event.
 * Methods are found by reflection on every post; nothing is cached. Each match is wrapped in a
 * Runnable that checks the object is still registered before invoking it.
 */
package com.zalnonor.common.bus;

import android.os.Handler;
import android.os.Looper;

import com.zalnonor.common.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event to the @Subscriber methods of the registered objects whose argument
 * type accepts it, on the thread their mode names.
 */
public class EventBus {
    private static EventBus defaultBus;
    /**
     * Copy-on-write, so a subscriber that registers or unregisters during post does not break the
     * loop over the list.
     */
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventBus getDefault() {
        if (defaultBus == null)
            defaultBus = new EventBus();
        return defaultBus;
    }

    public void register(Object subscriber) {
        // Null is ignored and an object already in the list is not added twice.
        if (subscriber != null && !subscribers.contains(subscriber))
            subscribers.add(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event) {
        for (final Object subscriber : subscribers) {
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method method : c.getDeclaredMethods()) {
                    Subscriber annotation = method.getAnnotation(Subscriber.class);
                    // isInstance also accepts subclasses of the parameter type; a null event
                    // matches no method.
                    if (annotation == null || method.getParameterTypes().length != 1
                            || !method.getParameterTypes()[0].isInstance(event))
                        continue;
                    method.setAccessible(true);
                    Runnable delivery = new Runnable() {
                        @Override
                        public void run() {
                            // A subscriber that unregistered before a queued delivery gets nothing.
                            if (!subscribers.contains(subscriber))
                                return;
                            try {
                                method.invoke(subscriber, event);
                            } catch (Exception e) {
                                LogUtil.e(e.getMessage(), e);
                            }
                        }
                    };
                    // MAIN from another thread is queued on the main looper; every other case runs
                    // now, on the posting thread.
                    if (annotation.mode() == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper())
                        mainHandler.post(delivery);
                    else
                        delivery.run();
                }
            }
        }
    }
}
