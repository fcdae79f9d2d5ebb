package pfc.borde;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pfc.control.ManejadorAplicacion;

public class InterfazBaseDeDatos {
    /**
     * Shared handle for every caller. It is replaced on each successful open and stays null until
     * the first one succeeds.
     */
    private static SQLiteDatabase miBaseDeDatos;

    /**
     *  Abre la base de datos que se recibe por parametro
     * @param direccion direccion de la base de datos
     */
    public static void abrirBaseDeDatos(String direccion){
		try {
			miBaseDeDatos = SQLiteDatabase.openOrCreateDatabase(direccion, null);
			Log.i("PFC","abre Base de datos");
		} catch (SQLiteException e) {
			// A failed open is only logged, so the previous handle, or null, is what
			// obtenerBaseDeDatos returns afterwards.
			Log.i("PFC", "no abre Bd: " + e.toString());
		}
	}

    /**
     * Cierra la base de datos
     */
	public static void cerrarBaseDeDatos(){
		// Requires a successful abrirBaseDeDatos first, otherwise miBaseDeDatos is null here.
		miBaseDeDatos.close();
		Log.i("PFC","Se cierra Bd");
	}

    /**
     * Devuelve la base de datos actual
     * @return  Base de datos
     */
	public static SQLiteDatabase obtenerBaseDeDatos(){
		return miBaseDeDatos;
	}

    /**
     * Copia un dato de carpeta assets a sistema de archivos
     * @param nombreYrutaArchivoSalida  Direccion y nombre del archivo de salida
     * @param archivoAssets Archivo en carpeta assets
     * @throws IOException Excepcion
     */
	public static void copiarDatosAssets(String nombreYrutaArchivoSalida,String archivoAssets) throws IOException{
		InputStream miInputStream = ManejadorAplicacion.actividadVisible().getAssets().open(archivoAssets);
		OutputStream miOutputStream = new FileOutputStream(nombreYrutaArchivoSalida);
		byte[] buffer = new byte[1024];
		int longitud;
		// read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
		// actually read, up to 1024.
		while((longitud = miInputStream.read(buffer)) > 0){
			miOutputStream.write(buffer,0,longitud);
		}
		miOutputStream.flush();
		miOutputStream.close();
		miInputStream.close();
		Log.i("PFC","ha terminado de copiar dato: "+nombreYrutaArchivoSalida);
	}

    /**
     * Pasa un dato en hexadecimal a BCD
     * @param hexadecimal   dato a pasar
     * @return  cadena en BCD
     */
    public static String obtenerBinarioEnBCD(String hexadecimal){
        // Spaces are removed first, so "41 0C" is read as four nibbles and yields
        // "0100000100001100".
        hexadecimal = hexadecimal.replaceAll(" ","");
        String respuesta = "";
        // The index is the nibble value, so "A" parses to 10 and maps to "1010".
        String[] bcd={"0000","0001","0010","0011","0100","0101","0110","0111","1000","1001","1010","1011","1100","1101","1110","1111"};
        for(int n=0;n<hexadecimal.length();n++){
                String s = hexadecimal.substring(n,n+1);
            try{
                    int x = Integer.parseInt(s,16);
                    respuesta = respuesta + bcd[x];
                }catch(NumberFormatException e){
                    Log.i("PFC","no se ha podido convertir");
                    e.printStackTrace();
                }
        }
        Log.i("PFC","respuesta binario en BCD: " +respuesta);
        return respuesta;
    }

    /**
     * Pasa de cadena a array de cadena de caracteres uno por celda
     * @param dato  Cadena de entrada
     * @return  Array de caracteres uno por celda
     */
    public static String[] obtenerBitABitString(String dato){
        Log.i("PFC","longitud de dato: "+dato.length());
        // One cell per character, so an empty string gives an empty array.
        String[] respuesta = new String[dato.length()];
        for(int n=0;n<dato.length();n++){
            respuesta[n] = dato.substring(n,n+1);
        }
        return respuesta;
    }

    /**
     * Devuelve array de enteros bit a bit
     * @param dato  Dato en String a transformar
     * @return  Array de enteros bit a bit
     */
    public static int[] obtenerBitABitEntero(String dato){
        Log.i("PFC","longitud de dato: "+dato.length());
        int[] respuesta = new int[dato.length()];
        for(int n=0;n<dato.length();n++){
            // Each character must be a decimal digit, so "0101" gives {0,1,0,1}. Any other
            // character throws NumberFormatException, which is not caught here.
            respuesta[n] = Integer.parseInt(dato.substring(n,n+1));
            Log.i("PFC","respuesta["+n+"]: "+respuesta[n]);
        }
        return respuesta;
    }
}
