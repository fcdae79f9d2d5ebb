/*
 * Routes events from the Bluetooth link, the MENSAJE_GPS data and the stopwatch to whichever
 * screen is in front, and offers static helpers for toasts, progress dialogs and the connection
 * status bar. Other code posts messages to the static MIHANDLER, either directly or through
 * procesarDatoRecibido, mostrarMensajeFlotante and cambiarEstadoBarra. handleMessage then picks
 * the target screen from actividadVisible, which screens set through asignarActividadVisible.
 * Connecting, sending and disconnecting go to the ManejadorBluetooth singleton, and its state
 * drives the bar colour and the connect and send checks. The single instance from
 * obtenerManejadorAplicacion also keeps the selected vehicle, the PID lists and the filtering flag
 * for screens to share.
 */
package pfc.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pfc.borde.InterfazBaseDeDatos;
import pfc.borde.InterfazControlPids;
import pfc.borde.InterfazControlRendimiento;
import pfc.borde.InterfazErrores;
import pfc.borde.InterfazModosDeUso;
import pfc.borde.InterfazPantallaMIL;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.entidad.DatosPreferencias;

// esta clase permite el acceso a recursos de Android como Handlers, Boolen,... etc por todas las clases
public class ManejadorAplicacion {
	
	/**
	 * Code of the screen now in front, compared against the Constante screen codes in every switch
	 * here. It starts at 0 and changes only through asignarActividadVisible.
	 */
	private static int actividadVisible;

	//contexto y proceso de dialogo
	private static Context contexto;
	/**
	 * The one progress dialog this class can later dismiss; only activarProcesoDeDialogo assigns
	 * it.
	 */
	private static ProgressDialog dialogoDeProceso;
	/**
	 * True from activarProcesoDeDialogo until desactivarProcesoDeDialogo. It stops a second dialog
	 * being opened over the first, and it keeps dismiss from being called before any dialog
	 * exists.
	 */
	private static boolean dialogoDeProcesoActivo;
	
	//mensaje flotante para mostrar información
	private static Toast mensajeFlotante;
	
	// en la primera conexión se envía el comando de protocolo automático a la interfaz
	private static boolean primeraConexion;
	
	/**
	 * Decides which of two preference texts the next test-mode reply uses on the add-vehicle and
	 * edit-vehicle screens; the MENSAJE_LEIDO case flips it after each reply.
	 */
	private static boolean pruebaPIDs;
	
	/**
	 * This class never reads the list itself; it keeps the reference given to ajustarListaPIDS and
	 * hands it back.
	 */
	private ArrayList<String> listaPIDS;
	
	/**
	 * Shared stopwatch helper. It is null until crearCronometro or iniciarCronometro runs, and
	 * each call of either replaces it with a new one.
	 */
	private static ManejadorCronometro manejadorCronometro;
	
	/**
	 * Vehicle selection state kept on the single instance; it is set and read only through the
	 * accessors at the end of the class, and lists are stored by reference, not copied.
	 */
	private String nombreVehiculoSeleccionado;
	private ArrayList<String> pidsVehiculoSeleccionado;
	private ArrayList<String> pidsVehiculoSeleccionadoVisu;

	/**
	 * Flag set through ajustarFiltrado and read through estaFiltrado; nothing else here reads it.
	 */
	private boolean filtradoPorVehiculo = false;
	
	/**
	 * Lazily created by obtenerManejadorAplicacion; stays null until the first call.
	 */
	private static ManejadorAplicacion manejadorAplicacion = null;	
	
