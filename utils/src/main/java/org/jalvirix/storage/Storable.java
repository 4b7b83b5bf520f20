package org.jalvirix.storage;

/**
 * Marks a bean (getter/setter pairs and a no-argument constructor) that JSonStorage may serialize
 * and restore.
 */
public interface Storable {
}
