/*
 * Runs whole user journeys against the simulated interface: the dashboard, adding a vehicle by
 * reading its supported PIDs, reading and clearing trouble codes, and the malfunction lamp screen.
 * Each journey runs once with live values and once in the app's test mode. Each test calls
 * arrancar, stores the simulated interface with elegirInterfaz, then moves through the screens
 * with pulsar, menu and abrir and connects through the screen's own menu. It then waits with
 * esperar for the app's threads to update the views. The interface records every command it
 * receives, and tests compare those against the expected order.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pfc.borde.InterfazErrores;
import pfc.borde.InterfazPantallaMIL;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.control.ManejadorAplicacion;

/** J6, J7, J9 y J10 con la interfaz conectada al coche. */
public class VehiculoTest extends Prueba {

	private void conectar(int opcion) {
		// Connects through the given menu item, then waits until the interface is connected and
		// free for a command, so the next action is not sent early.
		menu(opcion);
		esperar(Prueba::podemosMandar);
	}

	private static void pruebas(String... claves) {
		// Called before arrancar, so the app starts in test mode. enPruebas is always set along
		// with the screen-specific keys, and commit writes them synchronously.
		android.content.SharedPreferences.Editor ajustes = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		ajustes.putBoolean("enPruebas", true);
		for (String clave : claves) {
			ajustes.putBoolean(clave, true);
		}
		ajustes.commit();
	}