	/**
	 * Built with the no-argument Handler constructor, so it delivers to the Looper of the thread
	 * that first loads this class. Each case reads actividadVisible when the message is handled,
	 * not when it was posted. A message therefore goes to whatever screen is in front at that
	 * moment, and a screen missing from a switch ignores that message.
	 */
	private static final Handler MIHANDLER = new Handler(){
		
		@Override
		public void handleMessage(Message msg) { 
		    switch(msg.what){	
		
			// The whole Bundle goes to the performance screen whatever screen is in front; the two
			// logged floats are only for the log.
			case Constante.MENSAJE_GPS: // datos GPS
				Log.i("PFC", "Mensaje GPS por handler");
				Log.i("PFC", "Velocidad: " + msg.getData().getFloat(Constante.VELOCIDAD));
				Log.i("PFC", "Presicion: " + msg.getData().getFloat(Constante.PRECISION));
				InterfazControlRendimiento.obtenerPantallaRendimiento().procesarDatos(msg.getData());
				break;
				
			// msg.obj + "" turns a null object into the text null. The main, add-vehicle and
			// edit-vehicle screens take their context from actividadVisible(); screens not listed
			// show no toast.
			case Constante.MENSAJE_TOAST: // mostrar tostada
				switch (actividadVisible){
				case Constante.PANTALLAPRINCIPAL: // pantalla principal
					mostrarTostada(msg.obj + "", Constante.corto, ManejadorAplicacion.actividadVisible());
					break;
				case Constante.PANTALLACOMANDOS: // pantalla comandos
					mostrarTostada(msg.obj + "", Constante.corto, InterfazControlPids.obtenerControlPids());
					break;
				case Constante.PANTALLAVISUALIZAR: // pantalla visualizar
					mostrarTostada(msg.obj + "", Constante.corto, InterfazVisualizar.obtenerPantallaVisualizar());
					break;
				case Constante.AGREGARVEHICULONUEVO:
					mostrarTostada(msg.obj + "", Constante.corto, ManejadorAplicacion.actividadVisible());
					break;
				case Constante.EDITARVEHICULO:
					mostrarTostada(msg.obj + "", Constante.corto, ManejadorAplicacion.actividadVisible());
					break;
				}
				break;
				
			// The ERROR text reaches the title bar through another posted message, so it appears
			// only after this case has finished. desconectarIf does nothing once the link is down,
			// so repeated errors do not repeat the disconnect.
			case Constante.MENSAJE_ERROR: // mensaje de error
				Log.i("PFC", "MENSAJE_ERROR");
				mostrarMensajeFlotante(msg.getData().getString("ERROR"));
				switch (actividadVisible){
				case Constante.PANTALLACOMANDOS: // pantalla comandos
					mostrarTostada("ERROR", Constante.largo, InterfazControlPids.obtenerControlPids());
					desconectarIf();
					insertarEnListaOBD2("Dispositivo desconectado", Constante.SISTEMA);
					break;
				case Constante.DTCVEHICULO: // pantalla DTC
					desconectarIf();
					mostrarTostada("ERROR", Constante.largo, InterfazSeleccionarDatos.obtenerSeleccionarDatos());
					break;
				case Constante.PANTALLAVISUALIZAR: // pantalla visualizar
					desconectarIf();
					InterfazVisualizar.obtenerPantallaVisualizar().ajustarFuncionando(false);
					mostrarTostada("ERROR", Constante.largo, InterfazVisualizar.obtenerPantallaVisualizar());
					break;
				case Constante.PANTALLAMIL: // pantalla MIL
					desconectarIf();
					break;
				}
				break;
				
			// Only the commands screen reacts: the sent text is added to its list tagged USUARIO.
			case Constante.MENSAJE_MANDADO: // mensaje mandado
				Log.i("PFC", "case MENSAJE_MANDADO");
				switch (actividadVisible){
				case Constante.PANTALLACOMANDOS:
					insertarEnListaOBD2(msg.obj + "", Constante.USUARIO);
					break;
				}
				break;
				
			// The echo is listed on the commands screen tagged SISTEMA, which tells it apart from
			// USUARIO lines and from OBD2 replies.
			case Constante.MENSAJE_LISTA: // eco de la interfaz
				switch (actividadVisible){
				case Constante.PANTALLACOMANDOS:
					insertarEnListaOBD2(msg.obj + "", Constante.SISTEMA);
					break;
				}
				break;
				
			// Each screen's test mode needs both its own flag (VISUpruebas, PIDpruebas, DTCpruebas
			// or MILpruebas) and enPruebas to be true. In test mode the received text in msg.obj
			// is ignored and fixed data is used in its place.
			case Constante.MENSAJE_LEIDO: // mensaje leído
				Log.i("PFC", "case MENSAJE_LEIDO:");
				Log.i("PFC", "actividad visible: " + actividadVisible);
				switch (actividadVisible){
				
				case Constante.PANTALLAVISUALIZAR: // pantalla visualizar
					Log.i("PFC", "leyendo " + msg.obj);
					
					if (DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "VISUpruebas")
							&& DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "enPruebas")){
						// Feeds the whole fixed series to the visualize screen on each received
						// reply, instead of the one reply that arrived.
						enviarDatosPruebasVisualizar();
					}else{	
						InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos(msg.obj + "");
					}
					break;	
					
				case Constante.PANTALLACOMANDOS: // pantalla comandos
					insertarEnListaOBD2(msg.obj + "", Constante.OBD2);
					break;
					
				case Constante.AGREGARVEHICULONUEVO: // agregar vehiculo nuevo
				case Constante.EDITARVEHICULO:
					Log.i("PFC", "leyendo PIDs para agregar vehiculo nuevo " + msg.obj);
					
					if (DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "PIDpruebas")
							&& DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "enPruebas")){
						
						// pruebaPIDs starts true in the constructor, so the first reply uses
						// textoPIDpruebas, the second textoPIDpruebas2, the third textoPIDpruebas
						// again, and so on.
						if (pruebaPIDs){
							InterfazSeleccionarDatos.obtenerSeleccionarDatos().procesarDatos(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenu(ManejadorAplicacion.actividadVisible(),
								"textoPIDpruebas"));
							pruebaPIDs = false;
						}else{
							InterfazSeleccionarDatos.obtenerSeleccionarDatos().procesarDatos(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenu(ManejadorAplicacion.actividadVisible(),
									"textoPIDpruebas2"));
							pruebaPIDs = true;
						}
					}else{
						InterfazSeleccionarDatos.obtenerSeleccionarDatos().procesarDatos(msg.obj + "");
					}
					break;
					
