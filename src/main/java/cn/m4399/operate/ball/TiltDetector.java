package cn.m4399.operate.ball;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Integrates gyroscope rates into X/Y rotation angles and brings the hidden ball back on a quick,
 * large tilt. The sensor flags are static, so all instances share them.
 */
public class TiltDetector implements SensorEventListener {
    // Rotation angles (radians) accumulated around the X and Y axes
    private final float[] angles = new float[2];
    private long lastTimestamp;
    private SensorManager sensorManager;
    private long tiltStartTime;
    private static boolean hasSensor, registered;

    private void reset() {
        tiltStartTime = 0;
        angles[0] = angles[1] = 0;
        lastTimestamp = 0;
    }

    public static boolean getHasSensor() {
        return hasSensor;
    }

    public void init(Activity act) {
        sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        // Without a gyroscope, sensorManager stays null and start() never registers a listener.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            sensorManager = null;
        } else {
            hasSensor = true;
        }
        reset();
    }

    public void start() {
        reset();

        final TiltDetector detector = this;
        // Registration runs 100 ms later on the calling thread's looper, which must exist.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasSensor && !registered) {
                    int detectorType = SensorManager.SENSOR_DELAY_NORMAL;
                    // This device model needs a faster sampling rate
                    if (DeviceInfo.model.equals("vivo V3Max A")) {
                        detectorType = SensorManager.SENSOR_DELAY_GAME;
                    }
                    sensorManager.registerListener(detector,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                            detectorType);
                }
                // This is set even when no sensor was registered, so a repeated start() does
                // nothing until stop().
                registered = true;
            }
        }, 100);
    }

    public void stop() {
        reset();
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        }
        registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }

        // The first event after a reset only records its timestamp, because there is no interval
        // to integrate yet.
        if (lastTimestamp != 0) {
            // Integrate angular velocity over the elapsed time (nanoseconds to seconds)
            final float dT = (event.timestamp - lastTimestamp) * 1e-9f;
            angles[0] += event.values[0] * dT;
            angles[1] += event.values[1] * dT;

            double degreeXY = Math.abs(Math.toDegrees(angles[0]));
            double degreeYZ = Math.abs(Math.toDegrees(angles[1]));

            // Remember when the tilt first passed the intermediate range
            if (tiltStartTime == 0
                    && ((degreeXY > 145 / 3.0 && degreeXY < 145 / 2.0)
                    || (degreeYZ > 145 / 3.0 && degreeYZ < 145 / 2.0))) {
                // The start time is set once, when either angle is between 145/3 (about 48.3°) and
                // 145/2 (72.5°).
                tiltStartTime = lastTimestamp;
            }

            // A full tilt within one second brings the hidden ball back
            if (Math.abs(Math.toDegrees(angles[0])) > 145 || Math.abs(Math.toDegrees(angles[1])) > 145) {
                // For example, with a start at 2.0 s and 145° passed at 2.8 s, T is 0.8 and the
                // ball returns. If the middle band was never recorded, the start is 0, T is very
                // large and nothing fires.
                float T = (event.timestamp - tiltStartTime) * 1e-9f;
                // Each tilt is measured from zero again, whether or not it triggers.
                reset();
                if (T > 1) {
                    return;
                }
                if (!DeviceManager.getInstance().getVerifyManager().isShowing()) {
                    DeviceManager.getInstance().getVerifyManager().onTrigger(FabController.Trigger.ASSIST_HIDE_DIALOG);
                }
            }
        }

        lastTimestamp = event.timestamp;
    }
}
