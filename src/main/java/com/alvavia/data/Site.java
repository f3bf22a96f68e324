package com.alvavia.data;

/**
 * A document of the site collection.
 */
public class Site extends ConfigDocument {
}
