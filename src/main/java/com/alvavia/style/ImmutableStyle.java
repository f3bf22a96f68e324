package com.alvavia.style;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/**
 * The style of the project's Immutables value types: get/is accessors, builder named *Builder.
 */
@Target({ElementType.PACKAGE, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
@Value.Style(get = {"get*", "is*"}, typeBuilder = "*Builder")
public @interface ImmutableStyle {
}
