/*
 * Entrada splits what the app writes into commands and queues them; one thread builds each answer
 * and writes it into the socket's input feeder, while the link thread waits for the app's
 * connection, accepts it after a pause and leaves a fresh socket ready for the next.
 */
package pfc.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the OBD-II interface, an ELM327-type adapter plugged into the car (a device, not
 * rebuilt). It serves the RFCOMM socket that Robolectric hands the app: each command the app
 * writes (its text, then bytes 10 and 13) is answered with the echoed command and a line break
 * (unless ATE0 turned the echo off), the reply bytes in hex and the '>' prompt, all computed from
 * the car's state below, which the start and the tests set. Replies are written from one
 * long-lived thread of its own, because the socket's streams are pipes that fail once the thread
 * last using their other end has ended.
 * Robolectric keeps one socket per test and a closed one never connects again, so, as a phone
 * does, each connection the app asks for gets a fresh socket.
 */
public class InterfazObd2 {

	private static final UUID PUERTO_SERIE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** PIDs de modo 01 que responde, además de los mapas 00 y 20. */
	private static final int[] PIDS = {0x01, 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11, 0x1F, 0x2F, 0x33};

	// Estado del coche
	public volatile int revoluciones = 800;
	public volatile int velocidad = 0;
	public volatile int temperaturaRefrigerante = 90;
	public volatile int temperaturaAdmision = 30;
	public volatile int carga = 20;
	public volatile int acelerador = 15;
	public volatile int segundosEnMarcha = 120;
	public volatile int combustible = 50;
	public volatile int presionBarometrica = 101;
	public volatile boolean diesel = false;
	/** Códigos de avería guardados, como "P0133". La lámpara está encendida mientras haya alguno. */
	public final List<String> averias = new CopyOnWriteArrayList<String>();
	/** Test de disponibilidad: bits 0-2 los continuos (B), bits 8-15 los no continuos (C). */
	public volatile int testDisponibles = 0x0007 | 0x6500;
	/** Test aún no completados, con los mismos bits. */
	public volatile int testIncompletos = 0x0000 | 0x0400;

	/** Si repite cada comando en una línea antes de su respuesta; ATE0 lo apaga y ATE1 lo enciende. */
	public volatile boolean eco = true;

	/** Los comandos recibidos, en orden. */
	public final List<String> recibidos = new CopyOnWriteArrayList<String>();

	private final BluetoothDevice dispositivo;
	/** El enchufe del enlace de la app, al que se responde. */
	private volatile ShadowBluetoothSocket socket;
	/** El que recibirá la próxima conexión que pida la app. */
	private volatile BluetoothSocket siguiente;
	private volatile boolean apagada;
	private final LinkedBlockingQueue<String> comandos = new LinkedBlockingQueue<String>();

