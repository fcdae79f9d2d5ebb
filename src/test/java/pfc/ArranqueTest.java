/*
 * Checks the main screen. Each of its four buttons shows its label and starts the activity of its
 * mode. The first start copies the bundled database to Constante.DIRECCIONBASEDEDATOS, records
 * "guardados" under "datosguardados", and does not copy it again on later starts.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;

import pfc.borde.InterfazControlPids;
import pfc.borde.InterfazControlRendimiento;
import pfc.borde.InterfazErrores;
import pfc.borde.InterfazModosDeUso;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosPreferencias;

/** J1: la pantalla principal, sus cuatro modos y la copia de la base de datos del primer arranque. */
public class ArranqueTest extends Prueba {

	@Test
	public void losCuatroBotonesAbrenSusModos() {
		InterfazModosDeUso principal = arrancar();
		int[] botones = {R.id.botoncuadromandos, R.id.botoncomandos, R.id.botonerrores, R.id.botonrendimiento};
		Class<?>[] modos = {InterfazVisualizar.class, InterfazControlPids.class, InterfazErrores.class, InterfazControlRendimiento.class};
		String[] textos = {"Visualizar datos", "Control de PIDs", "Control de errores", "Control de aceleración"};
		for (int i = 0; i < botones.length; i++) {
			Button boton = principal.findViewById(botones[i]);
			assertEquals(textos[i], boton.getText().toString());
			boton.performClick();
			// getNextStartedActivity consumes the started intents in order, so each click is
			// checked against the activity it just launched.
			assertEquals(modos[i].getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void elPrimerArranqueCopiaLaBaseDeDatosUnaSolaVez() throws Exception {
		InterfazModosDeUso principal = arrancar();
		File bd = new File(Constante.DIRECCIONBASEDEDATOS);
		// Compares the copied file byte for byte with the asset it came from.
		assertTrue(Arrays.equals(leer(new File("src/main/assets/BD.sqlite")), leer(bd)));
		assertEquals("guardados", DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(principal, "datosguardados", "ninguno"));
		// Un segundo arranque no vuelve a copiar: los registros del usuario se conservan.
		bd.delete();
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(13);
		org.robolectric.Robolectric.buildActivity(InterfazModosDeUso.class).setup();
		// The sleep and idle give any background copy time to finish before the file is checked.
		Thread.sleep(300);
		idle();
		assertTrue(!bd.exists());
	}

	private static byte[] leer(File archivo) throws Exception {
		// try-with-resources closes the stream once all bytes are read.
		try (FileInputStream entrada = new FileInputStream(archivo)) {
			return entrada.readAllBytes();
		}
	}
}
