package com.beldevo.apps;

/**
 * Resolves display names for the list. The screen holds one but sets none.
 */
public class NameResolver {
}
