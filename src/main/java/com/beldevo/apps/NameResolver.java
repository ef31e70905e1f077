package com.beldevo.apps;

/**
 * The type of the list screen's nameResolver field, which nothing sets; it has no members.
 */
public class NameResolver {
}
