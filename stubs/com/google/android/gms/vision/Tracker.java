// Stand-in for Google Mobile Vision's Tracker: a small replacement written for this project;
// MultiProcessor makes one per new detected item and tells it of the item.
package com.google.android.gms.vision;

public abstract class Tracker<T> {

    /** Called once, when the item this tracker follows is first detected. */
    public void onNewItem(int id, T item) {
    }
}