				case Constante.DTCVEHICULO: // pantalla DTC
					if (DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "DTCpruebas")
							&& DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "enPruebas")){
						InterfazSeleccionarDatos.obtenerSeleccionarDatos().gestionarDatosDtc(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenu(ManejadorAplicacion.actividadVisible(),
								"textoDTCpruebas"));	
					}else{
						InterfazSeleccionarDatos.obtenerSeleccionarDatos().gestionarDatosDtc(msg.obj + "");
					}
					break;
					
				case Constante.PANTALLAMIL: // pantalla MIL
					if (DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "MILpruebas")
							&& DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "enPruebas")){
						InterfazPantallaMIL.obtenerPantallaMil().gestionarDatosMil(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenu(ManejadorAplicacion.actividadVisible(),
								"textoMILpruebas"));
					}else{
						InterfazPantallaMIL.obtenerPantallaMil().gestionarDatosMil(msg.obj + "");
					}
					break;
				}
				break;
				
			// The elapsed text stored under Constante.TOTAL goes to the performance screen
			// whatever screen is in front.
			case Constante.MENSAJE_CRONO: // actualizar cronometro
				InterfazControlRendimiento.obtenerPantallaRendimiento().actualizarCronometro(msg.getData().getString(Constante.TOTAL));
				break;
				
			// This is where mostrarMensajeFlotante ends up; only these four screens get the text,
			// and the rest drop it.
			case Constante.CAMBIAR_TITULO_BARRA: // cambiar titulo de la barra
				Log.i("PFC", "CAMBIAR_TITULO_BARRA");
				switch (actividadVisible){
				case Constante.PANTALLAVISUALIZAR:
					InterfazVisualizar.obtenerPantallaVisualizar().mostrarMensajeFlotante(msg.obj + "");
					break;
				case Constante.PANTALLACOMANDOS:
					InterfazControlPids.obtenerControlPids().mostrarMensajeFlotante(msg.obj + "");
					break;
				case Constante.DTCVEHICULO:
					InterfazSeleccionarDatos.obtenerSeleccionarDatos().mostrarMensajeFlotante(msg.obj + "");
					break;
				case Constante.PANTALLAMIL:
					InterfazPantallaMIL.obtenerPantallaMil().mostrarMensajeFlotante(msg.obj + "");
					break;
				}
				break;
				
			// This is where cambiarEstadoBarra(int) ends up. Before repainting, the first colour
			// change after a connection sends the fixed command text once, provided
			// podemosMandarDatos allows it and the protocoloAuto preference is on. primeraConexion
			// then stays false until desconectarIf or ajustarPrimeraConexion sets it true again.
			case Constante.CAMBIAR_COLOR_BARRA: // cambiar color de la barra
				Log.i("PFC", "CAMBIAR_COLOR_BARRA");
				
				if (primeraConexion && ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos() 
						&& DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(ManejadorAplicacion.actividadVisible(), "protocoloAuto")){
					String datos = "atsp00";
					byte[] dato = datos.getBytes();
					ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);
					primeraConexion = false;
				}
				
				switch (actividadVisible){
				case Constante.PANTALLAVISUALIZAR:
					// msg.obj holds the int posted by cambiarEstadoBarra(int), boxed, hence the
					// Integer cast.
					InterfazVisualizar.obtenerPantallaVisualizar().cambiarEstadoBarra((Integer)msg.obj);
					break;
				case Constante.PANTALLACOMANDOS:
					InterfazControlPids.obtenerControlPids().cambiarEstadoBarra((Integer)msg.obj);
					break;
				case Constante.DTCVEHICULO:
					InterfazSeleccionarDatos.obtenerSeleccionarDatos().cambiarEstadoBarra((Integer)msg.obj);
					break;
				case Constante.PANTALLAMIL:
					InterfazPantallaMIL.obtenerPantallaMil().cambiarEstadoBarra((Integer)msg.obj);
					break;
				}
				break;
				
			// Shows an indeterminate, cancelable dialog on the screen's own context. It is not
			// stored in dialogoDeProceso, so dialogoDeProcesoActivo is left as it was.
			case Constante.ACTIVAR_PROCESO_DE_DIALOGO: // activar proceso de dialogo
				Log.i("PFC", "ACTIVAR_PROCESO_DE_DIALOGO");
				switch(actividadVisible){
				case Constante.PANTALLACOMANDOS:
					ProgressDialog.show(InterfazControlPids.obtenerContexto(),
			    			"Conexion", "Conectando...", true, true);
					break;
				case Constante.PANTALLAPRINCIPAL:
					ProgressDialog.show(InterfazModosDeUso.obtenerContexto(),
			    			"Conexion", "Conectando...", true, true);
					break;
				case Constante.PANTALLAVISUALIZAR:
					ProgressDialog.show(InterfazVisualizar.obtenerContexto(),
			    			"Conexion", "Conectando...", true, true);
					break;
					default:
				}
				break;
				
			case Constante.DESACTIVAR_PROCESO_DE_DIALOGO: // desactivar proceso de dialogo
				Log.i("PFC", "DESACTIVAR_PROCESO_DE_DIALOGO");
				break;
			
			// Posting DIALOGOINFORMATIVO lets code on another thread have the dialog built on the
			// handler's thread.
			case Constante.DIALOGOINFORMATIVO: // mensaje de información
				dialogoInformativo(msg.obj + "");
				break;
				
			}
			}
		};
		
		/**
		 * Private, so obtenerManejadorAplicacion is the only way in. It also sets static flags, so
		 * static helpers that run before the first obtenerManejadorAplicacion call see the Java
		 * defaults, with primeraConexion and pruebaPIDs both false.
		 */
		private ManejadorAplicacion(){	
			dialogoDeProcesoActivo = false;
			primeraConexion = true;
			pruebaPIDs = true;
			nombreVehiculoSeleccionado = null;
		}
		
		/**
		 * Lets callers force or cancel the one-time command send done in the CAMBIAR_COLOR_BARRA
		 * case.
		 */
		public static void ajustarPrimeraConexion(boolean dato){
			primeraConexion = dato;
		}
		
		/**
		 * Creates the instance on the first call; every later call returns that same object.
		 */
		public static ManejadorAplicacion obtenerManejadorAplicacion(){
			
			if (manejadorAplicacion == null){
				manejadorAplicacion = new ManejadorAplicacion();
			}
			return manejadorAplicacion;
		}
		
		/**
		 * A value of 100 is ignored and leaves the current screen in place. Any other value is
		 * stored as given, without being checked against the known screen codes.
		 */
		public void asignarActividadVisible(int actividad){
			if (actividad != 100){
				actividadVisible = actividad;
			}
		}
		public static int obtenerActividadVisible(){
			return actividadVisible;
		}
		
		/**
		 * Maps the screen code to that screen's live instance and caches it in contexto, which
		 * conectarIf later reads directly. For an unlisted code contexto is left unchanged, so the
		 * last matched screen is returned, or null if none has matched yet.
		 */
		public static Context actividadVisible(){
			
			switch(actividadVisible){
			
			case Constante.PANTALLAPRINCIPAL:
				Log.i("PFC", "actividad interfaz modos de uso");
				contexto = InterfazModosDeUso.obtenerInterfazModosDeUso();
				break;
			case Constante.PANTALLACOMANDOS:
				contexto = InterfazControlPids.obtenerControlPids();
				break;
			case Constante.PANTALLAVISUALIZAR:
				contexto = InterfazVisualizar.obtenerPantallaVisualizar();
				break;
			case Constante.PANTALLARENDIMIENTO:
				contexto = InterfazControlRendimiento.obtenerPantallaRendimiento();
				break;
			case Constante.SELECCIONARDATOS:
			case Constante.SELECCIONARVEHICULO:
			case Constante.SELECCIONARPID:
			case Constante.AGREGARVEHICULONUEVO:
			case Constante.SELECCIONAROPCIONES:
			case Constante.EDITARVEHICULO:
			case Constante.SELECCIONARDTC:
			case Constante.DTCVEHICULO:
			case Constante.DESCRIPCIONDTC:
			case Constante.REGISTROSACELERACION:
				contexto = InterfazSeleccionarDatos.obtenerSeleccionarDatos();						
				break;
			case Constante.PANTALLAMIL:
				contexto = InterfazPantallaMIL.obtenerPantallaMil();
				break;
			case Constante.PANTALLAERRORES:
				contexto = InterfazErrores.obtenerPantallaErrores();
				break;
			}
			return contexto;
		}
		/**
		 * Returns null for any screen code not listed here.
		 */
		public String actividadVisibleTexto(){
			String actividad = null;
			switch(actividadVisible){
				case Constante.PANTALLAPRINCIPAL:
					actividad = "Pantalla principal";
					break;
				case Constante.PANTALLACOMANDOS:
					actividad = "Pantalla comandos";
					break;
				case Constante.SELECCIONARPID:
					actividad = "Seleccionar PID";
					break;
				case Constante.SELECCIONARVEHICULO:
					actividad = "Seleccionar vehiculo";
					break;
				case Constante.AGREGARVEHICULONUEVO:
					actividad = "Agregar vehiculo nuevo";
					break;
				case Constante.DTCVEHICULO:
					actividad = "DTC Vehiculo";
					break;
				case Constante.SELECCIONARDATOS:
					actividad = "Seleccionar InterfazBaseDeDatos";
					break;
			}
			return actividad;
		}
	
		/**
		 * Built on the current screen's context. The Aceptar listener is empty, so the button only
		 * closes the dialog.
		 */
		public static void dialogoInformativo(String informacion){
			AlertDialog.Builder info = new AlertDialog.Builder(actividadVisible());
			 info.setTitle("Información");
			 info.setMessage(informacion);	
			 info.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int whichButton) {
				    }	 
				});
			info.show();
		}
	
		public boolean comprobarDisponibilidadDeBt(){	
			return ManejadorBluetooth.obtenerManejadorBluetooth().disponibilidadBt();
		}
		
		public static boolean estaBtEncendido(){
			Log.i("PFC", "estaBtEncendido() en ManejadorApp");
			return ManejadorBluetooth.obtenerManejadorBluetooth().estaBtEncendido();
		}
		
		/**
		 * Asks ManejadorBluetooth to switch the adapter on only when Bluetooth is available and
		 * off; any other case just shows the short already-on toast.
		 */
		public void encenderBt(){
			//comprobamos si es accesible
			if (comprobarDisponibilidadDeBt() && !(estaBtEncendido())){
				ManejadorBluetooth.obtenerManejadorBluetooth().encenderBt();
			}else{
				mostrarTostada("Bluetooth ya activado", Constante.corto, actividadVisible());
			}
		}
		
		/**
		 * Wraps the received text in a MENSAJE_LEIDO message, so the routing to screens runs on
		 * the handler's thread instead of the caller's.
		 */
		public void procesarDatoRecibido(String dato){
			MIHANDLER.obtainMessage(Constante.MENSAJE_LEIDO, dato)
    		.sendToTarget();
		}
		
		/**
		 * The progress dialog opens before the address check, so the no-device branch has to
		 * dismiss it again. When a device is set, the dialog stays up until something calls
		 * desactivarProcesoDeDialogo, such as fijarConectadoEnControl.
		 */
		public void conectarIf(){
			if (podemosConectarIf()){
				Log.i("PFC", "Vamos a conectar interfaz");
				String mensaje = "Conectando con " + 
						DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(actividadVisible(), "nombreBT", "ERROR") +
						"\n" + "Direccion: " +
						DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(actividadVisible(), "direccionBT", "ERROR");
				Log.i("PFC", "Mensaje: " + mensaje);
				activarProcesoDeDialogo("Conexion", mensaje);
				Log.i("PFC", "Dialogo activo");
				// contexto was refreshed by the actividadVisible() calls just above, so it is the
				// current screen. The default Ninguno means no device address was ever saved.
				if(DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(contexto, "direccionBT", "Ninguno").equalsIgnoreCase("Ninguno")){
					Log.i("PFC", "Ningun dispositivo seleccionado");
					desactivarProcesoDeDialogo();
					mostrarTostada("Elija primeramente dispositivo Bluetooth " +
							"a utilizar desde el menú de la pantalla principal", Constante.corto, actividadVisible());
					}else{
						Log.i("PFC", "Dispositivo seleccionado");
						// Gives ManejadorBluetooth the saved address together with MIHANDLER, the
						// same handler all of this class's messages go through.
						ManejadorBluetooth.obtenerManejadorBluetooth().conectarBt(
								DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(contexto, "direccionBT", "Ninguno"),
								MIHANDLER);
					}
			}else{
				// Reached when already connected, still connecting, or Bluetooth is off. Only the
				// off and connected cases show a toast; a connect already in progress shows
				// nothing.
				Log.i("PFC", "No podemos conectar");
				if (!(estaBtEncendido())){
					mostrarTostada("Bluetooth del terminal desactivado", Constante.corto, actividadVisible());					
				}else{
					if (estaIfConectado())
					mostrarTostada("Ya conectado con interfaz", Constante.corto, actividadVisible());
				}
			}
		}
		
		/**
		 * Order matters here. The title change and dialog come first, then a thread that closes
		 * the dialog and refreshes the bar after 1000 ms, and only then the real disconnect.
		 * primeraConexion is reset so the next connection sends the one-time command again.
		 */
		public static void desconectarIf(){
			
			if(estaIfConectado()){
				mostrarMensajeFlotante(actividadVisible().getResources().getText(R.string.desconectando).toString());
				activarProcesoDeDialogo("Conexion", "Desconectando...");
				procesoDeDialogoEnEspera(1000);
				ManejadorBluetooth.obtenerManejadorBluetooth().desconectarBt();
				primeraConexion = true;
				insertarEnListaOBD2("Interfaz desconectada por usuario", Constante.SISTEMA);
			}
		}
		
		/**
		 * Sends without any state check; the colour case, for one, checks podemosMandarDatos
		 * before calling it.
		 */
		public void enviarDatoIf(byte[] dato){
			ManejadorBluetooth.obtenerManejadorBluetooth().enviarDatoBt(dato);
		}
		
		public static boolean estaIfConectado(){
			return ManejadorBluetooth.obtenerManejadorBluetooth().estaConectadoBt();
		}
		
		public static boolean estaIfConectando(){
			return ManejadorBluetooth.obtenerManejadorBluetooth().estaConectandoBt();
		}
		
		public static boolean estaIfRecibiendoDatos(){
			return ManejadorBluetooth.obtenerManejadorBluetooth().estaRecibiendoBt();
		}	
		
		/**
		 * Delegates to ManejadorBluetooth.podemosMandarDatos; used only as the second branch of
		 * podemosMandarDatos below.
		 */
		public boolean tiempoCumplidoRecibiendo(){
			return ManejadorBluetooth.obtenerManejadorBluetooth().podemosMandarDatos();
		}
		
		/**
		 * True only when Bluetooth is on and the link is neither connected nor in the middle of
		 * connecting.
		 */
		public boolean podemosConectarIf(){
			return (!(estaIfConectado()) && !(estaIfConectando()) && estaBtEncendido());
		}
		
		/**
		 * With && binding tighter than ||, this equals connected AND (not receiving OR
		 * tiempoCumplidoRecibiendo). Example: connected and still receiving is allowed only once
		 * tiempoCumplidoRecibiendo returns true; when not connected it is always false.
		 */
		public boolean podemosMandarDatos(){
			Log.i("PFC", "Podemos mandar datos");
			return (!(estaIfRecibiendoDatos()) && estaIfConectado() || 
					(estaIfConectado() && tiempoCumplidoRecibiendo()));
		}
		
		/**
		 * Bar colour follows the link state. White means Bluetooth off, green means connected and
		 * receiving, blue means connected and idle, and red means not connected, with the text
		 * telling connecting apart from not connected. Both colour and text travel as handler
		 * messages.
		 */
		public static void cambiarEstadoBarra(){
			Log.i("PFC", "CAMBIAR ESTADO DE BARRA");
			if (!estaBtEncendido()){
				Log.i("PFC", "no esta Bt Encendido()");
				cambiarEstadoBarra(Color.WHITE);
				mostrarMensajeFlotante("Bluetooth apagado");
			}else{
				Log.i("PFC", "está Bt Encendido()");
				if (estaIfConectado()){
					Log.i("PFC", "está If Conectado()");
					if (estaIfRecibiendoDatos()){
						cambiarEstadoBarra(Color.GREEN);
						mostrarMensajeFlotante("Recibiendo datos");
					}else{
						cambiarEstadoBarra(Color.BLUE);
						mostrarMensajeFlotante("Conectado");
					}
				}else{
					Log.i("PFC", "no está If Conectado()");
					cambiarEstadoBarra(Color.RED);
					if (estaIfConectando()){
						mostrarMensajeFlotante("Conectando");
					}else{
						mostrarMensajeFlotante("No conectado");
					}
				}
			}
		}
		
		/**
		 * duracion is compared with the boolean Constante.largo. Long toasts on the MIL screen are
		 * moved to the top, 100 pixels down; short toasts keep the default position. Each call
		 * replaces mensajeFlotante with the new toast.
		 */
		public static void mostrarTostada(String mensaje, boolean duracion, Context contexto){	
			Log.i("PFC", "mostrando tostada de: " + contexto);
			if(duracion == Constante.largo){
				mensajeFlotante = Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG);
				if(obtenerActividadVisible() == Constante.PANTALLAMIL){
					mensajeFlotante.setGravity(Gravity.TOP, 0,  100);
				}
				mensajeFlotante.show();
			}else{
				mensajeFlotante = Toast.makeText(contexto, mensaje, Toast.LENGTH_SHORT);
				mensajeFlotante.show();
			}	
		}
		
		/**
		 * The flag is set true even when a dialog was already showing, and the new title and
		 * message are then dropped.
		 */
		public static void activarProcesoDeDialogo(String titulo, String mensaje){
			if(dialogoDeProcesoActivo == false){
				Log.i("PFC", "activando proceso de dialogo");
				dialogoDeProceso = ProgressDialog.show(actividadVisible(), titulo, mensaje, true, true);
				Log.i("PFC", "proceso de dialogo activado");
			}
			dialogoDeProcesoActivo = true;
		}
		
		/**
		 * Safe to call repeatedly: it dismisses and clears the flag only while a dialog is marked
		 * active.
		 */
		public static void desactivarProcesoDeDialogo(){
			if(dialogoDeProcesoActivo == true){
				dialogoDeProceso.dismiss();
				dialogoDeProcesoActivo = false;
			}
		}
		
		/**
		 * The sleep runs on a new thread, so the caller continues at once and the method always
		 * returns true. An interrupt skips both the dismissal and the bar refresh.
		 */
		public static boolean procesoDeDialogoEnEspera(final int tiempo){
			
			//El mensaje flotante de bt ocupa cuando se desconecta, para evitar que desconectar se sobreponga
			//al mensaje flotante se pone esta herramienta	
			Thread bucleDeEspera = new Thread(){
				public void run(){
					try
					{
						sleep(tiempo);
						desactivarProcesoDeDialogo();
						cambiarEstadoBarra();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			};		
			bucleDeEspera.start();
			return true;
		}
		
		/**
		 * Lines are added only while the commands screen is in front; on any other screen they are
		 * dropped.
		 */
		public static void insertarEnListaOBD2(String dato, int actor){
			if (obtenerActividadVisible() == Constante.PANTALLACOMANDOS){
				InterfazControlPids.obtenerControlPids().insertarEnListaObd(dato, actor);
			}
		}
		
		/**
		 * Posts CAMBIAR_TITULO_BARRA, so the title change happens on the handler's thread and
		 * reaches whichever screen is in front at that time.
		 */
		public static void mostrarMensajeFlotante(String titulo){
			MIHANDLER.obtainMessage(Constante.CAMBIAR_TITULO_BARRA, titulo)
    		.sendToTarget();	
		}
		
		/**
		 * Posts the colour as a message; the CAMBIAR_COLOR_BARRA case also does the one-time
		 * command send.
		 */
		public static void cambiarEstadoBarra(int color){
			MIHANDLER.obtainMessage(Constante.CAMBIAR_COLOR_BARRA, color)
    		.sendToTarget();	
		}
		
		/**
		 * On connect, the bar is refreshed and Conectado is listed (shown only on the commands
		 * screen), then any open dialog is dismissed. On disconnect the dialog is dismissed before
		 * the bar refresh.
		 */
		public void fijarConectadoEnControl(boolean conectado){
			if (conectado){
				cambiarEstadoBarra();
				MIHANDLER.obtainMessage(Constante.MENSAJE_LISTA, "Conectado")
	    		.sendToTarget();	
				if (dialogoDeProcesoActivo){
					desactivarProcesoDeDialogo();
				}
			}else{
				if (dialogoDeProcesoActivo){
					Log.i("PFC", "desactivando proceso de dialogo");
					desactivarProcesoDeDialogo();
				}
				cambiarEstadoBarra();
			}	
		}
		
		/**
		 * Uses the standard request to switch Bluetooth on. The result arrives in the front
		 * activity's onActivityResult with request code SOLICITUDBLUETOOTH, and the cast needs
		 * actividadVisible() to return an Activity.
		 */
		public void habilitarBt(){
			Intent activarBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) actividadVisible()).startActivityForResult(activarBluetooth, Constante.SOLICITUDBLUETOOTH);		
		}
		
		/**
		 * A fixed series of replies, each ending in '>', passed to gestionarDatos one after
		 * another in this order.
		 */
		private static void enviarDatosPruebasVisualizar(){
			InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0104 \n 41  0 4    3 A    >");
			InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0105 \n \n \n 4  \r 1 0 5 3    D   >");
			InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0106 \n \r 41 06 0C 0F   >");
			InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0107 \n\r 41 07 0C 0F   >");
			InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0108 \n 41 08 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0109 \n 41 09 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010A \n 41 0A 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010B \n 41 0B 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010C \n 41 0C 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010D \n 41 0D 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010E \n 41 0E 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("010F \n 41 0F 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0110 \n 41 10 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0111 \n 41 11 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0114 \n 41 14 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0115 \n 41 15 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0116 \n 41 16 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0117 \n 41 17 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0118 \n 41 18 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0119 \n 41 19 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("011A \n 41 1A 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("011B \n 41 1B 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("011F \n 41 1F 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0121 \n 41 21 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0122 \n 41 22 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0123 \n 41 23 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0124 \n 41 24 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0125 \n 41 25 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0126 \n 41 26 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0127 \n 41 27 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0128 \n 41 28 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0129 \n 41 29 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012A \n 41 2A 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012B \n 41 2B 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012C \n 41 2C 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012D \n 41 2D 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012E \n 41 2E 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("012F \n 41 2F 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0130 \n 41 30 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0131 \n 41 31 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0132 \n 41 32 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0133 \n 41 33 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0134 \n 41 34 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0135 \n 41 35 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0136 \n 41 36 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0137 \n 41 37 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0138 \n 41 38 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("0139 \n 41 39 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("013A \n 41 3A 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("013B \n 41 3B 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("013C \n 41 3C 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("013D \n 41 3D 0C 0F   >");
	    	InterfazVisualizar.obtenerPantallaVisualizar().gestionarDatos("013F \n 41 3F 0C 0F   >");
		}
		
		/**
		 * The dialog opens on the calling thread, while the copy runs on a new thread. The dialog
		 * is dismissed after the copy whether it succeeded or threw IOException, and the failure
		 * is only logged.
		 */
		public void copiarArchivosAssets(){
		
		    //copia en segundo plano
			Log.i("PFC", "copiarArchivosAssets()");	
			activarProcesoDeDialogo("InterfazBaseDeDatos", "Copiando...");
			Log.i("PFC", "Proceso de dialogo activo");	
			Thread hilo = new Thread(){
			     
			    @Override
			    public void run(){

			        try {
			        	InterfazBaseDeDatos.copiarDatosAssets(Constante.DIRECCIONBASEDEDATOS, "BD.sqlite");
			        	Log.i("PFC", "Se pudo guardar dato");	
					} catch (IOException e) {
						Log.i("PFC", "no se pudo guardar Base de datos");	
						e.printStackTrace();
					}
					desactivarProcesoDeDialogo();
			    }
			};
			hilo.start();
		}
	
		/**
		 * Returns day, month, year, hour, minute, second and a summary; only the minute and second
		 * are padded to two digits. Example: 9:05:07 gives hour "9", minute "05", second "07" and
		 * summary "9:05:07".
		 */
		public String[] obtenerFechaYhora(){
			
			String[] resultado = { "dia", "mes", "año", "hora", "minuto", "segundo","resumen"};
			
			// The phone's own time zone, so day, month, year and hour are all local.
			Calendar cal = new GregorianCalendar();
		    
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			int horas = cal.get(Calendar.HOUR_OF_DAY);
			int minuto = cal.get(Calendar.MINUTE);
			// Calendar.MONTH counts from 0, so the +1 turns January into 1.
			int mes = cal.get(Calendar.MONTH) + 1;
			int segundo = cal.get(Calendar.SECOND);
			int año = cal.get(Calendar.YEAR);
			
			Log.i("PFC", (año + " " + mes + " " + dia + " " + horas + " " + minuto + " " + segundo));
			
			resultado[0] = dia + "";
			resultado[1] = mes + "";
			resultado[2] = año + "";
			resultado[3] = horas + "";
			resultado[4] = minuto + "";
			if (resultado[4].length() == 1){
				resultado[4] = 0 + resultado[4];
			}
			resultado[5] = segundo + "";
			if (resultado[5].length() == 1){
				resultado[5] = 0 + resultado[5];
			}
			resultado[6] = resultado[3] + ":" + resultado[4] + ":" +resultado[5];
			
			return resultado;
		}
		
		/**
		 * Creates the helper without starting it, replacing any earlier one.
		 */
		public static void crearCronometro(Chronometer cronometro){
			manejadorCronometro = new ManejadorCronometro(MIHANDLER, cronometro);
		}
		
		/**
		 * Always builds a new helper, so an earlier one is dropped before this one starts.
		 */
		public void iniciarCronometro(Chronometer cronometro){
			manejadorCronometro = new ManejadorCronometro(MIHANDLER, cronometro);
			manejadorCronometro.iniciar();
		}
		
		/**
		 * Needs crearCronometro or iniciarCronometro to have run first, because
		 * manejadorCronometro is null until then. The started flag is cleared even when the
		 * stopwatch was not running.
		 */
		public void pararCronometro(){
			if (manejadorCronometro.cronometroIniciado()){
				manejadorCronometro.parar();	
			}
			manejadorCronometro.ajustarVariableIniciado(false);
		}
		
		/**
		 * Starts again the chronometer stopped by pararCronometro, from the time it had reached.
		 */
		public void reanudarCronometro(){
			manejadorCronometro.ajustarVariableIniciado(true);
			manejadorCronometro.iniciar();
		}

		/**
		 * Like pararCronometro, this needs the helper to exist first.
		 */
		public boolean cronometroEncendido(){
			return manejadorCronometro.cronometroIniciado();
		}
		
		/**
		 * Splits a reply at its first newline and first '>'. Example: "AB\nCD>" gives PID "AB" and
		 * INFORMACION "CD". Any part that cannot be cut is stored as null. A null datos throws
		 * NullPointerException, since only index errors are caught.
		 */
		public Bundle gestionarDatosOBD2(String datos){
			Log.i("PFC", "dato a gestionar en gestionarDatosOBD2 de manejadorApl: " + datos);
			String pidDevuelto = null;
			String informacion = null;
			
			Bundle grupo  = new Bundle();

			try{	
				// With no newline, indexOf returns -1 and substring throws, so PID stays null and
				// INFORMACION is never looked for.
				pidDevuelto = datos.substring(0, (datos.indexOf("\n")));
			}catch(IndexOutOfBoundsException e){
				e.printStackTrace();
				Log.i("PFC", "Inicio del OBD");
			}
			grupo.putString("PID", pidDevuelto);
			Log.i("PFC", "PID devuelto es: " + pidDevuelto);
			
			if (pidDevuelto != null){
				Log.i("PFC", "pid.length: " + pidDevuelto.length()); 
				
				try{	
					// A missing '>', or one that comes before the newline, makes substring throw,
					// so INFORMACION stays null while PID keeps its value.
					informacion = datos.substring((datos.indexOf("\n") + 1), datos.indexOf(">"));
				}catch(IndexOutOfBoundsException e){
					e.printStackTrace();
				}
			}
			grupo.putString("INFORMACION", informacion);
			Log.i("PFC", "INFORMACION es: " + informacion);
			
			return grupo;
		}
		
		public boolean estaFiltrado(){
			return filtradoPorVehiculo;
		}
		
		public void ajustarFiltrado(boolean filtrado){
			filtradoPorVehiculo = filtrado;
		}
		
		public String obtenerVehiculoSeleccionado(){
			return nombreVehiculoSeleccionado;
		}
		
		public void ajustarNombreVehiculoSeleccionado(String nombreVehiculoSeleccionado){
			this.nombreVehiculoSeleccionado = nombreVehiculoSeleccionado;
		}
		
		/**
		 * Keeps the caller's list itself, so later changes to it show through
		 * obtenerPIDsVehiculoSeleccionado.
		 */
		public void ajustarPIDsVehiculoSeleccionado(ArrayList<String> pidsVehiculoSeleccionado){
			this.pidsVehiculoSeleccionado = pidsVehiculoSeleccionado;
		}
		
		public ArrayList<String> obtenerPIDsVehiculoSeleccionado(){
			return pidsVehiculoSeleccionado;
		}
		
		public void ajustarPIDsVehiculoSeleccionadoVisu(ArrayList<String> pidsVehiculoSeleccionadoVisu){
			this.pidsVehiculoSeleccionadoVisu = pidsVehiculoSeleccionadoVisu;
		}
		
		public ArrayList<String> obtenerPIDsVehiculoSeleccionadoVisualizacion(){
			return pidsVehiculoSeleccionadoVisu;
		}
		
		public ArrayList<String> obtenerListaPIDS(){
			return listaPIDS;
		}
		
		public void ajustarListaPIDS(ArrayList<String> listaPIDS){
			this.listaPIDS = listaPIDS;
		}
		
		/**
		 * Exposes the shared handler, so other code can post messages that handleMessage routes to
		 * the current screen.
		 */
		public Handler obtenerMIHANDLER(){
			return MIHANDLER;
		}
}
