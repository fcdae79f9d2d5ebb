/*
 * Drives the acceleration screen under Robolectric by feeding simulated GPS positions and
 * orientation events, then checks the texts it shows. abrirPrueba selects the short or long run
 * through the "GPSpruebas" preference before the app starts. salir then warms up the GPS, tilts
 * the phone to the starting angle and waits for the stopwatch, after which acelerar moves the car
 * north one second at a time. The tests cover a saved short run and its records, a long run
 * stopped and restarted, interruptions, GPS switched off, the readiness rule and time formatting.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import pfc.borde.InterfazControlRendimiento;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.R;
import pfc.control.ManejadorAplicacion;
import pfc.control.ManejadorCronometro;

/** J11, la prueba de aceleración con el GPS y el sensor del teléfono, y J12, sus registros. */
public class AceleracionTest extends Prueba {

	private InterfazControlRendimiento abrirPrueba(boolean corta) {
		// The preference is committed before arrancar so the screen reads it on opening; true
		// selects the short run, whose 400 m time is filled at the 5 m mark in these tests.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("GPSpruebas", corta).commit();
		arrancar();
		pulsar(R.id.botonrendimiento);
		return abrir(InterfazControlRendimiento.class);
	}

	/** Un fijo del GPS a tantos metros al norte del punto de salida (un metro aquí son 0,997 sobre el elipsoide). */
	private void fijo(double metrosRecorridos, float kmh, float precision) {
		// El receptor da un fijo por segundo.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		// Converts metres to degrees of latitude at 111195 m per degree, e.g. 5.1 m adds about
		// 0.0000459 degrees; longitude stays fixed, so all movement is due north.
		fijo.setLatitude(28.1 + metrosRecorridos / 111195.0);
		fijo.setLongitude(-15.4);
		// Location speed is in metres per second, so 4 km/h becomes about 1.11 m/s.
		fijo.setSpeed(kmh / 3.6f);
		fijo.setAccuracy(precision);
		// Both clocks are read after idleFor has advanced them, so successive positions are one
		// second apart in wall time and in elapsed realtime.
		fijo.setTime(System.currentTimeMillis());
		fijo.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		idle();
	}

