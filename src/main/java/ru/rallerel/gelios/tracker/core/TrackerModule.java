package ru.rallerel.gelios.tracker.core;

import io.realm.annotations.RealmModule;

/**
 * The Realm module of the tracking core: its model classes Position and TextMessage, as the
 * generated io.realm.TrackerModuleMediator lists them.
 */
@RealmModule
public class TrackerModule {
}
