/*
 * Listens to the accelerometer from construction and calls the shake listener when the reading
 * changes fast enough. onSensorChanged keeps at most one sample per 50 ms, compares it with the
 * previous one held in lastX/lastY/lastZ, and turns the change into a speed; stop() unregisters
 * the listener. With no SensorManager or accelerometer no events arrive and the listener never
 * fires.
 */
package svs.meeting.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device (a fast change of the accelerometer reading) from construction
 * until stop().
 */
public class SensorManagerHelper implements SensorEventListener {

    private static final int SPEED_THRESHOLD = 3000;
    private static final int UPDATE_INTERVAL_MS = 50;

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    private long lastUpdateTime;

    public SensorManagerHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // On the first event lastUpdateTime is 0, so interval is the whole clock value and the
        // speed comes out near zero; that event only seeds the last reading.
        long interval = now - lastUpdateTime;
        // Events closer than 50 ms are dropped without updating the last reading, so their change
        // is counted in the next kept sample.
        if (interval < UPDATE_INTERVAL_MS) {
            return;
        }
        lastUpdateTime = now;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Speed is the length of the change vector per elapsed millisecond, times 10000: a change
        // of length 15 over 50 ms gives 15 / 50 * 10000 = 3000, just enough to fire.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
