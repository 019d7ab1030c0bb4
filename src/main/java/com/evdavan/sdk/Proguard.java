package com.evdavan.sdk;

/**
 * Marks classes whose members are reached by name (JavaScript bridges), so they are kept as they
 * are.
 */
public interface Proguard {
}
