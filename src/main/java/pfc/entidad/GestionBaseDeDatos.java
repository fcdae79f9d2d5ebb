package pfc.entidad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import pfc.borde.InterfazBaseDeDatos;
import pfc.control.ManejadorAplicacion;

/**
 * Clase que realiza las diversas funciones(acceso,insertar,borrar,modificar datos)
 *  SQL para gestionar la BD de la APP.
 *   
 *
 */
public class GestionBaseDeDatos
{
	private SQLiteDatabase miBaseDeDatos;
	/**
	 * obtenerGestionDatosBaseDatos creates the shared instance on its first call, with no
	 * synchronization.
	 */
	private static GestionBaseDeDatos gestionBaseDeDatos=null;

	public static GestionBaseDeDatos obtenerGestionDatosBaseDatos()
	{
		if(GestionBaseDeDatos.gestionBaseDeDatos==null)
		{
			GestionBaseDeDatos.gestionBaseDeDatos=new GestionBaseDeDatos();
		}
		return GestionBaseDeDatos.gestionBaseDeDatos;
	}

/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 * El método devuelve el valor de la columna indicada de la primera fila encontrada.
 * @param tabla String
 * @param datos String[]
 * @param dato String
 * @param columna int
 * @return String
 */
public String buscarDato(String tabla, String[] datos, String dato,int columna)
	{
		Log.i("PFC","tabla: "+tabla+ " .dato:"+dato);
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		// dato is concatenated into the WHERE text, not bound. A numeric PID works as given, but a
		// text value must arrive already quoted. Returns null when no row matches.
		Cursor c =this.miBaseDeDatos.query(tabla, datos, "PID =" +dato,null,null,null,null);
		Log.i("PFC","numero de registros en cursor "+c.getCount());
		String respuesta=null;

		if(c.moveToPosition(0))
		{
			respuesta = c.getString(columna);
			// Columns 0 and 1 are read for logging, so datos must name at least two columns.
			// columna must be below datos.length.
			Log.i("PFC","columna 0 "+c.getString(0));
			Log.i("PFC","columna 1 "+c.getString(1));

		}
		else 
		{ 
			Log.i("PFC","NO EXISTE FILA");
		} 
		c.close();
		Log.i("PFC","cursor close ");

		return respuesta;
	}

	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 *  
	 * El método devuelve los campos de la primera fila encontrada.
	 * @param tabla String
	 * @param datos String[]
	 * @param dato String
	 * @return String[]
	 */
	public String[] buscarFilaDato(String tabla, String[] datos, String dato)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();

		Log.i("PFC","tabla: "+tabla+ " .dato:"+dato);
		Cursor c =this.miBaseDeDatos.query(tabla, datos, "PID =" +dato,null,null,null,null);
		Log.i("PFC","numero de registros en cursor "+c.getCount());
		// Entries stay null when no row matches. The result length always equals datos.length.
		String[] respuesta=new String[datos.length];

