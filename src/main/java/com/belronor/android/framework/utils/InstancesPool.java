package com.belronor.android.framework.utils;

import java.util.ArrayDeque;

/** Reuses drawing objects across overlay renders; an instance taken is reset before it is handed out. */
public abstract class InstancesPool<T> {

    private final ArrayDeque<T> free = new ArrayDeque<T>();

    protected abstract T create();

    protected abstract void reset(T instance);

    public synchronized T takeInstance() {
        T instance = free.poll();
        if (instance == null) {
            return create();
        }
        reset(instance);
        return instance;
    }

    public synchronized void notifyInstanceNotInUse(T instance) {
        free.push(instance);
    }
}
