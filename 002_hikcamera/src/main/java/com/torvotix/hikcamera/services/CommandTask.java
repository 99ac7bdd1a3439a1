/*
 * Runs one camera command as a Runnable: it sends op through HikCameraClient, sleeps 200 ms, then
 * sends a stop.
 */
package com.torvotix.hikcamera.services;

import com.hikvision.artemis.sdk.config.ArtemisConfig;
import com.torvotix.hikcamera.client.HikCameraClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CommandTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CommandTask.class);
    private final String uid;
    private final String op;
    private final int speed;
    private final int preset;
    private final ArtemisConfig artemisConfig;

    CommandTask(String uid, String op, int speed, int preset,ArtemisConfig artemisConfig) {
        this.uid=uid;
        this.op=op;
        this.speed=speed;
        this.preset=preset;
        this.artemisConfig=artemisConfig;
    }

    @Override
    public void run() {
        try {
            // A speed of zero falls back to 50, so speed 0 sends 50 and speed 30 sends 30.
            int s = speed == 0 ? 50 : speed;
            // Only GOTO_PRESET passes the preset index; every other op uses the call without it.
            if (op.equals("GOTO_PRESET")) {
                HikCameraClient.cameraControlling(artemisConfig, uid, op, s,preset);
            }else {
                HikCameraClient.cameraControlling(artemisConfig, uid, op, s);
            }
            // Any exception, including interruption of this sleep, skips the stop call and is only
            // printed.
            Thread.sleep(200);
            HikCameraClient.cameraControllingStop(artemisConfig, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
