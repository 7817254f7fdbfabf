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
        // getActivity returns null once the fragment is detached, and the result is dropped.
        MainActivity mainActivity = (MainActivity) this.task.fragment.getActivity();
        if (mainActivity != null) {
            mainActivity.setLocation(this.task.position, this.task.fragment.locationName);
        }
    }
}
