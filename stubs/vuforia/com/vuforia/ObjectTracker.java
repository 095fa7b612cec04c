// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

/** Keeps the data sets it created and which of them are active. */
public class ObjectTracker extends Tracker {
    private static final Type TYPE = new Type();

    private final List<DataSet> dataSets = new ArrayList<>();
    private final List<DataSet> active = new ArrayList<>();

    ObjectTracker() {
    }

    public static Type getClassType() {
        return TYPE;
    }

    public synchronized DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /** Fails for an active data set or one this tracker did not create. */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        return !active.contains(dataSet) && dataSets.remove(dataSet);
    }

    /** Fails for a data set this tracker did not create or that is already active. */
    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || active.contains(dataSet)) {
            return false;
        }
        return active.add(dataSet);
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        return active.remove(dataSet);
    }

    public synchronized DataSet getActiveDataSet() {
        return getActiveDataSet(0);
    }

    public synchronized DataSet getActiveDataSet(int index) {
        return index >= 0 && index < active.size() ? active.get(index) : null;
    }
}
