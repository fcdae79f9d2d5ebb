/*
 * Keeps one shared Bluetooth link to an OBD2 interface and runs its traffic on background threads.
 * iniciar takes the socket's streams and starts a first read. enviarDatos writes a command and
 * starts a read if none is running. Each read collects chunks until a '>' prompt arrives, then
 * passes the text to ManejadorBluetooth.procesarDatoRecibido. The flags recibiendo, podemosMandar,
 * iniciado and contando are shared between the caller and these threads. They report through
 * ManejadorBluetooth.fijarRecibiendoEnControl whether a new command may be sent.
 */
package pfc.entidad;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.control.ManejadorBluetooth;

public class GestionDatosBt {
	private BluetoothSocket socket;
	private InputStream OBDInputStream;
	private OutputStream OBDOutStream;
	private Handler handler;
	private boolean recibiendo,podemosMandar,iniciado;
	private boolean contando;
	/**
	 * Milliseconds controlTiempo waits before it may allow sending while the first read after
	 * iniciar is still running.
	 */
	private long tiempoEsperando = 3000;
	
	private static GestionDatosBt gestionDatosBt = null;
	
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static GestionDatosBt obtenerGestionDatosBt(){
		if (gestionDatosBt==null){
			gestionDatosBt = new GestionDatosBt();
		}
		return gestionDatosBt;
	}
	public void iniciar(BluetoothSocket socket, Handler handler){
		this.socket=socket;
		this.handler=handler;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;


		// Get the input and output streams, using temp objects
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) { 
			Log.i("PFC","ERROR Creando Gestion de datos");
		}

