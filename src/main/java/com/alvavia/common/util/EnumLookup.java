package com.alvavia.common.util;

import java.util.Arrays;
import java.util.Optional;

public final class EnumLookup {

    private EnumLookup() {
    }

    /**
     * The constant of the type with the given name; empty for null or an unknown name.
     */
    public static <E extends Enum<E>> Optional<E> find(Class<E> type, String name) {
        return Arrays.stream(type.getEnumConstants()).filter(e -> e.name().equals(name)).findFirst();
    }
}
