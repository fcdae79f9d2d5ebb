package pfc.control;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.util.Log;

import pfc.entidad.ConexionBt;
import pfc.entidad.GestionDatosBt;

/**
 * Facade over the Bluetooth adapter and the single ConexionBt. All fields are static, so every
 * instance and the static methods share the same adapter and connection.
 */
public class ManejadorBluetooth {


	private static BluetoothAdapter miAdaptadorBluetooth;
	private static ConexionBt conexionBt;
	private static ManejadorBluetooth manejadorBluetooth = null;

/**
 * Obtención de la instancia del controlador del Bluetooth haciendo uso del SINGLETON.
 * 
 * @return ManejadorBluetooth
 */
	public static ManejadorBluetooth obtenerManejadorBluetooth(){
		if(manejadorBluetooth==null){
			manejadorBluetooth = new ManejadorBluetooth();
		}
		return manejadorBluetooth;
	}

/**
 * Método que obtendrá el adaptador Bluetooth y se lo enviará a la capa de entidad para que cree el objeto asociado.
 */	
	public static void crearObjetoConexion(){
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		// The connection is built with no address and no handler and is not started. It gives
		// conexionBt an object before conectarBt runs.
		conexionBt = new ConexionBt(null,null, miAdaptadorBluetooth);
	}
	
	

/**
 * Método que comprobará la existencia del adaptador Bluetooth.
 * 
 * @return boolean : true si existe el adaptador Bluetooth.
 */	
	public boolean disponibilidadBt(){
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		return miAdaptadorBluetooth != null; 
	}

/**
 * Método para apagar el Bluetooth Adapter por defecto.
 */
	public void apagarBt(){
		// getDefaultAdapter returns null when the device has no Bluetooth. This method and the
		// others that dereference the adapter expect disponibilidadBt to have returned true.
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		miAdaptadorBluetooth.disable();
	}
	
/**
 * Método para comprobar el estado del adaptador Bt.
 * 
 * @return boolean : estado del adaptador Bt.
 */
	public boolean comprobarBt(){
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		return miAdaptadorBluetooth.isEnabled();
	}
	
/**
 * Método que se encargará de encender el Bluetooth del dispositivo.
 */	
	public void encenderBt(){
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		// Enabling is left to ManejadorAplicacion. Nothing happens when the adapter is already on.
		if (!miAdaptadorBluetooth.isEnabled()) {
			ManejadorAplicacion.obtenerManejadorAplicacion().habilitarBt();			
		}
	}

/**
 * Método que se encargará de establecer la conexión con un dispositivo de Bluetooth mediante su MAC.
 * 
 * @param direccionMACdispositivo : servir para identificar unívocamente el dispositivo
 * @param handler : para comunicarse con el hilo que procesará los datos de la conexión.
 */	
	public void  conectarBt(String direccionMACdispositivo, Handler handler){
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		// A Thread can be started only once, so each connection needs a new ConexionBt. This
		// replaces the shared one.
		conexionBt = new ConexionBt(direccionMACdispositivo, handler, miAdaptadorBluetooth);	
		conexionBt.start();
	}

	/**
	 * Método de desconexión de la conexión Bt
	 */
	
	public void desconectarBt(){
		// conexionBt is null until crearObjetoConexion or conectarBt has run.
		conexionBt.cancelarConexion();
	}

/**
 * Método que recuperará si el adaptador Bt está encendido.
 * 
 * @return boolean : estado
 */
	public boolean estaBtEncendido(){
		Log.i("PFC","estaBtEncendido() manejadorBt");
		miAdaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
		return miAdaptadorBluetooth.isEnabled();
	}

	/**
	 * Método que se encargará de procesar el dato recibido por Bt.
	 * 
	 * @param mensaje : mensaje que llegará desde el hilo al manejador.
	 */
	
	public void procesarDatoRecibido(String mensaje){
		ManejadorAplicacion.obtenerManejadorAplicacion().procesarDatoRecibido(mensaje);
	}
	
	/**
	 * Método que nos devolverá el estado de la conexión.
	 * 
	 * @return boolean correspondiente al estado de la conexión.
	 */
	public boolean estaConectadoBt(){
		// Connection state is read statically from ConexionBt, so it answers even before any
		// connection object exists.
		return ConexionBt.estaConectadoBt();
	}

	/**
	 * Método que nos devolverá el estado de conexión de la conexión.
	 * 
	 * @return boolean correspondiente al proceso de conectarse.
	 */
	public boolean estaConectandoBt(){
		return ConexionBt.estaConectandoBt();
	}
	
	/**
	 * Método que nos devolverá el estado de la captura en la conexión.
	 * 
	 * @return boolean correspondiente al protocolo de recibir la trama de datos.
	 */
	public boolean estaRecibiendoBt(){
		// Unlike the two checks above, this is an instance call and needs conexionBt to exist.
		return conexionBt.estaRecibiendoBt();
	}

	/**
	 * Método que nos indicará si podemos mandar datos.
	 * 
	 * @return boolean true si se pueden mandar datos.
	 */
	public boolean podemosMandarDatos(){
		return GestionDatosBt.obtenerGestionDatosBt().podemosMandar();
	}
	
	/**
	 * Método para mandar datos con Bt.
	 * 
	 * @param mensaje (byte[]): mensaje que habrá que mandar al obdtres.
	 */
	public void enviarDatoBt(byte[] mensaje){
		conexionBt.enviarByte(mensaje);
	}

	public void fijarConectadoEnControl(boolean conectadoBt){
			ManejadorAplicacion.obtenerManejadorAplicacion().fijarConectadoEnControl(conectadoBt);
	}

	public void fijarConectandoEnControl(boolean conectandoBt){
		ManejadorAplicacion.cambiarEstadoBarra();
	}

	public void fijarRecibiendoEnControl(boolean recibiendoBt){
		ManejadorAplicacion.cambiarEstadoBarra();
	}
}
