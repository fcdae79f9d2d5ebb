/*
 * Covers choosing the Bluetooth OBD adapter and connecting to it under Robolectric. The tests
 * check the paired and discovered lists, storage of the chosen address under "direccionBT", and
 * the request to turn Bluetooth on with request code 12. They also check the warnings when the
 * simulated interfaz stops answering, and the automatic connection with the automatic protocol at
 * start. The paired adapter at Telefono.DIRECCION_INTERFAZ and interfaz come from Prueba.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import pfc.anfitrion.Telefono;
import pfc.borde.InterfazBluetooth;
import pfc.borde.InterfazInformacionBluetooth;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosPreferencias;

/** J2, elegir la interfaz, y J4, conectar en los casos que la app distingue. */
public class ConexionTest extends Prueba {

	@Test
	public void elegirLaInterfazEmparejadaOUnaEncontrada() {
		arrancar();
		menu(R.id.menu_principal_bluetooth);
		InterfazBluetooth lista = abrir(InterfazBluetooth.class);
		assertEquals(Arrays.asList("OBDII\n00:1D:A5:68:98:8B"), filas(R.id.dispositivos_emparejados));
		pulsar(R.id.boton_scaneo);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice otro = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(otro).setName("Vecino");
		shadowOf(otro).setBluetoothClass(new BluetoothClass(0x1F00));
		// Found devices arrive as ACTION_FOUND broadcasts, and the discovery-finished broadcast
		// follows them.
		lista.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, otro));
		lista.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(Arrays.asList("Vecino\n00:11:22:33:44:55"), filas(R.id.dispositivos_nuevos));
		tocarFila(R.id.dispositivos_emparejados, 0, false);
		volver();
		// Choosing a paired row shows its name and address in a toast and saves the address.
		assertEquals("OBDII 00:1D:A5:68:98:8B", tostada());
		assertEquals(Telefono.DIRECCION_INTERFAZ, DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(actual(), "direccionBT", "Ninguno"));

		// Una búsqueda sin resultados deja un aviso en la lista: tocarlo no es elegir.
		menu(R.id.menu_principal_bluetooth);
		abrir(InterfazBluetooth.class);
		pulsar(R.id.boton_scaneo);
		actual().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// A scan that finds nothing leaves the no_encontrado row; touching it saves nothing, so
		// the earlier address remains.
		assertEquals(Arrays.asList(actual().getString(R.string.no_encontrado)), filas(R.id.dispositivos_nuevos));
		tocarFila(R.id.dispositivos_nuevos, 0, false);
		volver();
		assertEquals("Ningun dispositivo seleccionado", tostada());
		assertEquals(Telefono.DIRECCION_INTERFAZ, DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(actual(), "direccionBT", "Ninguno"));
	}

	@Test
	public void conBluetoothApagadoPideEncenderloYConecta() {
		arrancar();
		elegirInterfaz();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		pulsar(R.id.botoncuadromandos);
		abrir(InterfazVisualizar.class);
		menu(R.id.menu_visualizar_conectar);
		IntentForResult pedida = shadowOf(actual()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedida.intent.getAction());
		assertEquals(12, pedida.requestCode);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Request code 12 with RESULT_OK, sent after Bluetooth has been switched on, lets the
		// connection go ahead.
		resultado(12, Activity.RESULT_OK, null);
		esperar(ManejadorAplicacion::estaIfConectado);
	}

	@Test
	public void laPantallaDeInformacionAvisaDelResultado() {
		InterfazInformacionBluetooth informacion = Robolectric.buildActivity(InterfazInformacionBluetooth.class).setup().get();
		IntentForResult pedida = shadowOf(informacion).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedida.intent.getAction());
		// The information screen asks for Bluetooth on creation; RESULT_OK shows a confirmation
		// and finishes the screen, while RESULT_CANCELED shows the other toast.
		informacion.onActivityResult(12, Activity.RESULT_OK, null);
		assertEquals("Se ha activado bluetooth", tostada());
		assertTrue(informacion.isFinishing());
		informacion = Robolectric.buildActivity(InterfazInformacionBluetooth.class).setup().get();
		informacion.onActivityResult(12, Activity.RESULT_CANCELED, null);
		assertEquals("No se ha activado", tostada());
	}

	@Test
	public void unaInterfazQueNoRespondeSeAvisaTrasTresIntentos() throws Exception {
		arrancar();
		elegirInterfaz();
		// With the simulated interfaz switched off, connecting ends in toasts with the reason and
		// with the system message, and the state stays disconnected.
		interfaz.apagar();
		pulsar(R.id.botoncuadromandos);
		abrir(InterfazVisualizar.class);
		menu(R.id.menu_visualizar_conectar);
		esperar(() -> ShadowToast.showedToast("Interfaz OBD2 no responde. \n Reconecte el adaptador o espere"));
		assertTrue(ShadowToast.showedToast("Código del sistema: Unable to start Service Discovery"));
		assertTrue(!ManejadorAplicacion.estaIfConectado());
		esperar(() -> texto(R.id.Titulo).equals("No conectado"));
	}

	@Test
	public void alArrancarConectaSolaYFijaElProtocoloAutomatico() {
		// These preferences are committed before arrancar so the start-up reads them and connects
		// on its own.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoconectar", true).putBoolean("protocoloAuto", true).commit();
		DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(RuntimeEnvironment.getApplication(), "direccionBT", Telefono.DIRECCION_INTERFAZ);
		arrancar();
		esperar(ManejadorAplicacion::estaIfConectado);
		pulsar(R.id.botoncuadromandos);
		abrir(InterfazVisualizar.class);
		esperar(() -> interfaz.recibidos.contains("atsp00"));
		// Once the dashboard opens, "atsp00" is the only command the simulated interfaz has
		// received.
		assertEquals(Arrays.asList("atsp00"), interfaz.recibidos);
	}
}
