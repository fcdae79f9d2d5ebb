/*
 * Checks the OBD rules the screens depend on. These are: decoding trouble codes from a 43 reply,
 * the numbered PID formulas, splitting a reply into the echoed command and its data, the
 * dashboard's rule that a reply must match its PID, and the bit decoding of PID 0101. Most checks
 * call static helpers directly. The last two call arrancar first, so that real screens exist.
 */
package pfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import pfc.borde.InterfazPantallaMIL;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.CalcularResultado;

/** Las reglas en que descansan los trabajos con el coche. */
public class ReglasObdTest extends Prueba {

	@Test
	public void erroresEncontradosDecodificaLetrasYRelleno() {
		// Each code takes two bytes, and the top two bits pick the letter: 01 33 gives P0133, 40
		// 35 gives C0035, 80 01 gives B0001 and C1 00 gives U0100; zero pairs appear as 0.
		assertEquals(Arrays.asList("P0133", "C0035", "B0001", "U0100", "0", "0"),
				InterfazSeleccionarDatos.erroresEncontrados("43 01 33 40 35 80 01 C1 00 00 00 00 00 "));
		assertEquals(Arrays.asList("0"), InterfazSeleccionarDatos.erroresEncontrados("43 00 00 00 00 00 00"));
		// An all-zero reply and a reply too short for a code each give a single 0, while NO DATA
		// gives null.
		assertEquals(Arrays.asList("0"), InterfazSeleccionarDatos.erroresEncontrados("43 01"));
		assertNull(InterfazSeleccionarDatos.erroresEncontrados("NO DATA"));
	}

	@Test
	public void calcularResultadoAplicaCadaFormula() {
		// With A = 26 and B = 248, formula 10 gives 26 × 256 + 248 = 6904, and formula 6 gives a
		// quarter of that, 1726.
		float[] ab = {26, 248};
		assertEquals(10.2f, CalcularResultado.resultado(ab, 1), 0);
		assertEquals(-14f, CalcularResultado.resultado(ab, 2), 0);
		assertEquals(-79.7f, CalcularResultado.resultado(ab, 3), 0);
		assertEquals(78f, CalcularResultado.resultado(ab, 4), 0);
		assertEquals(26f, CalcularResultado.resultado(ab, 5), 0);
		assertEquals(1726f, CalcularResultado.resultado(ab, 6), 0);
		assertEquals(-51f, CalcularResultado.resultado(ab, 7), 0);
		// Formula 8 is checked with a 0.01 tolerance; every other formula must match the float
		// exactly.
		assertEquals(69f, CalcularResultado.resultado(ab, 8), 0.01);
		assertEquals(0.1f, CalcularResultado.resultado(ab, 9), 0);
		assertEquals(6904f, CalcularResultado.resultado(ab, 10), 0);
		assertEquals(539.4f, CalcularResultado.resultado(ab, 11), 0);
		assertEquals(69040f, CalcularResultado.resultado(ab, 12), 0);
		assertEquals(0.2f, CalcularResultado.resultado(ab, 13), 0);
		assertEquals(650.4f, CalcularResultado.resultado(ab, 14), 0);
	}

	@Test(expected = NullPointerException.class)
	public void calcularResultadoSinFormulaNoDaValor() {
		// Formula 0 matches no case, and the call ends in a NullPointerException.
		CalcularResultado.resultado(new float[] {1, 2}, 0);
	}

	@Test
	public void gestionarDatosObd2CortaElEcoYElPrompt() {
		ManejadorAplicacion manejador = ManejadorAplicacion.obtenerManejadorAplicacion();
		// The echoed command up to the newline goes under PID, and the text between the newline
		// and the prompt goes under INFORMACION, spaces kept. Without a newline, neither key is
		// set; without the closing prompt, only PID is set.
		Bundle grupo = manejador.gestionarDatosOBD2("010C \n 41 0C 0C 0F   >");
		assertEquals("010C ", grupo.getString("PID"));
		assertEquals(" 41 0C 0C 0F   ", grupo.getString("INFORMACION"));
		grupo = manejador.gestionarDatosOBD2("41 0C 0C 0F >");
		assertNull(grupo.getString("PID"));
		assertNull(grupo.getString("INFORMACION"));
		grupo = manejador.gestionarDatosOBD2("010C\n41 0C 0C 0F");
		assertEquals("010C", grupo.getString("PID"));
		assertNull(grupo.getString("INFORMACION"));
	}

	@Test
	public void elCuadroSoloAceptaLaRespuestaDeSuPid() {
		arrancar();
		pulsar(R.id.botoncuadromandos);
		InterfazVisualizar cuadro = abrir(InterfazVisualizar.class);
		// The reply carries 0D, not the requested 0C, so the value stays 0; the same bytes 1A F8
		// under 0C then read 1726.0.
		cuadro.gestionarDatos("010C\n41 0D 1A F8 >");
		assertEquals("0", texto(R.id.valor4));
		cuadro.gestionarDatos("010C\n41 0C 1A F8 >");
		assertEquals("1726.0", texto(R.id.valor4));
	}

	@Test
	public void decodificarPid0101() {
		arrancar();
		InterfazPantallaMIL lampara = Robolectric.buildActivity(InterfazPantallaMIL.class).setup().get();
		// A = 83: lámpara y 3 códigos. B = 0x4F: B0-B2 disponibles, B2 incompleto, diésel.
		// C = 0x05, D = 0x04: C0 completo, C2 incompleto. En la segunda, B = 0x10: B0 solo incompleto, error.
		assertArrayEquals(new int[] {2, 2, 3, 2, 0, 3, 0, 0, 0, 0, 0, 1},
				lampara.decodificarPID0101(bits("83 4F 05 04")));
		assertEquals("3", ((android.widget.TextView) lampara.findViewById(R.id.numErrores)).getText().toString());
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, lampara.decodificarPID0101(bits("05 10 00 00")));
		assertEquals("0", ((android.widget.TextView) lampara.findViewById(R.id.numErrores)).getText().toString());
		// A reply one byte short decodes to twelve zeros.
		assertArrayEquals(new int[12], lampara.decodificarPID0101(bits("83 47 05")));
	}

	private static int[] bits(String hex) {
		// Chains the two InterfazBaseDeDatos helpers to turn hex text into the int array that
		// decodificarPID0101 takes.
		return pfc.borde.InterfazBaseDeDatos.obtenerBitABitEntero(pfc.borde.InterfazBaseDeDatos.obtenerBinarioEnBCD(hex));
	}
}