		if(c.moveToPosition(0))
		{
			for(int i= 0; i< datos.length;i++)
			{
				respuesta[i]= c.getString(i);
			}
		}
		else
		{
			Log.i("PFC","NO EXISTE FILA");
		}
		c.close();
		return respuesta;
	}

	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 * El método devuelve una lista con los valores de la columna indicada de la tabla.
	 * @param tabla String
	 * @param columna int
	 * @return ArrayList String 
	 */
	public ArrayList<String> obtenerColumnaTabla(String tabla,int columna)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		ArrayList<String> obtenerFilaConsulta = new ArrayList<String> ();
		
		String[] datos = new String[2];
		// Only "cochesUsuario" sets the column list. columna indexes it, so valid values are 0 to
		// 2.
		if(tabla.contentEquals("cochesUsuario"))
		datos= new String[]{"nombre","observaciones","PIDs"};
		Cursor c = this.miBaseDeDatos.query(tabla,datos, null, null, null, null, null);
		Log.i("PFC","despues de crear cursor en obtenerTodoLosDatosTabla");
		// moveToLast fails only on an empty cursor. Otherwise getCount drives the walk from the
		// first row.
		if(c.moveToLast())
		{
			int iResultados=c.getCount();
			c.moveToFirst();
			while(iResultados> 0)
			{
				obtenerFilaConsulta.add(c.getString(columna));

				c.moveToNext();
				iResultados--;
			}
			c.close();
			return obtenerFilaConsulta;
		}
		else
		{
			Log.i("PFC","no se pudo realizar ArrayList<String> obtenerFilaTabla");
			ManejadorAplicacion.mostrarTostada("no se pudo realizar obtener datos tabla", true, ManejadorAplicacion.actividadVisible());
		}
		c.close();
		return obtenerFilaConsulta;
	}
	
	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 * El método devuelve una lista con las filas de los datos de rendimiento.
	 * @param tabla String
	 * @return ArrayList String[] 
	 */
	public ArrayList<String[]> obtenerTodoLosDatosRendimiento(String tabla)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		ArrayList<String[]> objeto = new ArrayList<String[]>();
		
		Log.i("PFC","tabla pedida: "+tabla);

		// This list has six columns including vehiculo. It matches the order written by
		// insertarDatosAceleracion.
		String[] datos= new String[]{"fecha","velMax","ceroCien","ceroCuatro","distancia","vehiculo"};

		Cursor c = this.miBaseDeDatos.query(tabla,datos , null, null, null, null, null);


		Log.i("PFC","despues de crear cursor en obtenerTodoLosDatosTabla");
		if(c.moveToLast())
		{
			int iResultados=c.getCount();
			
			c.moveToFirst();
			for(int i=iResultados;i>0;i--)
			{
				String[] dat = {"","","","","",""};
				Log.i("PFC","TABLA 5 Columnas de ODT3");
				dat[0]= c.getString(0);
				dat[1]= c.getString(1);
				dat[2]= c.getString(2);
				dat[3]= c.getString(3);
				dat[4]= c.getString(4);
				dat[5]= c.getString(5);				
				c.moveToNext();

				Log.i("PFC","valores: "+dat[0]+dat[1]+dat[2]+dat[3]+dat[4]);
				
				objeto.add(dat);
			}
			// get(0) cannot fail here, because this branch runs only for a non-empty cursor.
			Log.i("PFC","           : "+objeto.get(0).length);
			c.close();
			return objeto;
		}
		else 
		{
			Log.i("PFC","no se pudo realizar obtener datos tabla");
			ManejadorAplicacion.mostrarTostada("No hay datos", true, ManejadorAplicacion.actividadVisible());
		}
		c.close();

		return objeto;

	}
	/** Función que realiza una consulta a la BD de la APP mediante un acceso
	 * con SQL donde podemos seleccionar el required de las tablas.
	 * El método devuelve una lista con las filas de la tabla en forma de texto.
	 * @param tabla String
	 * @return ArrayList String 
	 */
	public ArrayList<String> obtenerTodosLosDatosTabla(String tabla)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		ArrayList<String> dataColumn = new ArrayList<String>();
		
		Log.i("PFC","tabla pedida: "+tabla);

		String[] datos = new String[2];
		// Each table name selects its own column list. The names are distinct, so at most one
		// branch applies.
		if(tabla.contentEquals("PID"))
		{
			datos= new String[]{"PID","descripcion"};
		}
		
	if(tabla.contentEquals("coches"))
		{
			datos= new String[]{"marca","modelo"};
		}	
	
	
			if(tabla.contentEquals("PIDs"))
		{
			datos= new String[]{"PID","Descripción","Unidades","Formula"};
		} 
	if(tabla.contentEquals("cochesUsuario"))
	{
		datos= new String[]{"nombre","observaciones","PIDs"};
	}
	if(tabla.contentEquals("cochesUsuarios2"))
	{
	
		datos= new String[]{"nombre","observaciones","PIDs"};
	}
	if(tabla.contentEquals("cochesUsuarios3"))
	{
		
		datos= new String[]{"nombre","observaciones","PIDs"};
	}
	
	if(tabla.contentEquals("DTC"))
	{
		datos= new String[]{"error","descripcion"};
	}
	
	if(tabla.contentEquals("Aceleracion"))
	{
		datos= new String[]{"fecha","velMax","ceroCien","ceroCuatro","distancia"};
	}
	
	
		Cursor c = this.miBaseDeDatos.query(tabla,datos , null, null, null, null, null);
		Log.i("PFC","despues de crear cursor en obtenerTodoLosDatosTabla");
		if(c.moveToLast())
		{
			int iResultados=c.getCount();
			String s=null;

			String[] dat = new String[5];
			String[] ts = new String[5];
			c.moveToFirst();
			while(iResultados> 0)
			{
				// The row text depends on the number of columns. Five columns are joined with ":
				// ", but for four ("PIDs") only the first two are shown. For example, a two-column
				// row ("a","b") becomes "a: b".
				if(datos.length==5)
				{
					Log.i("PFC","TABLA 5 Columnas");
					s = c.getString(0)+": "+c.getString(1)
							+": "+c.getString(2)+": "+c.getString(3)
							+": "+c.getString(4);
					dat[0]= c.getString(0);
					dat[1]= c.getString(1);
					Log.i("PFC","fin TABLA 5 Columnas");
					ts[0]= c.getString(0);
					ts[1]= c.getString(1);
					ts[2]= c.getString(2);
					ts[3]= c.getString(3);
					ts[4]= c.getString(4);					
					
					
				}
				if(datos.length==4)
				{
					Log.i("PFC","TABLA 4 Columnas");
					s = c.getString(0)+": "+c.getString(1);
					dat[0]= c.getString(0);
					dat[1]= c.getString(1);
					Log.i("PFC","fin TABLA 4 Columnas");
					ts[0]= c.getString(0);
					ts[1]= c.getString(1);
					ts[2]= c.getString(2);
					ts[3]= c.getString(3);
				}
				if(datos.length==3)
				{
					s = c.getString(0)+": "
							+c.getString(1)
							+": "+c.getString(2);
				}
				if(datos.length==2)
				{
					s = c.getString(0)+": "+c.getString(1);
				}
				if(datos.length==1)
				{
					s = c.getString(0);
				}

				// s is built before moving, so it always describes the row just read. With a
				// column count outside 1 to 5, s keeps the previous row's text.
				c.moveToNext();
				iResultados--;
				dataColumn.add(s);
			}
			Log.i("PFC","ya cargo lista: "+s);
			c.close();
			return dataColumn;
		}
		else 
		{
			Log.i("PFC","no se pudo realizar obtener datos tabla");
			ManejadorAplicacion.mostrarTostada("no se pudo realizar obtener datos tabla", true, ManejadorAplicacion.actividadVisible());
		}
		c.close();

		return dataColumn;

	}


	/** Función que inserta un vehículo de usuario en la tabla indicada.
	 * 
	 * @param tabla String
	 * @param nombre String
	 * @param observaciones String
	 * @param PIDs String
	 */
	public void insertarVehiculoUsuario(String tabla,String nombre,String observaciones, String PIDs)
	{
		this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
		// The table name is concatenated into the statement. The three values are bound in the
		// order nombre, observaciones, PIDs.
		this.miBaseDeDatos.execSQL("INSERT INTO "+tabla+"(nombre,observaciones,PIDs)VALUES (?, ?,?)",
				new Object[]{nombre,observaciones,PIDs});

	}
	
		public void insertarDatosAceleracion(String tabla,String[]Datos)
		{
			
			this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
			
			
			// Datos needs at least six elements, in the order fecha, velMax, ceroCien, ceroCuatro,
			// distancia, vehiculo.
			this.miBaseDeDatos.execSQL("INSERT INTO "+tabla+"(fecha, velMax, ceroCien, ceroCuatro, distancia, vehiculo)VALUES (?,?,?,?,?,?)",
					new Object[]{Datos[0],Datos[1],Datos[2],Datos[3],Datos[4],Datos[5]});
		
		}

