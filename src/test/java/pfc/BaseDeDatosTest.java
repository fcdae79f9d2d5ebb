/*
 * Exercises the lists the app builds from its database: the DTC catalogue, the PID list used by
 * the console and the dashboard, adding, editing and deleting vehicles with the PID filter, and
 * DatosPid's decoding of supported-PID bitmaps. Each UI test starts the app, opens a mode and
 * reaches InterfazSeleccionarDatos, whose rows are read through helpers inherited from Prueba.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pfc.borde.InterfazBaseDeDatos;
import pfc.borde.InterfazControlPids;
import pfc.borde.InterfazErrores;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.control.Constante;
import pfc.entidad.DatosPid;

/** J8, J5 y J6 en su parte de listas, J7 sin coche, y las reglas de la tabla de PIDs. */
public class BaseDeDatosTest extends Prueba {

	@Test
	public void catalogoDeDtcs() {
		arrancar().findViewById(R.id.botonerrores).performClick();
		abrir(InterfazErrores.class);
		pulsar(R.id.boton1);
		InterfazSeleccionarDatos lista = abrir(InterfazSeleccionarDatos.class);
		assertEquals("Lista de DTCs", texto(R.id.tituloMostrarLista));
		List<String> dtcs = filas(R.id.ListaSeleccion);
		// The catalogue lists 27 codes.
		assertEquals(27, dtcs.size());
		int p0133 = -1;
		for (int i = 0; i < dtcs.size(); i++) {
			// Reads the code from R.id.Error in each row's view, so the search does not depend on
			// the row's full text.
			if (texto(lista, i).equals("P0133")) {
				p0133 = i;
			}
		}
		tocarFila(R.id.ListaSeleccion, p0133, false);
		assertEquals(View.VISIBLE, lista.findViewById(R.id.descripcionError).getVisibility());
		assertEquals("P0133", texto(R.id.codigoError));
		assertEquals("Respuesta lenta del sensor de oxígeno, banco 1 sensor 1", texto(R.id.informacionError));
		assertEquals("Sonda lambda envejecida o fuga en el escape", texto(R.id.posibleSolucion));
		// Back while a description is shown hides the description and shows the list again without
		// finishing the activity.
		lista.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, lista.findViewById(R.id.descripcionError).getVisibility());
		assertEquals(View.VISIBLE, lista.findViewById(R.id.LinearLayoutGeneral).getVisibility());
		assertFalse(lista.isFinishing());
	}

	private static String texto(InterfazSeleccionarDatos lista, int fila) {
		android.widget.ListView vista = lista.findViewById(R.id.ListaSeleccion);
		View item = vista.getAdapter().getView(fila, null, vista);
		return ((android.widget.TextView) item.findViewById(R.id.Error)).getText().toString();
	}

	@Test
	public void laConsolaInsertaElPidElegido() {
		arrancar().findViewById(R.id.botoncomandos).performClick();
		abrir(InterfazControlPids.class);
		menu(R.id.menu_comando_insertar);
		abrir(InterfazSeleccionarDatos.class);
		List<String> pids = filas(R.id.ListaSeleccion);
		// The console list holds 65 PIDs.
		assertEquals(65, pids.size());
		int fila = pids.indexOf("010D: Velocidad del vehículo");
		tocarFila(R.id.ListaSeleccion, fila, false);
		volver();
		assertEquals("010D", texto(R.id.TextoDatos));
	}

	@Test
	public void unAreaDelCuadroPasaAlPidElegido() {
		arrancar().findViewById(R.id.botoncuadromandos).performClick();
		InterfazVisualizar cuadro = abrir(InterfazVisualizar.class);
		pulsar(R.id.layout1);
		abrir(InterfazSeleccionarDatos.class);
		List<String> pids = filas(R.id.ListaSeleccion);
		// The dashboard list leaves out the support-bitmap PIDs such as 0100 but keeps measurable
		// ones.
		assertFalse(pids.contains("0100: PIDs soportados 01-20"));
		assertTrue(pids.contains("010C: Revoluciones del motor"));
		tocarFila(R.id.ListaSeleccion, pids.indexOf("0133: Presión barométrica"), false);
		volver();
		// The answer contains the echoed command, the reply and the prompt; 0x65 is 101, shown as
		// "101.0" kPa.
		cuadro.gestionarDatos("0133\n41 33 65 >");
		assertEquals("Presión barométrica", texto(R.id.pid1));
		assertEquals("101.0", texto(R.id.valor1));
		assertEquals("kPa", texto(R.id.unidades1));
	}

	@Test
	public void vehiculosYFiltroDePids() {
		arrancar().findViewById(R.id.botoncomandos).performClick();
		abrir(InterfazControlPids.class);
		menu(R.id.menu_comando_insertar);
		abrir(InterfazSeleccionarDatos.class);
		pulsar(R.id.checkBoxFiltrar);
		// Ticking the filter with no vehicle selected asks the user to pick one.
		assertEquals("Seleccione vehículo tocando la barra superior", tostada());
		pulsar(R.id.tituloMostrarLista);
		abrir(InterfazSeleccionarDatos.class);
		assertEquals("Seleccionar Vehículo: no hay coches", texto(R.id.tituloMostrarLista));

		// Añadir sin leer el coche: se guardan los PIDs por defecto.
		pulsar(R.id.botonAgregarCoche);
		abrir(InterfazSeleccionarDatos.class);
		assertEquals("Agregar vehículo nuevo", texto(R.id.tituloMostrarLista));
		((android.widget.EditText) actual().findViewById(R.id.nombreCoche)).setText("Berlina");
		((android.widget.EditText) actual().findViewById(R.id.observacionesCoche)).setText("diario");
		pulsar(R.id.botonAceptar);
		volver();
		// A row shows name, notes and the stored bitmap; a vehicle added without reading the car
		// gets "80100010".
		assertEquals(Arrays.asList("Berlina: diario: 80100010"), filas(R.id.ListaSeleccion));
		assertEquals("Seleccionar Vehículo: 1 disponibles", texto(R.id.tituloMostrarLista));

		// Editar: pulsación larga, Editar, nuevo nombre.
		tocarFila(R.id.ListaSeleccion, 0, true);
		abrir(InterfazSeleccionarDatos.class);
		assertEquals(Arrays.asList("Borrar", "Editar"), filas(R.id.ListaSeleccion));
		tocarFila(R.id.ListaSeleccion, 1, false);
		volver();
		abrir(InterfazSeleccionarDatos.class);
		assertEquals("Berlina", texto(R.id.nombreCoche));
		// In 80100010 the set bits are at positions 0, 11 and 27, which with PID = 1 + position
		// give 0101, 010C and 011C.
		assertEquals(Arrays.asList("0101: Estado de la lámpara MIL y de los test desde el borrado de DTCs",
				"010C: Revoluciones del motor", "011C: Norma OBD del vehículo"), filas(R.id.pidsdisponibles));
		((android.widget.EditText) actual().findViewById(R.id.nombreCoche)).setText("Familiar");
		((android.widget.EditText) actual().findViewById(R.id.observacionesCoche)).setText("fines de semana");
		pulsar(R.id.botonAceptar);
		volver();
		assertEquals(Arrays.asList("Familiar: fines de semana: 80100010"), filas(R.id.ListaSeleccion));

		// Elegirlo: la lista de PIDs muestra los suyos; sin filtro, todos de nuevo.
		tocarFila(R.id.ListaSeleccion, 0, false);
		volver();
		assertEquals("Vehículo seleccionado: Familiar", texto(R.id.tituloMostrarLista));
		// With the vehicle selected and the filter on, only its three PIDs are listed; unticking
		// restores all 65 and clears the selection.
		assertEquals(3, filas(R.id.ListaSeleccion).size());
		pulsar(R.id.checkBoxFiltrar);
		assertEquals(65, filas(R.id.ListaSeleccion).size());
		assertEquals("Ningun vehículo seleccionado", texto(R.id.tituloMostrarLista));

		// Borrar: pulsación larga, Borrar.
		pulsar(R.id.checkBoxFiltrar);
		// Ticks the filter again and touches the title to reach vehicle selection for deletion.
		pulsar(R.id.tituloMostrarLista);
		abrir(InterfazSeleccionarDatos.class);
		tocarFila(R.id.ListaSeleccion, 0, true);
		abrir(InterfazSeleccionarDatos.class);
		tocarFila(R.id.ListaSeleccion, 0, false);
		volver();
		assertEquals(0, filas(R.id.ListaSeleccion).size());
		assertEquals("Seleccionar Vehículo: no hay coches", texto(R.id.tituloMostrarLista));
	}

	@Test
	public void significadoDeLosMapasDePidsSoportados() {
		arrancar();
		DatosPid datos = DatosPid.obtenerDatosPid();
		// 0100 -> BE 1F A8 13: el último bit (PID 20) pide el bloque siguiente.
		List<String> primeros = datos.obtenerSignificadoDePIDsCeroCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD("BE1FA813"));
		assertEquals("0101: Estado de la lámpara MIL y de los test desde el borrado de DTCs", primeros.get(0));
		// BE, 1F, A8 and 13 have 6, 5, 3 and 3 set bits, which makes 17 PIDs, all present in the
		// table.
		assertEquals(17, primeros.size());
		assertTrue(primeros.get(primeros.size() - 1).contains("0120"));
		// 0120 -> 80 01 80 01: el bit 1 es el PID 21.
		assertEquals(Arrays.asList("0121: Distancia recorrida con la MIL encendida", "0130: Calentamientos desde el borrado de DTCs",
				"0131: Distancia desde el borrado de DTCs", "0140: PIDs soportados 41-60"),
				datos.obtenerSignificadoDePIDsVeinteCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD("80018001")));
		// Los dos mapas seguidos de un vehículo guardado: el bit 33 es el PID 21.
		List<String[]> filas = datos.obtenerSignificadoDePIDsVectorizado(InterfazBaseDeDatos.obtenerBinarioEnBCD("0000000180000000"));
		// In 0000000180000000 positions 31 and 32 are set, giving 0x20 and 0x21, so two rows: 0120
		// and 0121.
		assertEquals(2, filas.size());
		assertEquals(Arrays.asList("01", "0120", "PIDs soportados 21-40", "", "0"), Arrays.asList(filas.get(0)));
		assertEquals(Arrays.asList("01", "0121", "Distancia recorrida con la MIL encendida", "km", "10"), Arrays.asList(filas.get(1)));

		// obtenerFilaPID does not open the database itself, so the test opens it and closes it
		// around the calls.
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
		String[] columnas = {"Modo", "PID", "Descripción", "Unidades", "Formula"};
		assertEquals(Arrays.asList("rpm", "Revoluciones del motor", "6"),
				Arrays.asList(datos.obtenerFilaPID("PIDs", columnas, "PID like", "%010C%")));
		// No matching row leaves all three fields null.
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(datos.obtenerFilaPID("PIDs", columnas, "PID like", "%01FF%")));
		InterfazBaseDeDatos.cerrarBaseDeDatos();
	}
}
