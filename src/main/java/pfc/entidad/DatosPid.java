/*
 * Looks up rows of the PIDs table in the app's SQLite database through one shared instance.
 * obtenerFilaPID and the two visualisation lists query whatever database InterfazBaseDeDatos
 * currently holds, so the caller must open it before and close it after. The supported-PID methods
 * instead open the database at Constante.DIRECCIONBASEDEDATOS themselves, walk a bit string and
 * close it before returning. Their results come either as full five-column rows or as "PID:
 * description" strings built from those rows.
 */
package pfc.entidad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import pfc.borde.InterfazBaseDeDatos;
import pfc.control.Constante;

/**
 * Clase que consulta la tabla de PIDs de la BD de la APP: la fila de un PID, los PIDs que se
 * pueden visualizar y el significado de los PIDs soportados por un vehículo.
 */
public class DatosPid
{
	/**
	 * Reassigned from InterfazBaseDeDatos at the start of every query, so it only holds the handle
	 * that was current at that call.
	 */
	private SQLiteDatabase miBaseDeDatos;
	private static DatosPid datosPid=null;

	/**
	 * Creates the shared instance on the first call and returns the same one on every later call.
	 */
	public static DatosPid obtenerDatosPid()
	{
		if(DatosPid.datosPid==null)
		{
			DatosPid.datosPid = new DatosPid();
		}
		return DatosPid.datosPid;
	}

	/** Función que devuelve de la primera fila encontrada las unidades, la descripción y la
	 * formula, en ese orden; null en cada campo si no hay fila. La BD debe estar abierta.
	 * @param tabla String
	 * @param columnas String[] : Modo, PID, Descripción, Unidades, Formula
	 * @param condicion String : condición a la que se le añade " ?"
	 * @param valor String
	 * @return String[]
	 */
	public String[] obtenerFilaPID(String tabla, String[] columnas, String condicion, String valor)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		String[] regreso=new String[3];
		// The condition must end in an operator, because " ?" is appended and valor is bound to
		// it: with "PID like" and "%010C%" the query matches any PID containing 010C.
		Cursor c=miBaseDeDatos.query(tabla, columnas, condicion+" ?", new String[]{valor}, null, null, null);
		if(c.moveToFirst())
		{
			// The indexes refer to positions in columnas, not in the table, so columnas needs at
			// least five entries in the documented order: units at 3, description at 2, formula at
			// 4.
			regreso[0]=c.getString(3);
			regreso[1]=c.getString(2);
			regreso[2]=c.getString(4);
		}
		c.close();
		return regreso;
	}

	/** Lista "PID: descripción" de las filas que cumplen la condición. La BD debe estar abierta.
	 * @param tabla String
	 * @param campos String[] : PID, Descripción, Formula
	 * @param condicion String
	 * @param valor String
	 * @return ArrayList String
	 */
	public ArrayList<String> obtenerDatosPIDVisualizacionArray(String tabla, String[] campos, String condicion, String valor)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		ArrayList<String> lista=new ArrayList<String>();
		Cursor c=miBaseDeDatos.query(tabla, campos, condicion+" ?", new String[]{valor}, null, null, null);
		// Starting before the first row, moveToNext visits every matching row, and no match gives
		// an empty list; campos must list the PID first and the description second.
		while(c.moveToNext())
		{
			lista.add(c.getString(0)+": "+c.getString(1));
		}
		c.close();
		return lista;
	}

	public String[] obtenerDatosPIDVisualizacion(String tabla, String[] campos, String condicion, String valor)
	{
		// Same query and strings as the list version, copied into an array that is empty when
		// nothing matches.
		return obtenerDatosPIDVisualizacionArray(tabla, campos, condicion, valor).toArray(new String[0]);
	}

	/** PIDs soportados según la cadena de bits de un bitmap de la respuesta 0100 (bit 1 = PID 01),
	 * o de los bitmaps 0100 y 0120 seguidos, como "PID: descripción".
	 * @param bits String
	 * @return ArrayList String
	 */
	public ArrayList<String> obtenerSignificadoDePIDsCeroCuarenta(String bits)
	{
		return significado(obtenerFilasSoportadas(bits, 1));
	}

	/** Igual que obtenerSignificadoDePIDsCeroCuarenta para la respuesta 0120 (bit 1 = PID 21). */
	public ArrayList<String> obtenerSignificadoDePIDsVeinteCuarenta(String bits)
	{
		// 0x21 maps bit position 0 to PID 0121, so "80018001" yields 0121, 0130, 0131 and 0140.
		return significado(obtenerFilasSoportadas(bits, 0x21));
	}

	/** Las filas (Modo, PID, Descripción, Unidades, Formula) de los PIDs soportados (bit 1 = PID 01). */
	public ArrayList<String[]> obtenerSignificadoDePIDsVectorizado(String bits)
	{
		return obtenerFilasSoportadas(bits, 1);
	}

	private ArrayList<String> significado(ArrayList<String[]> filas)
	{
		ArrayList<String> lista=new ArrayList<String>();
		for(String[] fila : filas)
		{
			// fila[1] is the PID code and fila[2] its description, following the column order used
			// in obtenerFilasSoportadas.
			lista.add(fila[1]+": "+fila[2]);
		}
		return lista;
	}

	/**
	 * Cada bit a 1 en la posición n (desde 0) es el PID primerPid+n. Los que no están en la tabla
	 * se omiten. Abre y cierra la BD.
	 */
	private ArrayList<String[]> obtenerFilasSoportadas(String bits, int primerPid)
	{
		ArrayList<String[]> filas=new ArrayList<String[]>();
		// Opens the database here and closes it at the end, so callers of the bitmap methods do
		// not manage it.
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		String[] columnas={"Modo", "PID", "Descripción", "Unidades", "Formula"};
		for(int n=0;n<bits.length();n++)
		{
			if(bits.charAt(n)=='1')
			{
				// Builds "01" plus two uppercase hex digits: with primerPid 1, position 31 gives
				// 0x20 and so "0120", and position 32 of a 64-bit string gives "0121".
				String pid=String.format("01%02X", primerPid+n);
				Cursor c=miBaseDeDatos.query(Constante.PIDs, columnas, "PID = ?", new String[]{pid}, null, null, null);
				// A set bit whose PID has no row is dropped, so the result can be shorter than the
				// number of ones in bits.
				if(c.moveToFirst())
				{
					filas.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
				}
				c.close();
			}
		}
		InterfazBaseDeDatos.cerrarBaseDeDatos();
		Log.i("PFC","PIDs soportados: "+filas.size());
		return filas;
	}
}
