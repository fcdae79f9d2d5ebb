package pfc.entidad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Clase que gestiona la entidad de datos de preferencias de la activity, esto estará sujeto a 
 * los cambios de usuario en "Configuración" dichos cambios se guardarán en el fichero 
 * ficheroconfiguracion.
 * 
 */
public class DatosPreferencias 
{

	/**
	 * The instance holds no state. Each call opens the preferences again from the given context.
	 */
	private static DatosPreferencias datosPreferencias=null;

	public static DatosPreferencias obtenerDatosPreferencias()
	{
		if(DatosPreferencias.datosPreferencias==null)
		{
			DatosPreferencias.datosPreferencias=new DatosPreferencias();
		}
		return DatosPreferencias.datosPreferencias;
	}

	/** Función que procede a guardar parametro en las preferencias de la APP,
	 * el método consta de 2 argumentos a parte del propio contexto. Los parámetros 
	 * string son principalmente el dato a guardar, key, así como el propio valor de entrada.
	 * @param contexto Context
	 * @param key String
	 * @param valor String
	 */
	public void guardarPreferencias(Context contexto,String key,String valor)
	{
		// commit writes synchronously, and its boolean result is ignored.
		SharedPreferences ajustes = contexto.getSharedPreferences("ficheroconfiguracion",Context.MODE_PRIVATE); 

		SharedPreferences.Editor edicionPreferencias = ajustes.edit();
		edicionPreferencias.putString(key, valor);
		edicionPreferencias.commit();

	}
	
	/** Función que procede a leer parametro en las preferencias de la APP,
	 * el método consta de 2 argumentos a parte del propio contexto. Los parámetros 
	 * string son la clave a leer, key, así como el valor por defecto
	 * si no existe.
	 * @param contexto Context
	 * @param key String
	 * @param valor String
	 * @return  String
	 */
	public String leerPreferencias(Context contexto,String key,String valor)
	{
		SharedPreferences preferencias = contexto.getSharedPreferences("ficheroconfiguracion",Context.MODE_PRIVATE); 

		// valor is returned when the key is absent. If the key holds a non-String value, getString
		// throws ClassCastException.
		String valor2=preferencias.getString(key,valor );
		Log.i("PFC", "valor leido: "+valor2);
		return valor2;
	}
	
	/** Función que procede a guardar parametro booleano en las preferencias de la APP,
	 * el método consta de 2 argumentos a parte del propio contexto: la clave, key,
	 * y el valor boolean a guardar.
	 * @param contexto Context
	 * @param key String
	 * @param valor boolean
	 */
	public void guardarPreferenciasBooleanas(Context contexto,String key,boolean valor)
	{
		SharedPreferences ajustes = contexto.getSharedPreferences("ficheroconfiguracion",Context.MODE_PRIVATE); 

		SharedPreferences.Editor edicionPreferencias = ajustes.edit();
		edicionPreferencias.putBoolean(key, valor);
		// This is the same file as the String values. A key written here as boolean cannot be read
		// back with leerPreferencias.
		edicionPreferencias.commit();
		
	}
	
	/** Función que procede a leer parametro booleano en las preferencias de la APP,
	 * el método consta de 2 argumentos a parte del propio contexto: la clave, key,
	 * y el valor boolean por defecto si no existe.
	 * @param contexto Context
	 * @param key String
	 * @param valor boolean 
	 * @return  boolean
	 */
	public boolean leerPreferenciasBooleanas(Context contexto,String key,boolean valor)
	{
		SharedPreferences preferencias = contexto.getSharedPreferences("ficheroconfiguracion",Context.MODE_PRIVATE); 

		boolean valor2=preferencias.getBoolean(key,valor);
		Log.i("PFC", "valor leido: "+valor2);
		return valor2;
	}

	/**
	 * This reads the default shared preferences, not "ficheroconfiguracion". Values saved with
	 * guardarPreferencias are not seen here. Returns null when the key is absent.
	 */
	public String leerPreferenciasMenu(Context contexto,String key)
	{
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
		return preferencias.getString(key, null);
	}
	
	/**
	 * Returns false when the key is absent from the default preferences.
	 */
	public boolean leerPreferenciasMenuBooleanas(Context contexto,String key)
	{
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(contexto);
		return preferencias.getBoolean(key, false);
	}
}
