/*
 * Thread that reports GPS position data through a Handler. run first builds the LocationListener
 * and then registers it for one-second updates; the registration needs the listener to exist, so
 * the two calls must stay in that order. All state is static, so every instance shares one
 * listener, handler and set of values. Each fix goes to procesarPosicion, which updates accuracy,
 * speed and step distance and sends them as a MENSAJE_GPS bundle. Disabling the provider removes
 * the updates and asks InterfazGPS to turn GPS on.
 */
package pfc.entidad;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import pfc.borde.InterfazControlRendimiento;
import pfc.borde.InterfazGPS;
import pfc.control.Constante;

public class Localizacion extends Thread {

	private static LocationManager administradorDeLocalizacion;
	private static Handler handler;
	private static boolean iniciado;
	private static LocationListener oyenteLocalizacionGps;
	private static Location ultimaLocalizacion;
	private static boolean primeraLocalizacion;
	private static float distancia;
	private static float precision;
	private static float velocidad;
	

	/**
	 * Resets the shared static state, so a new instance restarts distance tracking for all
	 * instances. The values 1000 and 100 are what gets sent if enviarDatos runs before any fix.
	 */
	public Localizacion(LocationManager loc,Handler handler){
		iniciado=false;
		primeraLocalizacion=true;
		ultimaLocalizacion=null;
		distancia = 0;
		precision = 1000;
		velocidad = 100;
		Localizacion.handler=handler;
		administradorDeLocalizacion=loc;

	}

	public void registrarActualizacionDePosicion(){
		//actualiza cada 1 segundo, sin distancia minima
		Log.i("PFC","actualizarPosicion");
		int tiempoCadencia = 1000;    // milisegundos
		// A minimum distance of 0 makes updates depend on time alone.
		administradorDeLocalizacion.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempoCadencia, 0, oyenteLocalizacionGps);
		iniciado=true;
		}
		
	private void oyenteGPS() {
		Log.i("PFC","gpsListener");
		oyenteLocalizacionGps = new LocationListener() {
			
			public void onLocationChanged(Location location) {
				Log.i("PFC","onlocationchanged");
				procesarPosicion(location);
			}

			public void onProviderDisabled(String provider) {
				Log.i("PFC","onProviderDisabled");
				
				desconectarGPS();
				InterfazGPS.obtenerInterfazGPS().encenderGPS();
			}

			public void onProviderEnabled(String provider) {
				Log.i("PFC","onProviderEnabled");
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i("PFC","onStatusChanged");
				Log.i("LocAndroid","Provider Status: " + status); //Cambia el status del provider.
			}
		};
	}
	
	/**
	 * The first fix is kept as reference only if its accuracy is within PRECISIONMINIMA metres and
	 * monitoring is active. After that, distancia is the step from the previous stored fix,
	 * recomputed only while velocidad exceeds 0.1. When stationary, the previous step is resent.
	 */
	private static synchronized void procesarPosicion(Location localizacion){
			
		if (localizacion != null) {
			precision = localizacion.getAccuracy();
			// getSpeed is in metres per second; the value is scaled by Constante.KM.
			velocidad = localizacion.getSpeed()*Constante.KM;
			if (primeraLocalizacion && precision <= Constante.PRECISIONMINIMA && InterfazControlRendimiento.estaActivo()){
				ultimaLocalizacion=localizacion;
				primeraLocalizacion=false;
			}
			else if  (velocidad>0.1 && InterfazControlRendimiento.estaActivo()) {
				distancia=0;
				// Without a reference fix, because earlier fixes were too inaccurate, distancia
				// stays 0 and this fix becomes the reference. If the fixes are 12.5 m apart, 12.5
				// is sent.
				if (ultimaLocalizacion != null){
					distancia = Math.abs(localizacion.distanceTo(ultimaLocalizacion));
				}
				ultimaLocalizacion = localizacion;	
			}
			enviarDatos();
		}
	}

	
	public void desconectarGPS(){
		Log.i("PFC","Desconectando GPS localizacion");
		administradorDeLocalizacion.removeUpdates(oyenteLocalizacionGps);
	}
	
	
	/**
	 * Static and called after every non-null fix, even when nothing was updated, so it always
	 * sends the latest shared values.
	 */
	public static void enviarDatos(){
		Log.i("PFC", "enviando datos GPS por el handler");
		Message msgGPS = handler.obtainMessage(Constante.MENSAJE_GPS);
		Bundle bundleGPS=new Bundle();
		bundleGPS.putFloat(Constante.PRECISION, precision);
		bundleGPS.putFloat(Constante.VELOCIDAD, velocidad);
		bundleGPS.putFloat(Constante.DISTANCIA, distancia);
		msgGPS.setData(bundleGPS);
		handler.sendMessage(msgGPS);
		}
	
	
	
	public void run(){
		oyenteGPS();
		registrarActualizacionDePosicion();
	}
	
	public boolean gpsEncendido(){
		return administradorDeLocalizacion.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	
	public boolean estaIniciado(){
		return iniciado;
	}
}
