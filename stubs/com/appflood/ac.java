// Stand-in for the AppFlood ad SDK's deferred close of its video screen (obfuscated com.appflood.ac).
package com.appflood;

class ac implements Runnable {
    private final AFVideoActivity activity;

    ac(AFVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.close();
    }
}
