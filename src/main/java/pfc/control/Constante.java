/*
 * Holds the package-wide constants: integer codes for screens and requests, what-codes for Handler
 * messages, action and state codes, SQLite CREATE TABLE statements, Bundle keys and Android color
 * aliases. Everything is static, so callers read the values straight from the class without an
 * instance. Most fields are final, but PRECISIONMINIMA, largo, corto and KM are plain static
 * fields that any code can reassign at run time.
 */
package pfc.control;

import android.graphics.Color;

public class Constante {
	/**
	 * These screen codes, together with SOLICITUDBLUETOOTH and the selection, vehicle, DTC and
	 * dialog codes below, are eighteen values covering 12 to 29 with no two equal, so any pair can
	 * be told apart in one switch.
	 */
	public static final int PANTALLAPRINCIPAL = 13;
	public static final int PANTALLACOMANDOS = 14;
	public static final int PANTALLAERRORES = 15;
	public static final int PANTALLAVISUALIZAR = 16;
	public static final int PANTALLARENDIMIENTO = 17;
	public static final int SENSIBILIDADACELEROMETRO = 15;
	public static final int PANTALLAMIL = 25;
	public static final int REGISTROSACELERACION = 28;
	public static final int SOLICITUDBLUETOOTH = 12;
	/**
	 * SQLite table definitions: each gives its table an INTEGER PRIMARY KEY AUTOINCREMENT column
	 * except sqlpicco, whose two columns are both TEXT.
	 */
	public static final String sqlCreate = "CREATE TABLE Usuarios (prueba INTEGER PRIMARY KEY AUTOINCREMENT, codigo INTEGER, nombre TEXT)";
	public static final String sqlcoches ="CREATE TABLE coches (prueba INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, marca TEXT, pid TEXT);";
	public static final String sqlcomandos ="CREATE TABLE comandos (id INTEGER PRIMARY KEY AUTOINCREMENT, dia TEXT, sesion INTEGER, comunicador TEXT, mensaje TEXT );";
	public static final String sqlOBD2 ="CREATE TABLE OBD2 (prueba INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, tipo TEXT, problema TEXT, solucion TEXT);";
	public static final String sqlpicco = "CREATE TABLE coches (marca TEXT, modelo TEXT);";
	/**
	 * These four codes and the seven MENSAJE_ codes below take the values 0 to 10 with no repeats,
	 * so one Handler can switch on all of them; ManejadorCronometro posts MENSAJE_CRONO with its
	 * time string.
	 */
	public static final int CAMBIAR_COLOR_BARRA = 8;
	public static final int CAMBIAR_TITULO_BARRA = 7;
	public static final int ACTIVAR_PROCESO_DE_DIALOGO = 9;
	public static final int DESACTIVAR_PROCESO_DE_DIALOGO = 10;
	public static final int MENSAJE_MANDADO= 5;
	public static final int MENSAJE_ERROR= 4;
	public static final int MENSAJE_LEIDO= 3;
	public static final int MENSAJE_TOAST= 2;
	public static final int MENSAJE_LISTA = 6;
	public static final int MENSAJE_CRONO = 1;
	public static final int MENSAJE_GPS = 0;
	/**
	 * Aliases for the packed ARGB ints defined by android.graphics.Color.
	 */
	public static final int BLANCO= Color.WHITE;
	public static final int ROJO= Color.RED;
	public static final int VERDE= Color.GREEN;
	public static final int AZUL = Color.BLUE;
	public static final int CONECTAR = 0;
	public static final int DESCONECTARVISUALIZAR = 3;
	public static final int DESCONECTAR = 2;
	public static final int DESCONECTARDTC = 3;
	public static final int CHECK = 1;
	public static final String DTCs = "DTCS";
	public static final String PIDs= "PIDs";
	public static final int RESPUESTADESELECCIONARPID = 5;
	
	public static final int UNO = 1;
	public static final int DOS = 2;
	public static final int TRES = 3;
	public static final int CUATRO = 4;
	public static final int CINCO = 5;
	
	public static final int INICIARVISUALIZAR =1; 
	public static final int PARARVISUALIZAR =2; 
	public static final int GUARDAR =4; 
	
	public static final int ERROR = 1;
	public static final int COMPLETO = 2;
	public static final int INCOMPLETO = 3;
	
	public static final String DIRECCIONBASEDEDATOS = "sdcard/Obdbluebd.sqlite";
	public static final int RESPUESTAL1 = 0; 
	public static final int RESPUESTAL2 = 1; 
	public static final int RESPUESTAL3 = 2; 
	public static final int RESPUESTAL4 = 3; 
	public static final int NODISPONIBLE = 0; 
	public static final int USUARIO = 0; 
	public static final int SISTEMA =1; 
	public static final int SELECCIONARDATOS =18; 
	public static final int SELECCIONARVEHICULO = 19;
	public static final int REGISTROS =1; 
	public static final int AGREGARVEHICULONUEVO =21; 
	public static final int EDITARVEHICULO = 23;
	public static final int INICIAR = 0; 
	public static final int PARAR = 1; 
	public static final int DTCVEHICULO = 26; 
	public static final int BORRAR = 2; 
	public static final int SELECCIONAROPCIONES = 22;
	public static final int SELECCIONARDTC = 24; 
	public static final int LEER = 1; 
	public static final int SELECCIONARPID= 20;
	public static final int DESCRIPCIONDTC = 27;
	public static final int VEHICULONUEVO = 2; 
	public static final String saltoLinea = "\n";
	public static final String dosPuntos = ":";
	
	/**
	 * Bundle and lookup keys; ManejadorCronometro stores its formatted elapsed time under TOTAL.
	 */
	public static final String SEGUNDOS ="segundos";
	public static final String DECIMAS ="decimas";
	public static final String MINUTOS ="minutos";
	public static final String TOTAL ="total";
	public static final String VEHICULOSUSUARIO = "cochesUsuario";
	public static final String ACELERACION = "aceleracion";
	public static final String PRECISION = "precision";
	/**
	 * Not final, unlike its neighbours, so its value can change at run time and every reader sees
	 * the latest assignment.
	 */
	public static int PRECISIONMINIMA = 11;
	public static final String DISTANCIA = "distancia";
	public static final String VELOCIDAD = "velocidad";
	public static final int DIALOGOINFORMATIVO = 29;
	
	public static final int OBD2 = 2;
	
	/**
	 * Mutable static flags; they start as opposites, but nothing in this class keeps them so.
	 */
	public static boolean largo = true;
	public static boolean corto = false;
	
	public static float KM = 3.6f;

}
