/*
 * Drives the PID console under Robolectric. The bar colour and the title follow the connection
 * state. A command typed in TextoDatos is sent, and the reply appears as the last row of
 * ListaComandos. Replies out of place and a closed link are reported. ladoDeLaInterfaz reaches the
 * socket held by GestionDatosBt, so a test can write raw bytes as if they came from the adapter.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;

import pfc.borde.InterfazControlPids;
import pfc.borde.InterfazModosDeUso;
import pfc.borde.R;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.Titular;

/** J4 y J5: conectar desde la consola, enviar un comando y leer la respuesta de la interfaz. */
public class ConsolaTest extends Prueba {

	private InterfazControlPids abrirConsola(boolean conInterfazElegida) {
		InterfazModosDeUso principal = arrancar();
		if (conInterfazElegida) {
			elegirInterfaz();
		}
		principal.findViewById(R.id.botoncomandos).performClick();
		return abrir(InterfazControlPids.class);
	}

	private int colorBarra() {
		return ((ColorDrawable) actual().findViewById(R.id.layoutConectar).getBackground()).getColor();
	}

	private Titular ultimaFila() {
		ListView lista = actual().findViewById(R.id.ListaComandos);
		// Takes the adapter's last item, which holds the most recent message.
		return (Titular) lista.getAdapter().getItem(lista.getAdapter().getCount() - 1);
	}

	@Test
	public void conectarEnviarYDesconectar() {
		abrirConsola(true);
		// The bar is red before connecting, green once sending is allowed and blue after a reply.
		assertEquals(Color.RED, colorBarra());
		assertEquals("No conectado", texto(R.id.Titulo));
		menu(R.id.menu_comando_conectar);
		esperar(Prueba::podemosMandar);
		assertEquals(Color.GREEN, colorBarra());
		((android.widget.EditText) actual().findViewById(R.id.TextoDatos)).setText("010D");
		interfaz.velocidad = 87;
		pulsar(R.id.Datos);
		esperar(() -> ultimaFila().obtenerActor() == 2);
		// 87 is 0x57: the simulated interfaz echoes the command, then answers "41 0D" with the
		// speed and the prompt.
		assertEquals("010D\n41 0D 57 >", ultimaFila().obtenerSubtitulo());
		esperar(() -> colorBarra() == Color.BLUE);
		assertEquals("Conectado", texto(R.id.Titulo));
		assertEquals(shadowOf(actual().getResources().getDrawable(R.drawable.conexionok)).getCreatedFromResId(),
				shadowOf(((android.widget.ImageView) actual().findViewById(R.id.graficoconexion)).getDrawable()).getCreatedFromResId());

		menu(R.id.menu_comando_desconectar);
		esperar(() -> colorBarra() == Color.RED && texto(R.id.Titulo).equals("No conectado"));
		assertEquals("Interfaz desconectada por usuario", ultimaFila().obtenerSubtitulo());

		// Conectar de nuevo tras desconectar: la nueva conexión responde.
		menu(R.id.menu_comando_conectar);
		// El enlace anterior dejó permitido mandar: se espera a que el nuevo empiece a leer.
		esperar(ManejadorAplicacion::estaIfRecibiendoDatos);
		esperar(Prueba::podemosMandar);
		interfaz.velocidad = 120;
		pulsar(R.id.Datos);
		// 120 is 0x78, so the new link carries the new speed.
		esperar(() -> ultimaFila().obtenerActor() == 2 && ultimaFila().obtenerSubtitulo().equals("010D\n41 0D 78 >"));
	}

	/** Conecta desde la consola y da el extremo del enlace por el que escribe la interfaz. */
	private java.io.PipedOutputStream ladoDeLaInterfaz() {
		abrirConsola(true);
		menu(R.id.menu_comando_conectar);
		esperar(ManejadorAplicacion::estaIfRecibiendoDatos);
		// Reads the private "socket" field by reflection; its shadow's feeder writes bytes that
		// the app then reads from the socket.
		android.bluetooth.BluetoothSocket socket = org.robolectric.util.ReflectionHelpers.getField(
				pfc.entidad.GestionDatosBt.obtenerGestionDatosBt(), "socket");
		return shadowOf(socket).getInputStreamFeeder();
	}

	@Test
	public void unaRespuestaConElPromptFueraDeSuSitioEsUnErrorDeInterfaz() throws Exception {
		// A prompt in the middle of the answer, followed by "?", brings up the interface error
		// dialog.
		ladoDeLaInterfaz().write("ELM327 v1.5 > ?".getBytes());
		esperar(() -> shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals("Error de interfaz \nDesconecte y conecte interfaz OBD2 desde el menú"));
	}

	@Test
	public void laInterfazCierraElEnlace() throws Exception {
		// Closing the feeder ends the input stream, and the app reports that the device was
		// disconnected.
		ladoDeLaInterfaz().close();
		esperar(() -> ultimaFila().obtenerSubtitulo().equals("Dispositivo desconectado"));
		assertTrue(!ManejadorAplicacion.estaIfConectado());
	}

	@Test
	public void sinConectarOSinInterfazElegida() {
		abrirConsola(false);
		pulsar(R.id.Datos);
		// Sending without a connection only shows a toast.
		assertEquals("Conecte interfaz OBD2 desde el menú", tostada());
		menu(R.id.menu_comando_conectar);
		// Connecting without a chosen device shows a toast and leaves the state disconnected.
		assertEquals("Elija primeramente dispositivo Bluetooth a utilizar desde el menú de la pantalla principal", tostada());
		assertTrue(!ManejadorAplicacion.estaIfConectado());
	}
}
