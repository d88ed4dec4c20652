package com.valrovo.reader.engine.data;

import java.util.Observable;

/**
 * Tells the library's observers that its books changed.
 */
final class DatabaseNotifier extends Observable {
    final LibraryDatabaseHelper helper;

    DatabaseNotifier(LibraryDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public final synchronized void setChanged() {
        super.setChanged();
    }
}
