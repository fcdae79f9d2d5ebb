package pfc.entidad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import pfc.control.Constante;
import pfc.control.ManejadorBluetooth;

/**
 * Clase que gestiona el conexiónamiento Bluetooth de un dispositivo. 
 * Para ello hay que tener en cuenta que cualquier dispositivo 
 * contiene como mínimo un método UUID que identifica el tipo servicio(1101 serial).
 * 
 *
 */
public class ConexionBt extends Thread
{
	/**
	 * Atributo que representa el socketBt de conexionamiento Bluetooth
	 */
	private BluetoothSocket socketBt;
	/**
	 * Atributo que representa la dirección unica del dispositivo conectado
	 */
	private String dispositivoPreferido;
	/**
	 * Atributo que representa el handler principal de la aplicación
	 */
	private Handler miHandler;
	/**
	 * Atributo que representa el objeto BluetoothAdapter usado
	 */
	private BluetoothAdapter adaptadorBt;
	/**
	 * Atributo que determina si está conectado el dispositivo 
	 */
	private static boolean conectado=false;
	/**
	 * Both flags are static, so they are shared by every instance. The constructor clears them,
	 * which drops the state of any earlier connection object.
	 */
	private static boolean conectando=false;
	/**
	 * Atributo que determina el número de intentos a realizar conexión
	 */
	private int numeroIntentos;

	/**
	 * Constructor de la clase procede a instanciar el socketBt, 
	 * además de cargar en variables globales los parametros de
	 * entrada  
	 * @param dispositivo String
	 * @param miHandler Handler
	 * @param adaptadorBt BluetoothAdapter
	 */
	public ConexionBt(String dispositivo,Handler miHandler,BluetoothAdapter adaptadorBt )
	{	
		Log.i("PFC","Constructor ConexionBt");
		this.socketBt= null;

		this.dispositivoPreferido= dispositivo;
		this.miHandler=miHandler;
		this.adaptadorBt= adaptadorBt;
		// The loop below runs while i != numeroIntentos+1, so a value of 2 gives three attempts (i
		// = 0, 1, 2).
		this.numeroIntentos=2;
		ConexionBt.conectado=false;
		ConexionBt.conectando=false;
	}

	/**
	 * Función run que será llamada desde el Start en esta clase
	 * dicho run construye el instanciado del adaptador, recorre la lista
	 * de dispositivos emparejados. Se realiza una petición al adaptador de 
	 * conectar con el servicio indicado mediante UUID. Si la conexión se realiza 
	 * el método inicia GestionDatosBt, que controlara y gestionará todos los accesos
	 * al socketBt establecido.
	 * 
	 * En caso de error realiza como máximo numeroIntentos+1 intentos, una vez acabados estos
	 * envía un mensaje informativo al handler.
	 */
	public void run() 
	{
		
		int i=0;
		// This replaces the adapter passed to the constructor with the default adapter.
		this.adaptadorBt=BluetoothAdapter.getDefaultAdapter();

		 
		Log.i("PFC","Dentro del run de ConexionBt");
		// getRemoteDevice is the fallback. If a bonded device has the same address, it replaces
		// this one.
		BluetoothDevice dispositivo=adaptadorBt.getRemoteDevice(dispositivoPreferido);
		Set<BluetoothDevice> dispositivosEmparejados= adaptadorBt.getBondedDevices();

		for(BluetoothDevice indiceDispositivos:dispositivosEmparejados)
		{
			Log.i("PFC",indiceDispositivos.getName());
			Log.i("PFC",indiceDispositivos.getAddress());
			if(indiceDispositivos.getAddress().equals(dispositivoPreferido))
			{
				dispositivo=indiceDispositivos;
				break;
			}
		}
		// Code 7 is sent once, before the first attempt. The failure path sends codes 6 and 2.
		miHandler.obtainMessage(Constante.CAMBIAR_TITULO_BARRA, "Conectando").sendToTarget();

		// The loop ends when connect succeeds, or after numeroIntentos+1 failed attempts. i only
		// grows on failure.
		while((i!=numeroIntentos+1)&&(!ConexionBt.conectado))
		{
			ConexionBt.conectando=true;
			ManejadorBluetooth.obtenerManejadorBluetooth().fijarConectandoEnControl(true);
			
			Log.i("PFC","Conectando=True");
			try
			{
				// UUID del perfil de puerto serie (SPP)
				this.socketBt= dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
Log.i("PFC","Numero de veces que intentamos conectar: "+i);
				socketBt.connect();
				
Log.i("PFC","despues de conectar");
				// conectado is set only after connect returns. GestionDatosBt then takes over the
				// socket and the handler.
				ConexionBt.conectado=true;
				ManejadorBluetooth.obtenerManejadorBluetooth().fijarConectadoEnControl(true);
				GestionDatosBt.obtenerGestionDatosBt().iniciar(socketBt,miHandler);

			}

			catch (IOException connectException)
			{
				Log.i("PFC","No ha podido conectar en el intento: "+i);
				Log.i("PFC","getMessage(): "+connectException.getMessage());
				// A socket that failed to connect is closed; the next attempt makes a new one.
				try
				{
					if (socketBt != null) socketBt.close();
				}
				catch (IOException e)
				{
					Log.i("PFC","No se pudo cerrar el socket");
				}
				// The user-facing failure messages go out only after the last attempt. Earlier
				// failures are only logged.
				if (i==numeroIntentos)
				{

					miHandler.obtainMessage(Constante.MENSAJE_LISTA, "No ha podido conectar con el interfaz OBD2").sendToTarget();
					ManejadorBluetooth.obtenerManejadorBluetooth().fijarConectadoEnControl(false); 
					miHandler.obtainMessage(Constante.MENSAJE_TOAST, "Código del sistema: "+connectException.getMessage()).sendToTarget();
					
					if(connectException.getMessage().equalsIgnoreCase("Unable to start Service Discovery")){
						miHandler.obtainMessage(Constante.MENSAJE_TOAST, "Interfaz OBD2 no responde. \n Reconecte el adaptador o espere").sendToTarget();
						
						
						}
					}
				i++;
				}
			}

			// conectando is cleared after the loop whatever the outcome, so it is true only while
			// attempts run.
			ConexionBt.conectando=false;
			ManejadorBluetooth.obtenerManejadorBluetooth().fijarConectandoEnControl(false);
		}

	/**
	 * Función que admite un array byte y lo envía por método Send
	 * @param datos byte[] 
	 */
	public void enviarByte(byte[] datos)
	{
		Log.i("PFC","enviarByte de ConexioBt");
		GestionDatosBt.obtenerGestionDatosBt().enviarDatos(datos);
	}

	/**
	 * Función que procede la desconexión con el dispositivo Bluetooth
	 * mediante el método cancelarConexion de la clase GestionDatosBt.
	 */
	public void cancelarConexion()
	{
		GestionDatosBt.obtenerGestionDatosBt().cancelarConexion();
		// This resets conectado but not conectando.
		ConexionBt.conectado=false;
	}

	/**
	 * Método empleado para obtener boolean "conectado", el método 
	 * consta de 0 argumentos por parámetro
	 * @return boolean 
	 */
	public static boolean estaConectadoBt()
	{
		return ConexionBt.conectado;
	}

	public static boolean estaConectandoBt()
	{
		return ConexionBt.conectando;
	}
	
	/**
	 * Método empleado para obtener boolean "recibiendo"
	 * el método consta de 0 argumentos por parámetro
	 * @return boolean 
	 */
	public boolean estaRecibiendoBt()
	{
		return GestionDatosBt.obtenerGestionDatosBt().estaRecibiendoBt();
	}
}
