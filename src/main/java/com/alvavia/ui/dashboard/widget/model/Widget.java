package com.alvavia.ui.dashboard.widget.model;

/**
 * A dashboard widget, by name.
 */
public record Widget(String name) {
}
