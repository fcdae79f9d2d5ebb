package pfc.entidad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import pfc.borde.InterfazBaseDeDatos;
import pfc.control.ManejadorAplicacion;

/**
 * getDatosDTC creates the shared instance on its first call. The null check is not synchronized.
 */
public class DatosDTC
{
	private SQLiteDatabase miBaseDeDatos;
	private static DatosDTC datosDTC=null;
	
	public static DatosDTC getDatosDTC()
	{
		
		if(DatosDTC.datosDTC==null)
		{
			DatosDTC.datosDTC = new DatosDTC();
		}
		return DatosDTC.datosDTC;
	}

	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 * El método devuelve los tres primeros campos de la primera fila encontrada.
	 * @param columna String
	 * @param tabla String
	 * @param dato String
	 * @param datos String[]
	 * @return String[] 
	 */
	public String[] obtenerDatoDTC(String columna,String tabla,String dato,String[] datos)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		Log.i("PFC","dentro de obtenerdatoDtc");
		String regreso[]={"0","0","0"};
		// Note the argument order: columna is the table name, and tabla is the selection prefix
		// that gets " ?" appended (for example "codigo =" becomes "codigo = ?"). dato is bound to
		// that placeholder. datos must list at least three columns.
		Cursor cur=miBaseDeDatos.query(columna, datos,tabla+ " ?",new String[]{String.valueOf(dato)},null,null,null);
		Log.i("PFC","cursor creado");
		if (cur.moveToPosition(0))
		{
			String s= cur.getString(1);
			regreso[0] = cur.getString(0);
			regreso[1] = cur.getString(1);
			regreso[2] = cur.getString(2);
			Log.i("PFC","valores: "+s);
		}
		else
		{
			// When there is no matching row, all three entries become null rather than "0".
			regreso[2] = null;
			regreso[1] = null;
			regreso[0]= null;
		}
		cur.close();
		return regreso;
	}


	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 *  
	 * El método devuelve una lista con los atributos de la tabla.
	 * @param tabla String
	 * @return ArrayList String[] 
	 */
	public  ArrayList<String[]> obtenerDatosDTC(String tabla)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		ArrayList<String[]> datosConsulta = new ArrayList<String[]>();
		String[] datos = new String[3];
		
		// Only "DTCS" gets a column list. Each row must have at least three columns for
		// getString(0..2).
		if(tabla.contentEquals("DTCS"))
			datos= new String[]{"codigo","localizacion","causa"};
		
		Cursor c = this.miBaseDeDatos.query(tabla,datos , null, null, null, null, null);

		// moveToLast is false only for an empty cursor. In that case a toast is shown and the
		// empty list is returned.
		if(c.moveToLast())
		{
			int iResultados=c.getCount();
			
			c.moveToFirst();
			for(int i=iResultados;i>0;i--)
			{
				String[] dat = {c.getString(0), c.getString(1), c.getString(2)};
				c.moveToNext();

				Log.i("PFC","valores: "+dat[0]+dat[1]+dat[2]);
				datosConsulta.add(dat);
			}
			c.close();
			return datosConsulta;
		}
		else 
		{
			ManejadorAplicacion.mostrarTostada("no se pudo realizar obtener datos tabla: "+tabla, true, ManejadorAplicacion.actividadVisible());
		}
		c.close();

		return datosConsulta;

	}
}
