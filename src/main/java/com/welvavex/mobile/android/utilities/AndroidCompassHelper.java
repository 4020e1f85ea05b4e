/*
 * Turns accelerometer and magnetic-field readings into a compass heading in degrees and pushes
 * updates to registered listeners. A single eager instance is used; start(context) registers it
 * for both sensors, and stop() or removing the last listener unregisters it. Each sensor event
 * stores the latest reading of its type. Once both kinds are present, the event builds a rotation
 * matrix, low-pass filters the azimuth in radians, and stores the result as a heading from 0 to
 * under 360, shared through a static field.
 */
package com.welvavex.mobile.android.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.welvavex.mobile.config.ConfigurationManager;

import java.util.ArrayList;

public class AndroidCompassHelper 
	implements SensorEventListener {
	
	/// * The value at which lowpass filtering occurs.
	/// * 0.0 is all the old value;
	/// * 1.0 is all the new value.
	static final float ALPHA = 0.075f;
	
	static final float PI = 3.1415927f;
	// Lowpass filtered heading adjusted for field variance.
	float filteredAzimuth = Float.NaN;
	
	/**
	 * This holds the last computed heading, and stays 0 until the first rotation matrix succeeds.
	 */
	private static float heading = 0;
	float[] mGravity;
	float[] mGeomagnetic;
	private Sensor magnetometer;
	
	private static AndroidCompassHelper instance = new AndroidCompassHelper();
	
	private ArrayList<CompassListener> compassListeners = new ArrayList<CompassListener>();


	private SensorManager sm;
	private Sensor accelerometer;
	private boolean accelerometerAvailable = false;
	private boolean magnetometerAvailable = false;
	

	private AndroidCompassHelper() {
	}
	
	public static AndroidCompassHelper getInstance() {
		return instance;
	}
	
	public float getHeading() {
		return heading;
	}
	
	public void addCompassListener(CompassListener compassListener) {
		compassListeners.add(compassListener);
	}
	
	public void removeCompassListener(CompassListener compassListener) {
		compassListeners.remove(compassListener);
		// Sensor updates stop as soon as no listener remains, but only after start has set sm.
		if (compassListeners.isEmpty() && sm != null)
			sm.unregisterListener(this);
	}
	
	public void start(Context context) {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			sm.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			// These flags report whether the device has each sensor.
			accelerometerAvailable = (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
			magnetometerAvailable = (sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
		}
	}
	
	public void stop() {
		if (sm != null) {
			sm.unregisterListener(this);
		}
		compassListeners.clear();
	}
	
	public boolean isAccelerometerAvailable() {
		return accelerometerAvailable;
	}
	
	public boolean isMagnetometerAvailable() {
		return magnetometerAvailable;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// When the magnetic compass is switched off, events are dropped before any reading is
		// stored or any listener is told.
		if(!ConfigurationManager.useMagneticCompass.get())
			return;
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values.clone();
		
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values.clone();
		
		// No heading can be computed until at least one reading of each kind has arrived.
		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				filteredAzimuth = lowPassV1(orientation[0], filteredAzimuth);
				// Example: a filtered azimuth of -1.5708 radians gives -90 degrees, which the loop
				// below raises to 270.
				float azimuth = (filteredAzimuth * 360 / (2 * PI));
				while ( azimuth < 0 )
					azimuth += 360;
				heading = azimuth % 360;
			}
		}
		// Listeners are notified on every event that passes the configuration check, even when no
		// new heading was computed.
		for (CompassListener compassListener : compassListeners)
			compassListener.compassUpdated();
	}
	
	// If radian angle is away from previous radian angle by 180 degrees (Pi radians), 
	// just use it without lowpass filter.
	// add the input number to the delta between the input and the existing, times ALPHA.
	protected float lowPassV1( float inputInRadian, float outputInRadian ) {
		// Example: from a previous 0.2 with input 0.4, the result is 0.2 + 0.075 × 0.2 = 0.215. A
		// jump from 3.1 to -3.1 differs by 6.2, which exceeds PI, so the new value is taken
		// directly instead of being dragged across zero.
		if ((Float.isNaN(outputInRadian)) || (Math.abs(inputInRadian - outputInRadian) > PI))
			outputInRadian = inputInRadian;
		else
			outputInRadian = outputInRadian + ALPHA * (inputInRadian - outputInRadian );
		return outputInRadian;
	}    
	
	
	/**
	 * Receives notification when the compass's data changes.
	 */
	public interface CompassListener {
		public void compassUpdated();
		
		public void compassInterference();
	}

	

}