	InterfazObd2(BluetoothDevice dispositivo) {
		this.dispositivo = dispositivo;
		enchufar();
		Thread respuestas = new Thread("interfaz OBD-II") {
			public void run() {
				try {
					while (true) {
						responder(comandos.take());
					}
				} catch (InterruptedException e) {
					// fin
				}
			}
		};
		respuestas.setDaemon(true);
		respuestas.start();
		Thread enlace = new Thread("enlace OBD-II") {
			public void run() {
				try {
					while (esDeEstaPrueba()) {
						if (siguiente.isConnected()) {
							// Como una interfaz real, tarda un momento en aceptar el enlace que la app le pide.
							BluetoothSocket pedido = siguiente;
							Thread.sleep(300);
							socket = shadowOf(pedido);
							socket.unblockConnect();
							if (!apagada && esDeEstaPrueba()) {
								enchufar();
							}
						}
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					// fin
				}
			}
		};
		enlace.setDaemon(true);
		enlace.start();
	}

	/** Deja un enchufe nuevo, que espera a esta interfaz, para la próxima conexión que pida la app. */
	private void enchufar() {
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		try {
			siguiente = dispositivo.createRfcommSocketToServiceRecord(PUERTO_SERIE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(siguiente).setOutputStream(new Entrada());
		shadowOf(siguiente).blockConnect();
	}

	/** Robolectric olvida el enchufe al acabar cada prueba: la interfaz de una prueba acabada deja de atender. */
	private boolean esDeEstaPrueba() {
		return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == siguiente;
	}

	/** La interfaz deja de responder a la conexión, como una apagada o fuera de alcance. */
	public void apagar() throws IOException {
		apagada = true;
		shadowOf(siguiente).setConnectException(new IOException("Unable to start Service Discovery"));
		siguiente.close();
	}

	/** La respuesta que daría a un comando, con eco y prompt. */
	private String respuesta(String comando) {
		String c = comando.trim().toUpperCase(Locale.ROOT).replace(" ", "");
		String datos;
		// Every AT command is answered OK and only ATE changes anything, whereas a real ELM327
		// answers ATZ and ATI with its version text, and on ATZ resets its settings, turning echo
		// back on.
		if (c.startsWith("AT")) {
			if (c.startsWith("ATE")) {
				eco = c.equals("ATE1");
			}
			datos = "OK";
		} else if (c.equals("03")) {
			datos = averiasGuardadas();
		} else if (c.equals("04")) {
			averias.clear();
			datos = "44";
		} else if (c.length() == 4 && c.startsWith("01")) {
			int[] bytes = pid(Integer.parseInt(c.substring(2), 16));
			datos = bytes == null ? "NO DATA" : "41 " + c.substring(2) + hex(bytes);
		} else {
			datos = "?";
		}
		// A real ELM327 ends each line with a carriage return and puts the > prompt on a line of
		// its own; here the echo ends with byte 10 and the prompt follows the data after a space.
		return (eco ? comando.trim() + "\n" : "") + datos.trim() + " >";
	}

	private int[] pid(int pid) {
		switch (pid) {
		case 0x00: return mapa(0x01);
		case 0x20: return mapa(0x21);
		case 0x01:
			int numero = Math.min(averias.size(), 127);
			return new int[] {(numero > 0 ? 0x80 : 0) | numero,
					(testDisponibles & 0x07) | (diesel ? 0x08 : 0) | ((testIncompletos & 0x07) << 4),
					(testDisponibles >> 8) & 0xFF, (testIncompletos >> 8) & 0xFF};
		case 0x04: return new int[] {carga * 255 / 100};
		case 0x05: return new int[] {temperaturaRefrigerante + 40};
		case 0x0C: return new int[] {revoluciones * 4 / 256, revoluciones * 4 % 256};
		case 0x0D: return new int[] {velocidad};
		case 0x0F: return new int[] {temperaturaAdmision + 40};
		case 0x11: return new int[] {acelerador * 255 / 100};
		case 0x1F: return new int[] {segundosEnMarcha / 256, segundosEnMarcha % 256};
		case 0x2F: return new int[] {combustible * 255 / 100};
		case 0x33: return new int[] {presionBarometrica};
		default: return null;
		}
	}

	/** Mapa de los 32 PIDs desde el primero: el bit más alto es el primero; el último dice si hay más. */
	private int[] mapa(int primero) {
		long bits = 0;
		for (int p : PIDS) {
			if (p >= primero && p < primero + 32) {
				bits |= 1L << (31 - (p - primero));
			} else if (p >= primero + 32) {
				bits |= 1L;
			}
		}
		return new int[] {(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
	}

	/** Respuesta 43: dos bytes por código (la letra en los dos bits altos), de tres en tres con 00 00. */
	private String averiasGuardadas() {
		StringBuilder datos = new StringBuilder("43");
		int huecos = averias.isEmpty() ? 3 : (3 - averias.size() % 3) % 3;
		for (String averia : averias) {
			int valor = "PCBU".indexOf(averia.charAt(0)) << 14 | Integer.parseInt(averia.substring(1), 16);
			datos.append(hex(new int[] {valor >> 8, valor & 0xFF}));
		}
		for (int i = 0; i < huecos; i++) {
			datos.append(" 00 00");
		}
		return datos.toString();
	}

	private static String hex(int[] bytes) {
		StringBuilder texto = new StringBuilder();
		for (int b : bytes) {
			texto.append(String.format(" %02X", b));
		}
		return texto.toString();
	}

	private void responder(String comando) throws InterruptedException {
		byte[] respuesta = respuesta(comando).getBytes();
		// El hilo que leía la respuesta anterior ya terminó: se espera a que la app lea de nuevo.
		for (int intento = 0; intento < 250; intento++) {
			try {
				socket.getInputStreamFeeder().write(respuesta);
				socket.getInputStreamFeeder().flush();
				return;
			} catch (IOException e) {
				Thread.sleep(20);
			}
		}
	}

	/** Lo que la app escribe: cada comando termina con los bytes 10 y 13. */
	private class Entrada extends PipedOutputStream {
		private final ByteArrayOutputStream linea = new ByteArrayOutputStream();

		/**
		 * Unlike PipedOutputStream, which throws when no reader is connected, these writes reach
		 * no pipe and only collect command text; flush does nothing.
		 */
		@Override
		public synchronized void write(int b) {
			if (b == 13) {
				recibidos.add(linea.toString().trim());
				comandos.add(linea.toString().trim());
				linea.reset();
			} else if (b != 10) {
				linea.write(b);
			}
		}

		@Override
		public void write(byte[] b, int desde, int longitud) {
			for (int i = desde; i < desde + longitud; i++) {
				write(b[i]);
			}
		}

		@Override
		public void flush() {
		}
	}
}
