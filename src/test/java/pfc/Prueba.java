/*
 * Base class for every Robolectric test here: before each test it resets the app's static state
 * and the simulated phone, and it lets tests move between screens as a user would. Screens live in
 * a stack of ActivityControllers whose top is the visible one. abrir pushes the screen the current
 * one asked to start, with its request code on a parallel stack; volver pops both and hands the
 * result back. idle drains the main looper, and esperar polls a condition while draining it, for
 * work the app's threads do.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pfc.anfitrion.InterfazObd2;
import pfc.anfitrion.Telefono;
import pfc.borde.InterfazModosDeUso;
import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.ConexionBt;
import pfc.entidad.DatosPreferencias;
import pfc.entidad.GestionDatosBt;

/** Base de las pruebas: el teléfono preparado y la navegación entre pantallas como la haría el usuario. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

	/**
	 * The simulated OBD2 interface returned by Telefono.preparar; tests set its values and read
	 * the commands it received.
	 */
	protected InterfazObd2 interfaz;
	/**
	 * The top of the stack is the screen in front; the bottom is the one arrancar started.
	 */
	private final ArrayDeque<ActivityController<? extends Activity>> pantallas = new ArrayDeque<>();
	/**
	 * Request codes of the screens opened with abrir, one per pushed screen above the root; volver
	 * pops them in step with pantallas.
	 */
	private final ArrayDeque<Integer> codigos = new ArrayDeque<>();

	/** Cada prueba es un proceso nuevo de la app: sin el estado estático de la anterior. */
	@Before
	public void prepararTelefono() {
		// Nulls the singletons and the connection flags, so the next obtain call builds fresh ones
		// instead of reusing state a previous test left in the same JVM.
		ReflectionHelpers.setStaticField(ManejadorAplicacion.class, "manejadorAplicacion", null);
		ReflectionHelpers.setStaticField(GestionDatosBt.class, "gestionDatosBt", null);
		ReflectionHelpers.setStaticField(ConexionBt.class, "conectado", false);
		ReflectionHelpers.setStaticField(ConexionBt.class, "conectando", false);
		// Deleting the database file makes arrancar see a first start and wait for a fresh copy.
		new File(Constante.DIRECCIONBASEDEDATOS).delete();
		interfaz = Telefono.preparar();
	}

	/** Al acabar se cierran las pantallas abiertas, como al salir de la app: paran sus hilos y la conexión. */
	@After
	public void cerrarPantallas() {
		while (!pantallas.isEmpty()) {
			// Pops from the top first, so child screens are destroyed before the screens that
			// opened them.
			pantallas.pop().pause().stop().destroy();
		}
		idle();
	}

	/** Arranca la pantalla principal y espera la copia de la base de datos del primer arranque. */
	protected InterfazModosDeUso arrancar() {
		InterfazModosDeUso principal = iniciar(Robolectric.buildActivity(InterfazModosDeUso.class));
		File bd = new File(Constante.DIRECCIONBASEDEDATOS);
		// The copy counts as done once the file reaches the size of the bundled asset; a partial
		// copy keeps the loop waiting until esperar's ten-second limit fails the test.
		esperar(() -> bd.length() == new File("src/main/assets/BD.sqlite").length());
		return principal;
	}

	private <T extends Activity> T iniciar(ActivityController<T> controlador) {
		// setup brings the screen to resumed before it is pushed, and idle runs what its creation
		// posted.
		pantallas.push(controlador.setup());
		idle();
		return controlador.get();
	}

	/** La pantalla que la actual ha pedido abrir, ya abierta; la actual queda detrás. */
	protected <T extends Activity> T abrir(Class<T> clase) {
		// Takes the start request the current screen made and fails if it names another class; the
		// new screen is then built from that same intent.
		IntentForResult pedida = shadowOf(actual()).getNextStartedActivityForResult();
		assertEquals(clase.getName(), pedida.intent.getComponent().getClassName());
		codigos.push(pedida.requestCode);
		// The parent is paused and stopped but not destroyed, so volver can restart it.
		pantallas.peek().pause().stop();
		return iniciar(Robolectric.buildActivity(clase, pedida.intent));
	}

	/** Cierra la pantalla actual, que ya ha terminado, y vuelve a la anterior con su resultado. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T volver() {
		// Needs a screen opened with abrir above the root, because a request code is popped as
		// well.
		ActivityController<? extends Activity> hijo = pantallas.pop();
		int codigo = codigos.pop();
		// The child must have called finish itself; volver only completes the teardown.
		assertTrue(hijo.get().isFinishing());
		hijo.pause().stop().destroy();
		// A negative code delivers nothing. Otherwise the child's result code and intent go to the
		// parent's onActivityResult before the parent restarts.
		if (codigo >= 0) {
			resultado(codigo, shadowOf(hijo.get()).getResultCode(), shadowOf(hijo.get()).getResultIntent());
		}
		// A stopped screen comes back through restart, start and resume, in that order.
		pantallas.peek().restart().start().resume();
		idle();
		return (T) actual();
	}

	/** Otra pantalla, como una llamada entrante, tapa un momento la actual, que luego vuelve al frente. */
	protected void interrumpir() {
		pantallas.peek().pause();
		try {
			// Real time passes between the pause and the resume, so the app's threads keep running
			// while the screen is paused.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		pantallas.peek().resume();
		idle();
	}

	/** Entrega a la pantalla actual el resultado de lo que pidió con ese código. */
	protected void resultado(int codigo, int resultado, Intent datos) {
		// onActivityResult is protected, so it is called by reflection on the Activity class with
		// its exact parameter types.
		ReflectionHelpers.callInstanceMethod(Activity.class, actual(), "onActivityResult", ClassParameter.from(int.class, codigo),
				ClassParameter.from(int.class, resultado), ClassParameter.from(Intent.class, datos));
		idle();
	}

	/** Guarda la interfaz elegida, como lo hace la pantalla de dispositivos Bluetooth. */
	protected void elegirInterfaz() {
		// Both values come from Telefono, so a later connect targets the simulated interface.
		DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(actual(), "direccionBT", Telefono.DIRECCION_INTERFAZ);
		DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(actual(), "nombreBT", Telefono.NOMBRE_INTERFAZ);
	}

	/** La interfaz está lista para otro comando: conectada y con el tiempo de espera o la respuesta anterior cumplidos. */
	protected static boolean podemosMandar() {
		return ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()
				&& ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo();
	}

	protected Activity actual() {
		return pantallas.peek().get();
	}

	protected void menu(int id) {
		shadowOf(actual()).clickMenuItem(id);
		idle();
	}

	protected void pulsar(int id) {
		View vista = actual().findViewById(id);
		assertTrue(vista.performClick());
		idle();
	}

	/** Pulsa, corta o larga, la fila de una lista de la pantalla actual. */
	protected void tocarFila(int lista, int posicion, boolean larga) {
		ListView vista = actual().findViewById(lista);
		// The row view comes from the adapter with no recycled view, and the position doubles as
		// the id. A long press calls the long-click listener directly, so the list must have one
		// set.
		View fila = vista.getAdapter().getView(posicion, null, vista);
		if (larga) {
			vista.getOnItemLongClickListener().onItemLongClick(vista, fila, posicion, posicion);
		} else {
			vista.performItemClick(fila, posicion, posicion);
		}
		idle();
	}

	/** Las filas que muestra una lista de la pantalla actual. */
	protected List<String> filas(int lista) {
		ListView vista = actual().findViewById(lista);
		List<String> filas = new ArrayList<>();
		// A list with no adapter gives an empty result; each row is read through its item's
		// toString.
		for (int i = 0; vista.getAdapter() != null && i < vista.getAdapter().getCount(); i++) {
			filas.add(vista.getAdapter().getItem(i).toString());
		}
		return filas;
	}

	protected String texto(int id) {
		return ((TextView) actual().findViewById(id)).getText().toString();
	}

	protected static void idle() {
		// Runs every message already queued on the main looper, including those the app's threads
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Espera a lo que hacen los hilos de la app, atendiendo mientras tanto los mensajes de la pantalla. */
	protected static void esperar(BooleanSupplier condicion) {
		// Ten seconds of wall time; past that, the assert fails with the message tiempo agotado.
		long limite = System.currentTimeMillis() + 10000;
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
			// Idles between polls, so results posted to the main thread get applied and the
			// condition can become true.
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Drains once more after success, for messages posted along with the awaited change.
		idle();
	}

	protected static String tostada() {
		// Text of the last toast shown during this test.
		return ShadowToast.getTextOfLatestToast();
	}
}