/** Función que procede a borrar un atributo(coche) de la tabla. 
 * @param tabla String
 * @param nombre String
 * @param columna String
 */
public void borrarDatosSQL(String tabla,String nombre,String columna)
{
	this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
	// This deletes every row whose columna equals nombre, not just the first. The table and column
	// names are concatenated and only nombre is bound.
	this.miBaseDeDatos.execSQL("DELETE FROM "+ tabla +" WHERE "+
			columna+ " = ?", new Object[]{nombre});

	Log.i("PFC","Elemento borrado de la tabla");
}

/**
 * This runs the same statement as borrarDatosSQL, with extra logging.
 */
public void borrarDatosRegistroAceleracion(String tabla,String nombre,String columna)
{
	this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
Log.i("PFC","Elemento a borrar de la tabla: "+nombre);
Log.i("PFC","Tabla de donde borrar: "+tabla);
Log.i("PFC","Columna de donde borrar: "+columna);
	this.miBaseDeDatos.execSQL("DELETE FROM "+ tabla +" WHERE "+
			columna+ " = ?", new Object[]{nombre});

	Log.i("PFC","Elemento borrado de la tabla: "+tabla);
}

/** Función que procede a modificar un atributo propio de la tabla, sustituyendo
 * en la columna indicada el dato antiguo por el nuevo. 
 *  
 * @param tabla String
 * @param columna String
 * @param datoNuevo String
 * @param datoAntiguo String
 */
public void modificarDatosSQL(String tabla, String columna,String datoNuevo,String datoAntiguo)     
{ 
	this.miBaseDeDatos=InterfazBaseDeDatos.obtenerBaseDeDatos();
	Log.i("PFC","Modificando tabla con "+ datoNuevo + " por "+ datoAntiguo);
	// Every row whose columna equals datoAntiguo is changed, not only the first.
	this.miBaseDeDatos.execSQL("UPDATE " + tabla + " SET " + columna+ " = ?"
			+ " WHERE " + columna + " = ?", new Object[]{datoNuevo, datoAntiguo});

		Log.i("PFC","Fin Modificando ");

}

}
