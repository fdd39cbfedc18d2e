package com.dratelio;

/**
 * Implemented by the activity that holds the navigation drawer, so that a screen can lock it.
 */
public interface DrawerLocker {
    void setDrawerEnabled(boolean enabled);
}
