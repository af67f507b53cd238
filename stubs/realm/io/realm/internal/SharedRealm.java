/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm.internal;

/** Type in the generated mediator's signatures; the stand-in never makes one. */
public class SharedRealm {
}
