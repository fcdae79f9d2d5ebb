/*
 * Lazily created single instance that holds one Localizacion, built from a location manager and
 * the application manager's handler, and forwards start and stop calls to it. The field starts
 * null, so iniciarLocalizacion must run before activarGPS or desconectarGPS are called, and before
 * obtenerLocalizacion returns anything. encenderGPS opens the system location settings by way of
 * the performance screen.
 */
package pfc.borde;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import pfc.control.ManejadorAplicacion;
import pfc.entidad.Localizacion;

public class InterfazGPS 
{
	
	private static InterfazGPS interfazGPS = null;
	private Localizacion localizacion = null;
	
	private InterfazGPS()
	{
	}
	
	public static InterfazGPS obtenerInterfazGPS()
	{
		// Not synchronized; whichever caller comes first creates the instance.
		if(interfazGPS == null)
			interfazGPS = new InterfazGPS();
		return interfazGPS;
	}
	
	public void iniciarLocalizacion(LocationManager locManager)
	{
		// Each call builds a new Localizacion and replaces the reference to any earlier one.
		localizacion = new Localizacion(locManager, ManejadorAplicacion.obtenerManejadorAplicacion().obtenerMIHANDLER());
	}
	
	public void activarGPS()
	{
		localizacion.run();
		Log.i("PFC", "busqueda activada");			
	}
	
	public void desconectarGPS()
	{
		localizacion.desconectarGPS();
		
	}
	
	public void encenderGPS()
	{		
		Intent intentAjustes = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The new-task flag lets the settings screen start as its own task.
		intentAjustes.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		InterfazControlRendimiento.obtenerPantallaRendimiento().startActivity(intentAjustes);	
	}

	
	public Localizacion obtenerLocalizacion() 
	{
		return localizacion;
	}	
	
}
