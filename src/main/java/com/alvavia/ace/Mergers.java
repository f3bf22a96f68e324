package com.alvavia.ace;

import java.util.function.BinaryOperator;

public final class Mergers {

    private Mergers() {
    }

    /**
     * A merge function for collectors that keeps the first value.
     */
    public static <T> BinaryOperator<T> firstWins() {
        return (first, second) -> first;
    }
}
