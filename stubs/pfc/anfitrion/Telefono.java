/*
 * Sets Robolectric's shadows so the app finds a ready phone, then builds the OBD-II interface on
 * the paired device and returns it so the caller can change the car's state before starting an
 * activity, as Arranque does.
 */
package pfc.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import java.io.File;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in for the phone (the host, not rebuilt): under Robolectric it gives the app what a phone
 * gives it. The Bluetooth radio on with the OBD-II interface paired, the runtime permissions
 * granted, the orientation sensor, the GPS receiver switched on and a sdcard/ folder in the
 * working directory, where the app keeps its database as on a phone's root.
 */
public class Telefono {

	public static final String NOMBRE_INTERFAZ = "OBDII";
	public static final String DIRECCION_INTERFAZ = "00:1D:A5:68:98:8B";

	/** Prepara el teléfono y enchufa la interfaz OBD-II al coche; la devuelve para manejar su estado. */
	public static InterfazObd2 preparar() {
		new File("sdcard").mkdirs();
		Application aplicacion = RuntimeEnvironment.getApplication();
		shadowOf(aplicacion).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
		shadowOf(radio).setEnabled(true);
		BluetoothDevice interfaz = radio.getRemoteDevice(DIRECCION_INTERFAZ);
		shadowOf(interfaz).setName(NOMBRE_INTERFAZ);
		shadowOf(interfaz).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(radio).setBondedDevices(Collections.singleton(interfaz));

		SensorManager sensores = (SensorManager) aplicacion.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		LocationManager localizacion = (LocationManager) aplicacion.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(localizacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		return new InterfazObd2(interfaz);
	}
}