	@Test
	public void cuadroDeMandos() {
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botoncuadromandos);
		abrir(InterfazVisualizar.class);
		conectar(R.id.menu_visualizar_conectar);
		// Values the simulated car reports; they are set after connecting and before starting, so
		// the first round already reads them.
		interfaz.revoluciones = 2500;
		interfaz.velocidad = 60;
		interfaz.carga = 40;
		interfaz.temperaturaRefrigerante = 85;
		menu(R.id.menu_visualizar_iniciar);
		esperar(() -> texto(R.id.valor4).equals("2500.0") && texto(R.id.valor3).equals("60.0"));
		// The first command is ate1, followed by the PIDs in this order.
		assertEquals(Arrays.asList("ate1", "0105", "010D", "010C"), interfaz.recibidos.subList(0, 4));
		assertEquals("Revoluciones del motor", texto(R.id.pid4));
		assertEquals("rpm", texto(R.id.unidades4));
		assertEquals("Velocidad del vehículo", texto(R.id.pid3));
		// Load and coolant show up later than the first two values, so they are awaited
		// separately.
		esperar(() -> texto(R.id.valor1).equals("40.0") && texto(R.id.valor2).equals("85.0"));
		assertEquals("°C", texto(R.id.unidades2));
		// A value changed in the middle of the run must show up, which proves the polling
		// continues.
		interfaz.velocidad = 120;
		esperar(() -> texto(R.id.valor3).equals("120.0"));
		menu(R.id.menu_visualizar_parar);
		esperar(() -> !ManejadorAplicacion.estaIfRecibiendoDatos());
		int enviados = interfaz.recibidos.size();
		// Only drains the looper once before the real-time wait.
		esperar(() -> true);
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// After stopping, at most one command already in flight may reach the interface during the
		// 600 ms wait.
		assertTrue(interfaz.recibidos.size() <= enviados + 1);
	}

	@Test
	public void cuadroDeMandosEnModoPruebas() {
		pruebas("VISUpruebas");
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botoncuadromandos);
		abrir(InterfazVisualizar.class);
		conectar(R.id.menu_visualizar_conectar);
		menu(R.id.menu_visualizar_iniciar);
		// La tanda fija: 0104 -> 3A, 0105 -> 3D, 010D -> 0C, 010C -> 0C0F.
		esperar(() -> texto(R.id.valor4).equals("771.8"));
		assertEquals("22.7", texto(R.id.valor1));
		assertEquals("21.0", texto(R.id.valor2));
		assertEquals("12.0", texto(R.id.valor3));
	}

	/** Desde la consola conectada: lista de PIDs, filtro, lista de vehículos y alta de uno nuevo. */
	private void altaDeVehiculoConectado() {
		// Opens the PID console, connects, asks to insert, turns the filter on, taps the title for
		// the vehicle list and then the add button. It ends on the add-vehicle screen, with three
		// selection screens stacked over the console.
		pulsar(R.id.botoncomandos);
		abrir(pfc.borde.InterfazControlPids.class);
		conectar(R.id.menu_comando_conectar);
		menu(R.id.menu_comando_insertar);
		abrir(InterfazSeleccionarDatos.class);
		pulsar(R.id.checkBoxFiltrar);
		pulsar(R.id.tituloMostrarLista);
		abrir(InterfazSeleccionarDatos.class);
		pulsar(R.id.botonAgregarCoche);
		abrir(InterfazSeleccionarDatos.class);
	}

	@Test
	public void agregarVehiculoLeyendoSusPids() {
		arrancar();
		elegirInterfaz();
		altaDeVehiculoConectado();
		((android.widget.EditText) actual().findViewById(R.id.nombreCoche)).setText("Berlina");
		// Reading the PIDs sends 0100 and then 0120 last, and eleven supported PIDs get listed.
		pulsar(R.id.botonobtener);
		esperar(() -> filas(R.id.pidsdisponibles).size() == 11);
		assertEquals(Arrays.asList("0100", "0120"), interfaz.recibidos.subList(interfaz.recibidos.size() - 2, interfaz.recibidos.size()));
		List<String> pids = filas(R.id.pidsdisponibles);
		assertEquals("0101: Estado de la lámpara MIL y de los test desde el borrado de DTCs", pids.get(0));
		assertEquals("0133: Presión barométrica", pids.get(10));
		// Accepting finishes the add screen, and volver returns to the vehicle list, whose new row
		// holds the name, the empty notes and a hex string.
		pulsar(R.id.botonAceptar);
		volver();
		assertEquals(Arrays.asList("Berlina: : 981A800300022000"), filas(R.id.ListaSeleccion));

		// Elegido, filtra la lista de PIDs con los suyos.
		tocarFila(R.id.ListaSeleccion, 0, false);
		volver();
		assertEquals(11, filas(R.id.ListaSeleccion).size());

		// Al editarlo se vuelven a leer.
		pulsar(R.id.tituloMostrarLista);
		abrir(InterfazSeleccionarDatos.class);
		tocarFila(R.id.ListaSeleccion, 0, true);
		abrir(InterfazSeleccionarDatos.class);
		tocarFila(R.id.ListaSeleccion, 1, false);
		volver();
		abrir(InterfazSeleccionarDatos.class);
		assertEquals(11, filas(R.id.pidsdisponibles).size());
		interfaz.recibidos.clear();
		pulsar(R.id.botonobtener);
		// Waits for 0120 and for the receiving flag to drop, so that the list is counted after the
		// new reading.
		esperar(() -> interfaz.recibidos.contains("0120") && !ManejadorAplicacion.estaIfRecibiendoDatos());
		esperar(() -> filas(R.id.pidsdisponibles).size() == 11);

		// Sin eco la respuesta no trae la línea del comando: no es válida.
		interfaz.eco = false;
		pulsar(R.id.botonobtener);
		esperar(() -> "Datos obtenidos no validos \n Intentelo de nuevo".equals(tostada()));
	}

	@Test
	public void agregarVehiculoEnModoPruebas() {
		pruebas("PIDpruebas");
		arrancar();
		elegirInterfaz();
		// Abrir los ajustes guarda las respuestas de prueba por defecto.
		menu(R.id.menu_principal_opciones);
		// The preferences screen is finished at once, because volver requires a finished child.
		abrir(pfc.borde.InterfazPreferencias.class).finish();
		volver();
		altaDeVehiculoConectado();
		pulsar(R.id.botonobtener);
		// 0100 -> BE 1F A8 13 (17 PIDs, pide 0120), 0120 -> 80 01 80 01 (4 más).
		esperar(() -> filas(R.id.pidsdisponibles).size() == 21);
		pulsar(R.id.botonAceptar);
		volver();
		// Name and notes are empty since none were typed; the string is the bytes of the two
		// replies, one after the other.
		assertEquals(Arrays.asList(": : BE1FA81380018001"), filas(R.id.ListaSeleccion));
	}

	@Test
	public void averiasDelVehiculo() {
		// The simulated car reports these three codes, and the last one has no entry in the
		// database.
		interfaz.averias.addAll(Arrays.asList("P0133", "C0035", "U1234"));
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botonerrores);
		abrir(InterfazErrores.class);
		pulsar(R.id.boton2);
		abrir(InterfazSeleccionarDatos.class);
		// Opened before connecting, the screen only asks for a connection.
		assertEquals("Conecte interfaz OBD2 desde el menú", tostada());
		conectar(R.id.menu_gestion_errores_conectar);
		// Al abrir la pantalla ya conectado, lee los códigos del coche.
		actual().finish();
		volver();
		pulsar(R.id.boton2);
		abrir(InterfazSeleccionarDatos.class);
		// Three codes plus one leading row make four rows, so the codes sit at indexes 1 to 3; 03
		// is the first command the interface received.
		esperar(() -> filas(R.id.ListaSeleccion).size() == 4);
		assertEquals("03", interfaz.recibidos.get(0));
		List<String> filas = filas(R.id.ListaSeleccion);
		tocarFila(R.id.ListaSeleccion, 1, false);
		assertEquals("P0133", texto(R.id.codigoError));
		assertEquals("Respuesta lenta del sensor de oxígeno, banco 1 sensor 1", texto(R.id.informacionError));
		tocarFila(R.id.ListaSeleccion, 2, false);
		assertEquals("C0035", texto(R.id.codigoError));
		tocarFila(R.id.ListaSeleccion, 3, false);
		assertEquals("U1234", texto(R.id.codigoError));
		assertEquals("Error no encontrado en base de datos", texto(R.id.informacionError));
		assertEquals(4, filas.size());

		// Confirming the dialog sends the clear; the test then waits until the interface can take
		// a new command before reading again.
		menu(R.id.menu_gestion_errores_borrar);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// La respuesta 44 no trae códigos: la lista lo dice así.
		esperar(() -> ultimaDescripcion().equals("Datos no validos") && podemosMandar());
		assertTrue(interfaz.averias.isEmpty());
		// Reading with no codes left ends in the no-codes row.
		menu(R.id.menu_gestion_errores_leer);
		esperar(() -> ultimaDescripcion().equals("No errores almacenados"));
	}

	@Test
	public void averiasEnModoPruebas() {
		pruebas("DTCpruebas");
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botonerrores);
		abrir(InterfazErrores.class);
		// The reply is stored before the selection screen opens; its one code plus the leading row
		// make two rows.
		PreferenceManager.getDefaultSharedPreferences(actual()).edit().putString("textoDTCpruebas", "03\n43 01 00 00 00 00 00 >").commit();
		pulsar(R.id.boton2);
		abrir(InterfazSeleccionarDatos.class);
		conectar(R.id.menu_gestion_errores_conectar);
		menu(R.id.menu_gestion_errores_leer);
		esperar(() -> filas(R.id.ListaSeleccion).size() == 2);
		tocarFila(R.id.ListaSeleccion, 1, false);
		assertEquals("P0100", texto(R.id.codigoError));
	}

	@Test
	public void lamparaDeAveria() {
		// Two codes, so the count shows 2 in red.
		interfaz.averias.addAll(Arrays.asList("P0133", "P0300"));
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botonerrores);
		abrir(InterfazErrores.class);
		pulsar(R.id.boton3);
		InterfazPantallaMIL lampara = abrir(InterfazPantallaMIL.class);
		assertEquals("Conecte interfaz OBD2 desde el menú", tostada());
		conectar(R.id.menu_mil_conectar);
		pulsar(R.id.imagenCheck);
		esperar(() -> texto(R.id.numErrores).equals("2"));
		assertEquals(android.graphics.Color.RED, ((android.widget.TextView) lampara.findViewById(R.id.numErrores)).getCurrentTextColor());
		// B0-B2 disponibles y completos; C0 disponible y completo, C2 disponible e incompleto, C1 no disponible.
		assertEquals(R.drawable.ok, imagen(R.id.B0c));
		assertEquals(R.drawable.ok, imagen(R.id.C0c));
		assertEquals(R.drawable.ok, imagen(R.id.C2d));
		assertEquals(R.drawable.nok, imagen(R.id.C2c));
		assertEquals(R.drawable.recuadro, imagen(R.id.C1d));
		assertEquals("Catalizador", texto(R.id.C0t));

		interfaz.averias.clear();
		// With no codes and a diesel car, the count turns white, C0 takes the diesel label and the
		// C2 row is hidden.
		interfaz.diesel = true;
		menu(R.id.menu_mil_check);
		esperar(() -> texto(R.id.numErrores).equals("0"));
		assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) lampara.findViewById(R.id.numErrores)).getCurrentTextColor());
		assertEquals("NMHC Cat", texto(R.id.C0t));
		assertEquals(android.view.View.GONE, lampara.findViewById(R.id.C2).getVisibility());
	}

	@Test
	public void lamparaEnModoPruebas() {
		pruebas("MILpruebas");
		// A 0101 reply whose A byte is 83, the byte that decodificarPid0101 reads as lamp on with
		// three codes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("textoMILpruebas", "0101\n41 01 83 07 65 04 >").commit();
		arrancar();
		elegirInterfaz();
		pulsar(R.id.botonerrores);
		abrir(InterfazErrores.class);
		pulsar(R.id.boton3);
		abrir(InterfazPantallaMIL.class);
		conectar(R.id.menu_mil_conectar);
		pulsar(R.id.imagenCheck);
		esperar(() -> texto(R.id.numErrores).equals("3"));
	}

	private String ultimaDescripcion() {
		android.widget.ListView lista = actual().findViewById(R.id.ListaSeleccion);
		// The description of the last row, read through the ListaErrores item the adapter holds.
		return ((pfc.entidad.ListaErrores) lista.getAdapter().getItem(lista.getAdapter().getCount() - 1)).obtenerDescripcion();
	}

	private int imagen(int id) {
		// The resource id the image's drawable was created from, as Robolectric records it.
		return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) actual().findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