		OBDInputStream = tmpIn;
		OBDOutStream = tmpOut;
		contando=false;
		recibiendo=false;
		iniciado=true;
		podemosMandar=false;
		// leerDatos only starts its thread and returns, so recibiendo is set and reported right
		// after, marking a read as in progress.
		leerDatos();
		recibiendo=true;
		ManejadorBluetooth.obtenerManejadorBluetooth().fijarRecibiendoEnControl(recibiendo);
	}


	public void leerDatos(){
			Thread leer = new Thread(){
				public void run(){
					// With 100-byte reads and at most 30 of them, one reply accumulates at most
					// 3000 bytes.
					byte[] buffer = new byte[100];
					int m = 0;
					int bytes = 0;
					podemosMandar=false;
					String mensaje="";
					String mensajeAcumulado="";
					// The loop stops on the first chunk containing '>', after 30 reads, or on
					// disconnection. Only the latest chunk is checked, not the accumulated text. A
					// failed read or the end of the stream (-1) adds nothing, so a link the
					// interface closes ends after 30 reads, as a disconnection.
					while (mensaje.indexOf(">")==-1 && m < 30 && ManejadorAplicacion.estaIfConectado()){
						try  {
							Log.i("PFC","Inicio de OBDInputStream");
							// Only the first pass of a read may start the timer, and not while a
							// timer from an earlier read is still counting.
							if (!contando && m==0){
								Log.i("PFC","Inicio de controlTiempo");
								controlTiempo();}
							bytes = OBDInputStream.read(buffer); 
						}catch (IOException e) {
							Log.i("PFC","Error de lectura OBDInputStream");
							bytes = 0;
						}  
						// Math.max turns the -1 returned at end of stream into an empty chunk,
						// since the String constructor needs a non-negative length.
						mensaje = new String (buffer, 0, Math.max(bytes, 0));	
						mensajeAcumulado+=mensaje;
						Log.i("PFC","Procesando: "+mensaje);
						m+=1;
						Log.i("PFC","Valor de m = "+m);
						Log.i("PFC","Valor acumulado parcial: "+mensajeAcumulado);
						recibiendo=true;
					}
					// The error dialog is skipped only when the first '>' is the final character:
					// "41 0D\r>" has '>' at 6 and length 7, so it passes. Text with no '>' gets -1
					// and is flagged unless empty, as empty text gives -1 == -1.
					if (!(mensajeAcumulado.indexOf(">")==mensajeAcumulado.length()-1) && ManejadorAplicacion.estaIfConectado()){
						Log.i("PFC","ERROR DEL OBD2");
						Log.i("PFC","mensajeAcumulado.indexOf(>): "+mensajeAcumulado.indexOf(">"));
						Log.i("PFC","mensajeAcumulado.length(): "+mensajeAcumulado.length());
						handler.obtainMessage(Constante.DIALOGOINFORMATIVO, "Error de interfaz \n" +
																	"Desconecte y conecte interfaz OBD2 desde el menú").sendToTarget();
					}
					Log.i("PFC","Fin de proceso de leer. ");
					Log.i("PFC","Mensaje procesado: "+mensajeAcumulado);
					// m below 29 means the loop stopped early, on '>' or on disconnection. A reply
					// completed on the 29th or 30th read is handled like one that hit the limit.
					if (m<29 && ManejadorBluetooth.obtenerManejadorBluetooth().estaConectadoBt()){
						Log.i("PFC","if(m<29 && conectaBt.isConectado())");
						ManejadorBluetooth.obtenerManejadorBluetooth().procesarDatoRecibido(mensajeAcumulado);
						recibiendo=false;
						ManejadorBluetooth.obtenerManejadorBluetooth().fijarRecibiendoEnControl(recibiendo);
						iniciado=false;
						podemosMandar=true;
					}else if (ManejadorBluetooth.obtenerManejadorBluetooth().estaConectadoBt()){
							Message msgToast = handler.obtainMessage(Constante.MENSAJE_ERROR);
							Bundle bundle = new Bundle();
							bundle.putString("ERROR","Se desconectó dispositivo");
							msgToast.setData(bundle);
							handler.sendMessage(msgToast);
							iniciado=false;
							recibiendo=false;
							ManejadorBluetooth.obtenerManejadorBluetooth().fijarRecibiendoEnControl(recibiendo);
					}
				}
			};
			leer.start();
	}


	/**
	 * The handler is told of the command before the write thread runs. The write adds bytes 10 and
	 * 13 after the command and flushes.
	 */
	public void enviarDatos(final byte[] bytes){
		final String mensajeMandado = new String (bytes, 0, bytes.length);
		Log.i("PFC","escribir datos de GestionDatosBt");
		handler.obtainMessage(Constante.MENSAJE_MANDADO, mensajeMandado).sendToTarget();
		Thread escribir = new Thread(){

			public void run(){
				try {
					Log.i("PFC","Escribiendo en el mmOutStream :" + mensajeMandado);	
					OBDOutStream.write(bytes);
					OBDOutStream.write(10);
					OBDOutStream.write(13);
					OBDOutStream.flush();

				}catch (IOException e){
					Log.i("PFC","Error escritura");}
			}
		};
		escribir.start();
		// The read starts without waiting for the write thread, and only when no read is active,
		// so this path never starts a second reader.
		if (!recibiendo){
			Log.i("PFC","Despues de escribir, leemos");
			leerDatos();
			recibiendo=true;
			ManejadorBluetooth.obtenerManejadorBluetooth().fijarRecibiendoEnControl(recibiendo);
		}
	}

	/**
	 * contando is set before the thread starts so leerDatos won't start a second timer. After
	 * tiempoEsperando, if the first read after iniciar is still running, podemosMandar becomes
	 * true and is reported. An interrupt leaves contando true but still runs that check.
	 */
	public void controlTiempo(){
		contando=true;
		Thread tiempo = new Thread(){
			public void run(){
				try{Thread.sleep(tiempoEsperando);
					Log.i("PFC","Se termino el tiempo");
					contando=false;
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
				if(recibiendo && iniciado){
					podemosMandar=true;
					ManejadorBluetooth.obtenerManejadorBluetooth().fijarRecibiendoEnControl(podemosMandar);
				}
			}
		};
		tiempo.start();
	}

	/**
	 * If closing throws, the handler receives a MENSAJE_TOAST text with the exception's message
	 * and cause.
	 */
	public void cancelarConexion(){
		try {
			socket.close();
		} catch (IOException e) {
			handler.obtainMessage(Constante.MENSAJE_TOAST, 
					"No se ha podido cerrar socket \n" +
					" getMessage(): "+e.getMessage()+"\n" +
					"getCause(): "+e.getCause()).sendToTarget();
		}
	}


	public boolean estaRecibiendoBt(){
		return recibiendo;
	}

	public boolean podemosMandar(){
		return podemosMandar;
	}
}