	private static void inclinar(float grados) {
		SensorManager sensores = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The second value of a TYPE_ORIENTATION event is the pitch in degrees, and it is the only
		// value this helper changes.
		Sensor orientacion = sensores.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
		shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacion)
				.setValues(new float[] {0, grados, 0}).build());
		idle();
	}

	/** Iniciar, calentar el GPS parado y arrancar el cronómetro con la inclinación de la salida. */
	private void salir() {
		menu(R.id.menu_rendimiento_iniciar);
		// The double space after the colon is part of the shown text and has to match exactly.
		assertEquals("Estado:  Preparando GPS", texto(R.id.Estado));
		// Five accurate, stationary positions leave the state at "Precisando localización"; the
		// sixth one makes it "GPS preparado".
		for (int i = 0; i < 5; i++) {
			fijo(0, 0, 5);
			assertEquals("Estado: Precisando localización", texto(R.id.Estado));
		}
		fijo(0, 0, 5);
		assertEquals("Estado:  GPS preparado", texto(R.id.Estado));
		assertEquals(View.VISIBLE, actual().findViewById(R.id.imagenPreparado).getVisibility());
		// Parado en la línea de salida: desde aquí se cuenta la distancia.
		fijo(0, 0, 4);
		inclinar(-40);
		inclinar(-52);
		// A pitch of -52 degrees must not start the timing: the stopwatch is either off or still
		// at zero. Only -57 starts it.
		assertTrue(!ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido()
				|| texto(R.id.crono).equals("000:00:00.000"));
		inclinar(-57);
		// esperar polls because the stopwatch text is updated asynchronously.
		esperar(() -> !texto(R.id.crono).equals("000:00:00.000"));
		assertEquals(View.VISIBLE, actual().findViewById(R.id.layoutprincipal).getVisibility());
	}

	private void acelerar(double hastaMetros, float kmh) {
		fijo(hastaMetros, kmh, 5);
	}

	@Test
	public void pruebaCortaGuardadaConUnVehiculoNuevo() {
		abrirPrueba(true);
		salir();
		acelerar(1.2, 1);
		// Distance is shown truncated to whole metres: 1.2 m times 0.997 is 1.196, which reads 1.
		assertEquals("Distancia: 1 Metros", texto(R.id.distancia));
		acelerar(2.5, 2);
		assertEquals("Distancia: 2 Metros", texto(R.id.distancia));
		acelerar(3.7, 3.2f);
		// In the short run 3.2 km/h already fills the 0-100 time, while the 0-400 time stays empty
		// until the 5 m mark.
		assertTrue(texto(R.id.cerocien).startsWith("0-100 Km/h: 000:00:"));
		assertEquals("0-400 m: ", texto(R.id.cerocuatro));
		// Los 5 metros de la prueba corta se cruzan en este fijo.
		acelerar(5.1, 4);
		assertEquals("Distancia: 5 Metros", texto(R.id.distancia));
		assertTrue(texto(R.id.cerocuatro).startsWith("0-400 m: 000:00:"));
		assertEquals("Velocidad máxima: 4 Km/h", texto(R.id.velmax));
		// Crossing the finish returns the state to waiting for a new run.
		assertEquals("Estado:  Esperando iniciar prueba", texto(R.id.Estado));

		// La fecha es la del reloj del teléfono, aquí en una zona cuyo día no es ahora el de UTC.
		TimeZone local = TimeZone.getDefault();
		// Picks a zone 14 hours ahead of UTC from 12:00 UTC on, and one 12 hours behind before
		// that. At 13:00 UTC it is 03:00 of the next day in Kiritimati, and at 05:00 UTC it is
		// 17:00 of the previous day in Etc/GMT+12.
		ZoneId zona = ZoneId.of(ZonedDateTime.now(ZoneOffset.UTC).getHour() >= 12 ? "Pacific/Kiritimati" : "Etc/GMT+12");
		TimeZone.setDefault(TimeZone.getTimeZone(zona));
		ZonedDateTime ahora = ZonedDateTime.now(zona);
		// The finally block restores the original default zone even if saving throws, so later
		// tests keep their own time zone.
		try {
			menu(R.id.menu_rendimiento_guardar);
		} finally {
			TimeZone.setDefault(local);
		}
		// Day and month are not zero padded, and the prefix stops at the hour so that the minutes
		// do not matter.
		String fecha = ahora.getDayOfMonth() + "/" + ahora.getMonthValue() + "/" + ahora.getYear() + " a las " + ahora.getHour() + ":";
		assertTrue(texto(R.id.fecha), texto(R.id.fecha).startsWith(fecha));
		assertEquals(View.VISIBLE, actual().findViewById(R.id.layoutguardar).getVisibility());
		assertEquals("Velocidad máxima: 4 Km/h", texto(R.id.velmax2));
		Spinner vehiculos = actual().findViewById(R.id.spinercoche);
		// With no vehicle saved, the spinner's first entry is the one that adds a vehicle.
		assertEquals("Añadir vehículo nuevo", vehiculos.getItemAtPosition(0));
		// Elegir "Añadir vehículo nuevo" abre el alta de vehículos.
		vehiculos.getOnItemSelectedListener().onItemSelected(vehiculos, null, 0, 0);
		abrir(InterfazSeleccionarDatos.class);
		((android.widget.EditText) actual().findViewById(R.id.nombreCoche)).setText("Deportivo");
		pulsar(R.id.botonAceptar);
		volver();
		assertEquals("Deportivo", vehiculos.getSelectedItem());
		// Kept so the saved record can be compared with the 0-400 time shown before saving.
		String ceroCuatro = texto(R.id.cerocuatro);
		pulsar(R.id.botonguardar);
		// Saving finishes the acceleration screen.
		assertTrue(actual().isFinishing());

		// J12: el registro aparece en la lista; al tocarlo se ve en el resumen; se borra.
		pantallaDeRegistros();
		assertEquals(1, filas(R.id.ListaSeleccion).size());
		assertTrue(filas(R.id.ListaSeleccion).get(0).startsWith("Deportivo\n"));
		// A short touch opens the record in the summary view, where layoutbotones is hidden.
		tocarFila(R.id.ListaSeleccion, 0, false);
		volver();
		assertEquals(View.GONE, actual().findViewById(R.id.layoutbotones).getVisibility());
		assertEquals("Vehículo: Deportivo", texto(R.id.vehiculo));
		assertTrue(texto(R.id.fecha).startsWith("Fecha: " + fecha));
		assertEquals("Velocidad máxima: 4 Km/h", texto(R.id.velmax2));
		assertEquals(ceroCuatro, texto(R.id.cerocuatro2));
		assertEquals("Distancia: 5 Metros", texto(R.id.distancia2));
		menu(R.id.menu_rendimiento_ver);
		abrir(InterfazSeleccionarDatos.class);
		tocarFila(R.id.ListaSeleccion, 0, true);
		abrir(InterfazSeleccionarDatos.class);
		// For a saved record, a long press offers only deletion.
		assertEquals(Arrays.asList("Borrar"), filas(R.id.ListaSeleccion));
		tocarFila(R.id.ListaSeleccion, 0, false);
		volver();
		assertEquals(0, filas(R.id.ListaSeleccion).size());
	}

	/**
	 * Goes back to the main screen and reopens the acceleration screen, because the records list
	 * is reached from its menu.
	 */
	private void pantallaDeRegistros() {
		volver();
		pulsar(R.id.botonrendimiento);
		abrir(InterfazControlRendimiento.class);
		menu(R.id.menu_rendimiento_ver);
		abrir(InterfazSeleccionarDatos.class);
		assertEquals("Registros", texto(R.id.tituloMostrarLista));
	}

	@Test
	public void pruebaLargaParadaAMitad() {
		abrirPrueba(false);
		salir();
		acelerar(5, 10);
		acelerar(30, 60);
		acelerar(70, 99);
		// 99 km/h is not enough, so the 0-100 time is still empty.
		assertEquals("0-100 Km/h: ", texto(R.id.cerocien));
		acelerar(120, 101);
		// 120 m times 0.997 is 119.64, shown truncated as 119.
		assertEquals("Distancia: 119 Metros", texto(R.id.distancia));
		assertTrue(texto(R.id.cerocien).startsWith("0-100 Km/h: 000:00:"));
		assertEquals("0-400 m: ", texto(R.id.cerocuatro));
		// Stopping switches the stopwatch off and asks whether to save.
		menu(R.id.menu_rendimiento_parar);
		assertTrue(!ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido());
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Quiere guardar los datos antes de salir?", shadowOf(dialogo).getMessage().toString());

		// Atrás cierra el diálogo; una prueba nueva empieza sin los tiempos ni la velocidad de la anterior.
		dialogo.cancel();
		idle();
		menu(R.id.menu_rendimiento_iniciar);
		// After the restart, one accurate, stationary position is enough for "GPS preparado".
		fijo(120, 0, 4);
		assertEquals("Estado:  GPS preparado", texto(R.id.Estado));
		inclinar(-57);
		esperar(() -> ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido());
		acelerar(150, 50);
		// An empty 0-100 time and a top speed of 50 show that the cancelled run's values were
		// cleared.
		assertEquals("0-100 Km/h: ", texto(R.id.cerocien));
		assertEquals("Velocidad máxima: 50 Km/h", texto(R.id.velmax));
		acelerar(200, 101);
		assertTrue(texto(R.id.cerocien).startsWith("0-100 Km/h: 000:00:"));
		menu(R.id.menu_rendimiento_parar);
		dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// Answering yes opens the save layout.
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, actual().findViewById(R.id.layoutguardar).getVisibility());
	}

	@Test
	public void unaInterrupcionNoDetieneLaPrueba() {
		abrirPrueba(true);
		menu(R.id.menu_rendimiento_iniciar);
		for (int i = 0; i < 6; i++) {
			fijo(0, 0, 5);
		}
		assertEquals("Estado:  GPS preparado", texto(R.id.Estado));
		// Mientras espera la inclinación de la salida.
		interrumpir();
		fijo(0, 0, 4);
		inclinar(-40);
		inclinar(-57);
		esperar(() -> !texto(R.id.crono).equals("000:00:00.000"));
		acelerar(2.5, 2);
		// Con el cronómetro en marcha: sigue desde el segundo que llevaba, y cuenta la distancia.
		interrumpir();
		esperar(() -> ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido());
		acelerar(3.7, 3.2f);
		// Polling for two whole seconds shows that the stopwatch kept running through the second
		// interruption.
		esperar(() -> texto(R.id.crono).startsWith("000:00:02"));
		acelerar(5.1, 4);
		assertEquals("Distancia: 5 Metros", texto(R.id.distancia));
		assertTrue(texto(R.id.cerocuatro).startsWith("0-400 m: 000:00:"));
		assertEquals("Estado:  Esperando iniciar prueba", texto(R.id.Estado));
	}

	@Test
	public void conElGpsApagadoLlevaALosAjustesDeLocalizacion() {
		abrirPrueba(false);
		// With the GPS provider disabled, starting shows a toast and opens the location settings
		// instead of running.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		menu(R.id.menu_rendimiento_iniciar);
		assertEquals("Active primero el GPS", tostada());
		Intent ajustes = shadowOf(actual()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
	}

	@Test
	public void elGpsSoloEstaPreparadoTrasSeisFijosPrecisosYParado() {
		InterfazControlRendimiento prueba = abrirPrueba(true);
		menu(R.id.menu_rendimiento_iniciar);
		// procesarDatos is fed directly with a Bundle holding "precision" and "velocidad",
		// bypassing the location listener.
		Bundle fijo = new Bundle();
		fijo.putFloat("precision", 12);
		fijo.putFloat("velocidad", 0);
		for (int i = 0; i < 10; i++) {
			prueba.procesarDatos(fijo);
		}
		// Ten readings with accuracy 12 are still not precise enough.
		assertEquals("Estado: Precisando localización", texto(R.id.Estado));
		fijo.putFloat("precision", 11);
		fijo.putFloat("velocidad", 2);
		for (int i = 0; i < 6; i++) {
			prueba.procesarDatos(fijo);
		}
		// Six readings with accuracy 11 are precise enough, but a speed of 2 keeps the GPS from
		// being ready.
		assertEquals("Estado: Precisión aceptable", texto(R.id.Estado));
		fijo.putFloat("velocidad", 0);
		prueba.procesarDatos(fijo);
		// A single still reading after the precise ones makes it ready.
		assertEquals("Estado:  GPS preparado", texto(R.id.Estado));
	}

	@Test
	public void formatearTiempo() {
		// 3723456 ms is 1 h (3600000), plus 2 min (120000), plus 3 s and 456 ms; hours take three
		// digits, so 123 hours still fit.
		assertEquals("001:02:03.456", ManejadorCronometro.formatearTiempo(3723456));
		assertEquals("000:00:00.007", ManejadorCronometro.formatearTiempo(7));
		assertEquals("000:00:09.050", ManejadorCronometro.formatearTiempo(9050));
		assertEquals("123:00:10.100", ManejadorCronometro.formatearTiempo(123 * 3600000L + 10100));
	}
}
