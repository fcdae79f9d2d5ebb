package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pfc.anfitrion.InterfazObd2;
import pfc.anfitrion.Telefono;
import pfc.borde.InterfazModosDeUso;
import pfc.control.Constante;

/** Base de las pruebas: el teléfono preparado y la navegación entre pantallas como la haría el usuario. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

	protected InterfazObd2 interfaz;
	private final ArrayDeque<ActivityController<? extends Activity>> pantallas = new ArrayDeque<>();

	@Before
	public void prepararTelefono() {
		new File(Constante.DIRECCIONBASEDEDATOS).delete();
		interfaz = Telefono.preparar();
	}

	/** Arranca la pantalla principal y espera la copia de la base de datos del primer arranque. */
	protected InterfazModosDeUso arrancar() {
		InterfazModosDeUso principal = iniciar(Robolectric.buildActivity(InterfazModosDeUso.class));
		File bd = new File(Constante.DIRECCIONBASEDEDATOS);
		esperar(() -> bd.length() == new File("src/main/assets/BD.sqlite").length());
		return principal;
	}

	private <T extends Activity> T iniciar(ActivityController<T> controlador) {
		pantallas.push(controlador.setup());
		idle();
		return controlador.get();
	}

	/** La pantalla que la actual ha pedido abrir, ya abierta; la actual queda detrás. */
	protected <T extends Activity> T abrir(Class<T> clase) {
		Intent intent = shadowOf(actual()).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		pantallas.peek().pause().stop();
		return iniciar(Robolectric.buildActivity(clase, intent));
	}

	/** Cierra la pantalla actual, que ya ha terminado, y vuelve a la anterior con su resultado. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T volver() {
		ActivityController<? extends Activity> hijo = pantallas.pop();
		assertTrue(hijo.get().isFinishing());
		hijo.pause().stop().destroy();
		shadowOf(actual()).receiveResult(hijo.get().getIntent(), shadowOf(hijo.get()).getResultCode(),
				shadowOf(hijo.get()).getResultIntent());
		pantallas.peek().restart().start().resume();
		idle();
		return (T) actual();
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

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Espera a lo que hacen los hilos de la app, atendiendo mientras tanto los mensajes de la pantalla. */
	protected static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 10000;
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	protected static String tostada() {
		return ShadowToast.getTextOfLatestToast();
	}
}
