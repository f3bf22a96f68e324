package com.alvavia.service.event.base;

/**
 * An event: its name and the payload it carries.
 */
public abstract class AbstractEvent<T> {

    private final String name;
    private final T payload;

    protected AbstractEvent(String name, T payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public T getPayload() {
        return payload;
    }
}
