package com.calvano.zsd.fragment;

import com.calvano.zsd.MainActivity;

/**
 * Runs on the UI thread to pass a geocoded position and name to the activity.
 */
class ShowInfoRunnable implements Runnable {
    final GeocodeTask task;

    ShowInfoRunnable(GeocodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Throws if the fragment is detached by the time this runs, because getActivity returns
        // null.
        MainActivity mainActivity = (MainActivity) this.task.fragment.getActivity();
        mainActivity.setLocation(this.task.position, this.task.fragment.locationName);
    }
}
