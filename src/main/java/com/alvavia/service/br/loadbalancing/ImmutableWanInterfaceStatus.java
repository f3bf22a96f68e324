package com.alvavia.service.br.loadbalancing;

import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.alvavia.model.network.wan.WanGroup;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(from = "WanInterfaceStatus", generator = "Immutables")
final class ImmutableWanInterfaceStatus
    implements WanInterfaceStatus
{
    private final String name;
    private final WanGroup wanNetworkGroup;
    private final WanInterfaceState state;

    private ImmutableWanInterfaceStatus(Builder builder) {
        this.name = builder.name;
        this.wanNetworkGroup = builder.wanNetworkGroup;
        this.state = builder.state;
    }
    /**
     * @return The value of the {@code name} attribute
     */
    @Override
    public String getName() {
        return name;
    }
    /**
     * @return The value of the {@code wanNetworkGroup} attribute
     */
    @Override
    public WanGroup getWanNetworkGroup() {
        return wanNetworkGroup;
    }
    /**
     * @return The value of the {@code state} attribute
     */
    @Override
    public WanInterfaceState getState() {
        return state;
    }
    /**
     * This instance is equal to all instances of {@code ImmutableWanInterfaceStatus} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) return true;
        return another instanceof ImmutableWanInterfaceStatus
            && equalTo(0, (ImmutableWanInterfaceStatus) another);
    }

    private boolean equalTo(int synthetic, ImmutableWanInterfaceStatus another) {
        return name.equals(another.name)
            && wanNetworkGroup.equals(another.wanNetworkGroup)
            && state.equals(another.state);
    }
    /**
     * Computes a hash code from attributes: {@code name}, {@code wanNetworkGroup}, {@code state}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + name.hashCode();
        h += (h << 5) + wanNetworkGroup.hashCode();
        h += (h << 5) + state.hashCode();
        return h;
    }
    /**
     * Prints the immutable value {@code WanInterfaceStatus} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("WanInterfaceStatus")
            .omitNullValues()
            .add("name", name)
            .add("wanNetworkGroup", wanNetworkGroup)
            .add("state", state)
            .toString();
    }
    /**
     * Creates a builder for {@link ImmutableWanInterfaceStatus ImmutableWanInterfaceStatus}.
     * <pre>
     * ImmutableWanInterfaceStatus.builder()
     *    .setName(String) // required {@link WanInterfaceStatus#getName() name}
     *    .setWanNetworkGroup(com.alvavia.model.network.wan.WanGroup) // required {@link WanInterfaceStatus#getWanNetworkGroup() wanNetworkGroup}
     *    .setState(com.alvavia.service.br.loadbalancing.WanInterfaceState) // required {@link WanInterfaceStatus#getState() state}
     *    .build();
     * </pre>
     * @return A new ImmutableWanInterfaceStatus builder
     */
    public static Builder builder() {
        return new Builder();
    }
    /**
     * Builds instances of type {@link ImmutableWanInterfaceStatus ImmutableWanInterfaceStatus}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @Generated(from = "WanInterfaceStatus", generator = "Immutables")
    public static final class Builder {
        private static final long INIT_BIT_NAME = 0x1L;
        private static final long INIT_BIT_WAN_NETWORK_GROUP = 0x2L;
        private static final long INIT_BIT_STATE = 0x4L;
        private long initBits = 0x7L;

        private @Nullable String name;
        private @Nullable WanGroup wanNetworkGroup;
        private @Nullable WanInterfaceState state;

        private Builder() {
        }
        /**
         * Fill a builder with attribute values from the provided {@code WanInterfaceStatus} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue 
        public final Builder from(WanInterfaceStatus instance) {
            Objects.requireNonNull(instance, "instance");
            setName(instance.getName());
            setWanNetworkGroup(instance.getWanNetworkGroup());
            setState(instance.getState());
            return this;
        }
        /**
         * Initializes the value for the {@link WanInterfaceStatus#getName() name} attribute.
         * @param name The value for name 
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue 
        public final Builder setName(String name) {
            this.name = Objects.requireNonNull(name, "name");
            initBits &= ~INIT_BIT_NAME;
            return this;
        }
        /**
         * Initializes the value for the {@link WanInterfaceStatus#getWanNetworkGroup() wanNetworkGroup} attribute.
         * @param wanNetworkGroup The value for wanNetworkGroup 
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue 
        public final Builder setWanNetworkGroup(WanGroup wanNetworkGroup) {
            this.wanNetworkGroup = Objects.requireNonNull(wanNetworkGroup, "wanNetworkGroup");
            initBits &= ~INIT_BIT_WAN_NETWORK_GROUP;
            return this;
        }
        /**
         * Initializes the value for the {@link WanInterfaceStatus#getState() state} attribute.
         * @param state The value for state 
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue 
        public final Builder setState(WanInterfaceState state) {
            this.state = Objects.requireNonNull(state, "state");
            initBits &= ~INIT_BIT_STATE;
            return this;
        }
        /**
         * Builds a new {@link ImmutableWanInterfaceStatus ImmutableWanInterfaceStatus}.
         * @return An immutable instance of WanInterfaceStatus
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public WanInterfaceStatus build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableWanInterfaceStatus(this);
        }
        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
            if ((initBits & INIT_BIT_WAN_NETWORK_GROUP) != 0) attributes.add("wanNetworkGroup");
            if ((initBits & INIT_BIT_STATE) != 0) attributes.add("state");
            return "Cannot build WanInterfaceStatus, some of required attributes are not set " + attributes;
        }
    }
}
