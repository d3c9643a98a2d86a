/*
 * Timer task that, on each tick, asks the peripheral to resend a chunk whose acknowledgement timed
 * out.
 */
package com.garmenia;

import java.util.TimerTask;

class ConnectionMonitor extends TimerTask {

    private VidaPeripheral _vp;
    public ConnectionMonitor(VidaPeripheral vp) {
        _vp = vp;
    }

    @Override
    public void run() {
        _vp.checkWaiting();
    }
}
