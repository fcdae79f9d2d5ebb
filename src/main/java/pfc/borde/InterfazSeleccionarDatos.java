/*
 * Drives one Android activity that serves several screens, chosen by the integer "actividad"
 * extra: choosing a stored vehicle or a PID, adding or editing a vehicle, a small options list,
 * stored acceleration records, a DTC list read from the database, and reading or clearing a
 * vehicle's trouble codes over the OBD2 interface. onCreate inflates one of two layouts, binds
 * views and runs the routine for that mode. A tap on a list row either returns the choice in a
 * result Intent and finishes, or, on the DTC screens, opens a description panel that Back closes.
 * A long tap opens a new instance of this same activity as an options screen, and onActivityResult
 * applies the returned choice to the database. Vehicle replies reach procesarDatos and
 * gestionarDatosDtc through the static instance returned by obtenerSeleccionarDatos. That static
 * reference and the two static progress dialogs are shared by every instance.
 */
package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosDTC;
import pfc.entidad.DatosPid;
import pfc.entidad.GestionBaseDeDatos;
import pfc.entidad.ListaErrores;

/**
 * 
 * Pantalla general para las acciones en las que se necesita un dialogo entre
 * InterfazBaseDeDatos, pantalla y activity. Contiene desde listas de DTC, PIDs, opciones
 * hasta coches almacenados en BD.
 * 
 * 
 */

public class InterfazSeleccionarDatos extends Activity {
	/**
	 * Esta pantalla se usara (en la de visualizacion) para mostrar una lista
	 * que contendrá:
	 * - PIDs OBD2
	 * - Menu con codigos de errores
	 * - Menu con datos del vehiculo
	 **/
	
	// OBJETOS DE USUARIO
	private ListView listaComandos,pidsDisponibles;
	/**
	 * These views are bound in onCreate, and which of them are found depends on the layout chosen
	 * there; findViewById returns null for an id missing from that layout, so a field not bound
	 * for the current mode must not be touched on that screen.
	 */
	private TextView titulo,error,tipo,tituloBarra,descripcion,codigoError,informacionError,posibleSolucion;
	/**
	 * Holds the options shown on the options screen; rutinaSeleccionarOpciones replaces it with
	 * the "lista" extra.
	 */
	private ArrayList<String> lista;
	private AdaptadorErrores adaptadorErrores;
	private ArrayAdapter<String> adaptadorLista;
	/**
	 * DTC table rows, kept in the same order as the rows added to the adapter, so a short tap can
	 * read columns 0 to 2 of the tapped row by its position.
	 */
	private ArrayList<String[]> datosErrores;
	/**
	 * Static, so it is shared by every instance. It holds the acceleration table rows in the same
	 * order as the displayed list, and each row needs at least six columns because
	 * construirListaRegistrosAceleracion reads indexes 0 and 5.
	 */
	private static ArrayList<String[]> datosRegistrosAceleracion;
	private CheckBox checkBoxFiltrar;
	/**
	 * Static because the static helpers dialogoLeerDTC, dialogoLeerPIDs and pararDialogoLeerPIDs
	 * create and dismiss them; dialogoproceso belongs to the DTC read and dialogoproceso2 to the
	 * supported-PID read.
	 */
	private static ProgressDialog dialogoproceso,dialogoproceso2;
	private EditText nombreVehiculo,observacionesVehiculo;
	private LinearLayout botones,datosVehiculoNuevo,layoutConectar,fondo,linearLayoutGeneral;
	private LinearLayout descripcionError,layoutErroresVehiculo;
	private ImageView graficoconexion;
	private Button botonAceptar,botonCancelar,botonAgregarVehiculo;
	// VARIABLES GLOBALES
	private ArrayList<ListaErrores> listaErrores;
	/**
	 * Screen mode read from the "actividad" extra (100 when absent); almost every method branches
	 * on it.
	 */
	private int pantallaActivaDatos;
	/**
	 * Static reference to the instance that most recently ran onCreate. Because this activity
	 * starts new instances of itself, a nested screen replaces it. The static dialog helpers and
	 * obtenerSeleccionarDatos use it.
	 */
	private static InterfazSeleccionarDatos pantalla;
	/**
	 * Starts empty in onCreate, is replaced by the text after "4100", gets the text after "4120"
	 * appended, and falls back to a fixed hex string on an unusable reply or when Accept finds it
	 * empty.
	 */
	private String pidsVehiculoNuevo; // cadena hexadecimal con los PIDs
										// soportados por el vehiculo
	private boolean viendoDescripcionError;
	
	/**
	 * Works in two passes. The first switch inflates mostrarlista or descripciondtc and binds its
	 * views, and the second runs the routine for the mode. pantalla is set between them because
	 * routines such as rutinaAgregarVehiculoNuevo pass it to ProgressDialog.show. A mode matching
	 * no case leaves the activity with no content view and no routine.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which the switch
		// below calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // quitamos barra
		// titulos
		pantallaActivaDatos = getIntent().getIntExtra("actividad", 100);
		// Must exist before any AdaptadorErrores is built, because its constructor binds the
		// adapter to this list.
		listaErrores = new ArrayList<ListaErrores>();
		Log.i("PFC", ManejadorAplicacion
				.obtenerManejadorAplicacion().actividadVisibleTexto()
				+ " onCreate");
		// Reset on creation so Back closes the screen until a DTC row is opened.
		viendoDescripcionError = false;
		pidsVehiculoNuevo = "";
		switch (pantallaActivaDatos) { // cargar layout dependiendo de la
										// seleccion
		case Constante.SELECCIONARVEHICULO:
		case Constante.SELECCIONARPID:
		case Constante.AGREGARVEHICULONUEVO:
		case Constante.SELECCIONAROPCIONES:
		case Constante.EDITARVEHICULO:
		case Constante.REGISTROSACELERACION:
		case Constante.SELECCIONARDTC:
			// Seven modes share this layout, and each routine hides or shows the parts it needs,
			// such as the buttons, the checkbox or the new-vehicle form.
			setContentView(R.layout.mostrarlista);
			listaComandos = (ListView) findViewById(R.id.ListaSeleccion);
			pidsDisponibles=(ListView) findViewById(R.id.pidsdisponibles);
			titulo = (TextView) findViewById(R.id.tituloMostrarLista);
			botones = (LinearLayout) findViewById(R.id.layoutBotones);
			datosVehiculoNuevo = (LinearLayout) findViewById(R.id.layoutDatosCocheNuevo);
			descripcionError = (LinearLayout) findViewById(R.id.descripcionError);
			linearLayoutGeneral = (LinearLayout) findViewById(R.id.LinearLayoutGeneral);
			// botones su direccion y asignacion de acciones
			botonAceptar = (Button) findViewById(R.id.botonAceptar);
			botonAgregarVehiculo = (Button) findViewById(R.id.botonAgregarCoche);
			botonCancelar = (Button) findViewById(R.id.botonCancelar);
			checkBoxFiltrar = (CheckBox) findViewById(R.id.checkBoxFiltrar);
			// campos a rellenar y/o modificar para los vehiculos
			nombreVehiculo = (EditText) findViewById(R.id.nombreCoche);
			observacionesVehiculo = (EditText) findViewById(R.id.observacionesCoche);
			fondo=(LinearLayout) findViewById(R.id.fondo);
			// elementos descripcion de errores
			codigoError=(TextView) findViewById(R.id.codigoError);
			informacionError=(TextView) findViewById(R.id.informacionError);
			posibleSolucion=(TextView) findViewById(R.id.posibleSolucion);
			
			titulo.setBackgroundColor(0x9900BFFF); // transparencia en barra
			break;
		case Constante.DTCVEHICULO:
		case Constante.DESCRIPCIONDTC:
			// This layout binds its own set of views. Fields bound only in the other case, such as
			// titulo, botones or checkBoxFiltrar, stay null on these two screens.
			setContentView(R.layout.descripciondtc); // nuevo formato apartado
														// DTC
			descripcionError = (LinearLayout) findViewById(R.id.descripcionError);
			listaComandos = (ListView) findViewById(R.id.ListaSeleccion);
			layoutConectar = (LinearLayout) findViewById(R.id.layoutConectar);
			layoutErroresVehiculo = (LinearLayout) findViewById(R.id.layoutErroresVehiculo);
			error = (TextView) findViewById(R.id.error);
			tipo = (TextView) findViewById(R.id.tipo);
			tituloBarra = (TextView) findViewById(R.id.Titulo);
			descripcion = (TextView) findViewById(R.id.descripcion);
			fondo=(LinearLayout) findViewById(R.id.fondo);
			// elementos descripcion de errores
			codigoError=(TextView) findViewById(R.id.codigoError);
			informacionError=(TextView) findViewById(R.id.informacionError);
			posibleSolucion=(TextView) findViewById(R.id.posibleSolucion);
			// imagen para mostrar estado de la conexion con el interfaz bt-obd2
			graficoconexion = (ImageView) findViewById(R.id.graficoconexion);
			graficoconexion.setAdjustViewBounds(true);
			
			break;
		}
		// Set before the routines run, since they and the static dialogs use it as their Context.
		pantalla = this;
		lista = new ArrayList<String>();
		// arranque de las funciones de cada pantalla
		switch (pantallaActivaDatos) {
		case Constante.SELECCIONARVEHICULO:
			rutinaSeleccionarVehiculo(); // arrancar filtrado por vehiculo
			break;
		case Constante.SELECCIONARPID:
			rutinaSeleccionarPID();
			break;
		case Constante.AGREGARVEHICULONUEVO:
			rutinaAgregarVehiculoNuevo();
			break;
		case Constante.SELECCIONAROPCIONES:
			rutinaSeleccionarOpciones();
			break;
		case Constante.EDITARVEHICULO:
			rutinaEditarVehiculo();
			break;
		case Constante.SELECCIONARDTC:
			rutinaSeleccionarDtc();
			break;
		case Constante.REGISTROSACELERACION:
			// Emptied first; rutinaRegistrosAceleracion then replaces it with the rows read from
			// the database.
			datosRegistrosAceleracion=new ArrayList<String[]>();
			rutinaRegistrosAceleracion();
			break;
		case Constante.DTCVEHICULO:
			rutinaDtcVehiculo();
			break;
		case Constante.DESCRIPCIONDTC:
			rutinaDescripcionDtc();
			break;
		}
	}// fin OnCreate

	
	// OPERACIONES SOBRE COMPONENTES USER INTERFAZ

	/** Establecer acciones de los botones superiores de la pantalla. */
	
	private void iniciarBotones() {
		// Only the add and edit routines call this, so Accept handles just those two modes and
		// does nothing for any other.
		botonAceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Add case: it opens the database, inserts name, observations and PID hex into
				// cochesUsuario, closes the database, and returns RESULT_OK with an empty Intent.
				// The caller only logs that result, and its onResume reloads the vehicle list.
				if (pantallaActivaDatos == Constante.AGREGARVEHICULONUEVO) {
					InterfazBaseDeDatos
							.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos
																	// BD
					if (pidsVehiculoNuevo.equalsIgnoreCase("")) {
						pidsVehiculoNuevo = "80100010";
					}
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().insertarVehiculoUsuario("cochesUsuario",
					  nombreVehiculo.getText().toString(),
					  observacionesVehiculo.getText().toString(),pidsVehiculoNuevo);
					// Closed before finish so the shared database is not left open when the screen
					// returns.
					InterfazBaseDeDatos.cerrarBaseDeDatos();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
				// Edit case: three separate updates, one for each column. Each passes the value
				// the screen was opened with for that column as its last argument. The PID update
				// uses the "matricula" extra, which rutinaEditarVehiculo also copied into
				// pidsVehiculoNuevo, so with no new read the PIDs are written back unchanged.
				if (pantallaActivaDatos == Constante.EDITARVEHICULO) {
					InterfazBaseDeDatos
							.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos
																	// BD
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().modificarDatosSQL(
							"cochesUsuario", "nombre", nombreVehiculo
									.getText().toString(), getIntent()
									.getStringExtra("coche"));
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().modificarDatosSQL(
							"cochesUsuario", "observaciones",
							observacionesVehiculo.getText().toString(),
							getIntent().getStringExtra("observaciones"));
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().modificarDatosSQL(
							"cochesUsuario", "PIDs", pidsVehiculoNuevo,
							getIntent().getStringExtra("matricula"));
					InterfazBaseDeDatos.cerrarBaseDeDatos();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// Returning true marks the long press as handled, so it does not go on to fire the click.
		botonAceptar.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		
		// finish without setResult, so the caller receives Android's default RESULT_CANCELED and
		// nothing is saved.
		botonCancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		botonCancelar.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	
	// OPERACIONES BASES DE DATOS
	
	/** filtrado segun el vehiculo */
	
	public void filtrarPorVehiculo(View view) {
		// Public with a single View parameter, the form a layout's android:onClick handler takes.
		// It stores the filter flag in ManejadorAplicacion. If a vehicle is already selected, it
		// switches the list to that vehicle's PIDs when checked, or back to the full set when
		// unchecked. The "visualizacion" extra selects the reduced list of PIDs whose Formula is
		// non-zero.
		Log.i("PFC", "tocando checkbox");
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos
																// InterfazBaseDeDatos
		if (checkBoxFiltrar.isChecked()) { // comprobacion activado
			ManejadorAplicacion.obtenerManejadorAplicacion().ajustarFiltrado(true);
			if (ManejadorAplicacion.obtenerManejadorAplicacion()
					.obtenerVehiculoSeleccionado() != null) {
				titulo.setText("Coche seleccionado: "
						+ ManejadorAplicacion.obtenerManejadorAplicacion()
								.obtenerVehiculoSeleccionado());
				if (getIntent().getBooleanExtra("visualizacion", false)) {
					adaptadorLista = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1,
							ManejadorAplicacion.obtenerManejadorAplicacion().obtenerPIDsVehiculoSeleccionadoVisualizacion());
				} else {
					adaptadorLista = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1,
							ManejadorAplicacion.obtenerManejadorAplicacion()
									.obtenerPIDsVehiculoSeleccionado());
				}
				listaComandos.setAdapter(adaptadorLista);
			}
			Log.i("PFC", "checkbox activado");
			// This hint appears on every check, even when a vehicle is already selected.
			ManejadorAplicacion.mostrarTostada("Seleccione vehículo tocando la barra superior",
					true, pantalla);
		} else { // caso desactivado
			ManejadorAplicacion.obtenerManejadorAplicacion().ajustarFiltrado(false);
			Log.i("PFC", "nombreCocheSeleccionado: "
							+ ManejadorAplicacion.obtenerManejadorAplicacion()
									.obtenerVehiculoSeleccionado());
			// Filter off: the list is reloaded only when a vehicle is selected, because without
			// one rutinaSeleccionarPID already showed the unfiltered list.
			if (ManejadorAplicacion.obtenerManejadorAplicacion()
					.obtenerVehiculoSeleccionado() != null) {
				// se vuelve a cargar la lista completa de PIDs
				String[] campos = { "PID", "Descripción","Formula" };
				Log.i("PFC", "pantallaActiva: " + pantallaActivaDatos);
				// The condition is passed as a column with its operator plus a value, so only PIDs
				// whose Formula is not "0" are listed.
				if (getIntent().getBooleanExtra("visualizacion", false)==true) {
					adaptadorLista = new ArrayAdapter<String>(
							this,
							android.R.layout.simple_list_item_1,
							DatosPid.obtenerDatosPid().obtenerDatosPIDVisualizacion(
									"PIDs", campos, "Formula !=","0"));
				} else {
					adaptadorLista = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, GestionBaseDeDatos.obtenerGestionDatosBaseDatos()
									.obtenerTodosLosDatosTabla(
											"PIDs"));
				}
				listaComandos.setAdapter(adaptadorLista);
				// Resets the title even though the selected vehicle remains stored in
				// ManejadorAplicacion.
				titulo.setText("Ningun vehículo seleccionado");
			}
			Log.i("PFC", "checkbox desactivado");
		}
		// Closed on both branches, matching the single open at the start.
		InterfazBaseDeDatos.cerrarBaseDeDatos();
	}
	
	/** Actividad para seleccionar vehiculos del almacen de la base de datos. */
	
	private void rutinaSeleccionarVehiculo() {
		// Lists every row of the table named by the "tabla" extra, from the database named by
		// "baseDatos". Each row's text is later split on colons by the tap handlers. onResume
		// repeats this load, so additions, edits and deletions made in child screens show up on
		// return.
		titulo.setClickable(false);
		titulo.setText("Seleccionar Vehículo");
		botones.setVisibility(View.GONE);
		checkBoxFiltrar.setVisibility(View.GONE);
		botonAgregarVehiculo.setVisibility(View.VISIBLE);
		// rescatamos InterfazBaseDeDatos y pasamos la tabla "cochesUsuario" para mostrarla.
		// La clase GestionBaseDeDatos se supone que sabe de las tablas y como rescatar los datos.
		InterfazBaseDeDatos.abrirBaseDeDatos(getIntent().getStringExtra("baseDatos")); // abrimos InterfazBaseDeDatos
		// aqui pongo la que me interesa para seleccionar coches
		adaptadorLista = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, GestionBaseDeDatos.obtenerGestionDatosBaseDatos()
						.obtenerTodosLosDatosTabla(getIntent().getStringExtra("tabla")));
		// getCount is read after the adapter is set, so the title reflects the rows just loaded.
		listaComandos.setAdapter(adaptadorLista); // cargamos la lista
		InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
		// compruebo que hay coches y pongo titulo
		if (listaComandos.getCount() > 0) {
			titulo.setText("Seleccionar Vehículo: "+ listaComandos.getCount()+ " disponibles");
		} else {
			titulo.setText("Seleccionar Vehículo: no hay vehículos");
		}
		// The short tap returns the vehicle, and the long tap opens the Borrar/Editar options.
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
		listaComandos.setOnItemLongClickListener(oyenteListaPulsacionLarga);
	}
	
	/** Operaciones para seleccionar los PIDs que se vigilaran. */
	
	private void rutinaSeleccionarPID() {
		// Picks one of four list sources. With the filter on and a vehicle selected, it shows the
		// PIDs already stored in ManejadorAplicacion. Otherwise it shows the Formula-filtered
		// subset or the whole table, and in those two cases also stores the same data in
		// ManejadorAplicacion through ajustarListaPIDS.
		Log.i("PFC", "Rutina seleccionar PID");
		titulo.setText("Ningun vehículo seleccionado");
		botones.setVisibility(View.GONE);

		InterfazBaseDeDatos.abrirBaseDeDatos(getIntent().getStringExtra("baseDatos")); // abrimos
																				// InterfazBaseDeDatos
																				// general
																				// con
																				// todos
																				// los
																				// PIDs
		if (ManejadorAplicacion.obtenerManejadorAplicacion().estaFiltrado() == true && ManejadorAplicacion.obtenerManejadorAplicacion()
				.obtenerVehiculoSeleccionado() != null) { // comprobamos
																// si activado
																// filtrado
																// y
																// vehiculo
																// seleccionado
			Log.i("PFC", "titulo: vehículo seleccionado: "
							+ ManejadorAplicacion.obtenerManejadorAplicacion()
									.obtenerVehiculoSeleccionado());
			// Takes no database data on this branch, although the database is open; the vehicle's
			// PIDs came from an earlier selection.
			titulo.setText("vehículo seleccionado: "
					+ ManejadorAplicacion.obtenerManejadorAplicacion().obtenerVehiculoSeleccionado());
			// los pids del vehiculo seleccionado ya estan cargados
			if (getIntent().getBooleanExtra("visualizacion", false)==true) {
				adaptadorLista = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, ManejadorAplicacion
								.obtenerManejadorAplicacion()
								.obtenerPIDsVehiculoSeleccionadoVisualizacion());
			} else {
				adaptadorLista = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, ManejadorAplicacion
								.obtenerManejadorAplicacion()
								.obtenerPIDsVehiculoSeleccionado());
			}
			listaComandos.setAdapter(adaptadorLista); // cargamos la lista
			Log.i("PFC", "FILTRANDO");
		} else { // mostrar todos los pids sin filtrado
			// With "visualizacion" set, only PIDs whose Formula is non-zero are offered, both in
			// the list and in the shared copy.
			if (getIntent().getBooleanExtra("visualizacion", false)==true) {
				// filtro los pids que me sirven para visualizar
				Log.i("PFC", "visualializar true");
				String[] campos = { "PID", "Descripción","Formula" };
				adaptadorLista = new ArrayAdapter<String>(
						this,
						android.R.layout.simple_list_item_1,
						DatosPid.obtenerDatosPid().obtenerDatosPIDVisualizacion("PIDs",
								campos, "Formula !=","0"));
				// cargo la lista de los globales
				ManejadorAplicacion.obtenerManejadorAplicacion().ajustarListaPIDS(
						DatosPid.obtenerDatosPid().obtenerDatosPIDVisualizacionArray("PIDs",
								campos, "Formula !=","0"));
				listaComandos.setAdapter(adaptadorLista); // cargamos la
															// lista
			} else {
				Log.i("PFC", "Seleccionar PIDs de comandos");
				adaptadorLista = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, GestionBaseDeDatos.obtenerGestionDatosBaseDatos()
								.obtenerTodosLosDatosTabla(getIntent().getStringExtra("tabla")));
				// The table is read a second time here to fill ManejadorAplicacion's list with the
				// same rows the adapter shows.
				ManejadorAplicacion.obtenerManejadorAplicacion().ajustarListaPIDS(
						GestionBaseDeDatos.obtenerGestionDatosBaseDatos()
								.obtenerTodosLosDatosTabla(
										getIntent().getStringExtra("tabla")));
				listaComandos.setAdapter(adaptadorLista); // cargamos
															// la
															// lista
			}

		}
		// Both listeners are set on every branch; the long tap returns false in this mode, so it
		// is not consumed.
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
		listaComandos.setOnItemLongClickListener(oyenteListaPulsacionLarga);
		InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
	} // final Seleccionar PIDs
	
	/** Rutina para rescatar DTCs almacenados en la base de datos */
	
	private void rutinaSeleccionarDtc() {
		// Loads the DTC rows from the table named by "tabla" while the database is open, then
		// copies code and description into adaptadorErrores. datosErrores keeps the full rows so a
		// tap can show columns 0 to 2.
		Log.i("PFC", "Actividad Seleccionar DTC");
		titulo.setText("Lista de DTCs");
		descripcionError.setVisibility(View.GONE);
		checkBoxFiltrar.setVisibility(View.GONE);
		botones.setVisibility(View.GONE);
		// The adapter is attached while still empty. Rows added later through insert appear
		// because ArrayAdapter notifies the list on each change by default.
		adaptadorErrores = new AdaptadorErrores(this); // adaptador para
														// ListaErrores
		listaComandos.setAdapter(adaptadorErrores); // cargar adaptador
		InterfazBaseDeDatos.abrirBaseDeDatos(getIntent().getStringExtra("baseDatos")); // abrimos
																				// InterfazBaseDeDatos
		datosErrores = cargarStringErrores(getIntent().getStringExtra("tabla"));
		// Closed before filling the adapter, since that step only uses the rows already in memory.
		InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
		cargarDTCenAdaptador(datosErrores);
		// saco los codigos de la fila, leo en BD informacion de ellos
		// lo recojo en forma de array de string y lo insertarlos en el
		// adaptador de la lista
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
	}
	
	/** Rutina para agregar vehiculos a la base de datos */
	
	private void rutinaAgregarVehiculoNuevo() {
		// Showing and at once dismissing dialogoproceso2 leaves the static field non-null, so
		// pararDialogoLeerPIDs can call isShowing even if no PID read was started. The PIDs are
		// read only when the user triggers obtenerPIDs.
		Log.i("PFC", "Actividad agregar vehiculo");
		dialogoproceso2 = ProgressDialog.show(pantalla, "PIDs",
				"Extrayendo PIDs del vehículo", true, true);
		dialogoproceso2.dismiss();
		// opcion de poner los datos del nuevo vehiculo. El resto tendra
		// defecto (sin borrados y pids 0120-0140)
		datosVehiculoNuevo.setVisibility(View.VISIBLE);
		// Shows Accept and Cancel, whose handlers iniciarBotones sets below.
		botones.setVisibility(View.VISIBLE);
		checkBoxFiltrar.setVisibility(View.GONE);
		titulo.setText("Agregar vehículo nuevo");
		// asigno acciones para los botones de aceptar y cancelar
		iniciarBotones();
	}
	
	/** Rutina para editar información del vehículo seleccionado */
	
	private void rutinaEditarVehiculo() {
		// Fills the form from the extras the options screen passed on. The "matricula" extra holds
		// the hex text after the row's second colon; it is decoded into the PID list and copied
		// into pidsVehiculoNuevo, so Accept keeps those PIDs unless a new read replaces them.
		Log.i("PFC", "Actividad editar vehiculo");
		datosVehiculoNuevo.setVisibility(View.VISIBLE);
		botones.setVisibility(View.VISIBLE);
		checkBoxFiltrar.setVisibility(View.GONE);
		titulo.setText("Editar vehículo");
		// Adds 10 pixels of vertical padding to the title on this screen only.
		titulo.setPadding(0, 10, 0, 10);
		// meto los datos en las cajas y preparo botones
		nombreVehiculo.setText(getIntent().getStringExtra("coche"));
		observacionesVehiculo.setText(getIntent().getStringExtra("observaciones"));
		// recojo los pids, decodifico e imprimo en lista
		ArrayList<String> PIDs = DatosPid.obtenerDatosPid().obtenerSignificadoDePIDsCeroCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD(getIntent().getStringExtra("matricula")));
		Log.i("PFC","numero de PIDs: "+PIDs.size());
		
		// Supported PIDs go to the second list, pidsDisponibles, leaving listaComandos unused on
		// this screen.
		adaptadorLista = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PIDs);
		pidsDisponibles.setAdapter(adaptadorLista);
		pidsVehiculoNuevo=getIntent().getStringExtra("matricula");
		iniciarBotones();
	}
	
	/** Rutina para mostrar opciones desde listas */
	
	private void rutinaSeleccionarOpciones() {
		// Items come from the "lista" extra. The short tap compares a row's text
		// case-insensitively with "editar" and "borrar", so callers pass "Editar" and "Borrar".
		titulo.setText("Opciones");
		checkBoxFiltrar.setVisibility(View.GONE);
		botones.setVisibility(View.GONE);
		lista = getIntent().getStringArrayListExtra("lista");
		adaptadorLista = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lista);
		listaComandos.setAdapter(adaptadorLista);
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
		listaComandos.setOnItemLongClickListener(oyenteListaPulsacionLarga);
	}
		
	/** Rutina para mostrar registros aceleracion almacenados en la base de datos */
	
	private void rutinaRegistrosAceleracion() {
		// Reads the rows of the table named by "tabla" and shows each as column 5, a newline, then
		// column 0. onResume repeats the load after a deletion.
		Log.i("PFC", "Actividad " + "RegistrosAceleracion");
		titulo.setText("Registros");
		checkBoxFiltrar.setVisibility(View.GONE);
		botones.setVisibility(View.GONE);
		// hay que abrir la InterfazBaseDeDatos, aqui esta la informacion de las tablas
		InterfazBaseDeDatos.abrirBaseDeDatos(getIntent().getStringExtra("baseDatos"));
		datosRegistrosAceleracion=GestionBaseDeDatos.obtenerGestionDatosBaseDatos().obtenerTodoLosDatosRendimiento(getIntent().getStringExtra("tabla"));
		adaptadorLista = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, construirListaRegistrosAceleracion(datosRegistrosAceleracion));
		listaComandos.setAdapter(adaptadorLista);
		InterfazBaseDeDatos.cerrarBaseDeDatos();
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
		listaComandos.setOnItemLongClickListener(oyenteListaPulsacionLarga);
	}
	
	/** Asignar acciones a las pulsaciones cortas */
	
	private OnItemClickListener oyenteListaPulsacionCorta = new OnItemClickListener() {
		// One listener serves all list screens and branches on pantallaActivaDatos. Selection
		// screens put the choice under "eleccion" and finish with RESULT_OK. The two DTC screens
		// instead switch to the description panel and set viendoDescripcionError, so Back returns
		// to the list.
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long idFila) {
			// Shows the tapped row's columns 0 to 2 from datosErrores as code, information and
			// possible solution. Quotes are not stripped here, unlike in the list.
			if (pantallaActivaDatos == Constante.SELECCIONARDTC) {
				viendoDescripcionError=true;
				String aux[] = datosErrores.get(position);
				descripcionError.setVisibility(View.VISIBLE);
				linearLayoutGeneral.setVisibility(View.GONE);
				codigoError.setText(aux[0]);
				informacionError.setText(aux[1]);
				posibleSolucion.setText(aux[2]);
			}
			// Reads the entry at the tapped position from listaErrores, which also holds the
			// "Código recibido" and "Sistema" rows added by gestionarDatosDtc.
			if (pantallaActivaDatos == Constante.DTCVEHICULO) {
				viendoDescripcionError=true;
				layoutErroresVehiculo.setVisibility(View.GONE);
				descripcionError.setVisibility(View.VISIBLE);
				listaComandos.setVisibility(View.GONE);
				codigoError
						.setText(listaErrores.get(position).obtenerError());
				informacionError.setText(listaErrores.get(
						position).obtenerDescripcion());
				posibleSolucion.setText(listaErrores.get(
						position).obtenerCausa());
			}
			// Returns both the displayed text and the whole row at the same position of
			// datosRegistrosAceleracion, whose order matches the list.
			if (pantallaActivaDatos == Constante.REGISTROSACELERACION) {
				Intent intent = new Intent();
				String informacion=((TextView)view).getText().toString();
				intent.putExtra("eleccion",informacion);
				intent.putExtra("datos", cargarRegistros(datosRegistrosAceleracion,position));
				setResult(RESULT_OK,intent);
				finish();
			}
			// The PID is the text before the first colon; for example "0105: …" returns "0105". A
			// row without a colon makes substring throw StringIndexOutOfBoundsException, a
			// subclass of the caught exception, and an empty PID is returned.
			if (pantallaActivaDatos == Constante.SELECCIONARPID) {
				Intent intent = new Intent();
				String informacion=((TextView)view).getText().toString();
				String PID = "";
				try {
					PID=informacion.substring(0, informacion.indexOf(":"));
				} catch (IndexOutOfBoundsException e) {
					Log.i("PFC", "ERROR en el substring");
					e.printStackTrace();
				}
				intent.putExtra("eleccion", PID); 
				setResult(RESULT_OK, intent);
				finish(); 
			}
			// The row text is split on colons. With "Seat: diesel: 81 00", nombre is "Seat", two
			// cuts past the first and second colon leave " 81 00", and removing spaces leaves
			// "8100". That hex is decoded into the vehicle's PID list and into a separate display
			// list. Unlike the long tap, there is no try here, so a row without a colon throws.
			if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
				Intent intent = new Intent();
				String informacion = ((TextView) view).getText().toString();
				String nombre = informacion.substring(0,
						informacion.indexOf(":"));
				informacion = informacion.substring(informacion.indexOf(":")+1);
				informacion = informacion.substring(informacion.indexOf(":")+1);
				
				Log.i("PFC", "informacion hex de los PIDs: "+informacion);
				
				intent.putExtra("eleccion", nombre);
				ArrayList<String> PIDs = new ArrayList<String>();
				ArrayList<String> listaPidsVisu = new ArrayList<String>();
				ArrayList<String[]> aux = new ArrayList<String[]>();
				informacion=informacion.replaceAll(" ", "");
				Log.i("PFC", "longitud PIDs: "+informacion.length());
				PIDs=DatosPid.obtenerDatosPid().obtenerSignificadoDePIDsCeroCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD(informacion));
				// hago una lista de pids solo para visualizar
				aux=DatosPid.obtenerDatosPid().obtenerSignificadoDePIDsVectorizado(InterfazBaseDeDatos.obtenerBinarioEnBCD(informacion));
				Log.i("PFC", "aux.size: "+aux.size());
				for(int i=0;i<aux.size();i++){
					Log.i("PFC", "i: "+i);
					String aux2[]=aux.get(i);
					Log.i("PFC", "aux2[4]: "+aux2[4]);
					// A decoded entry joins the display list only when index 4 is non-null and not
					// "0", and it is shown as index 1 ": " index 2; each entry needs at least five
					// elements.
					if(aux2[4]!=null && !aux2[4].equalsIgnoreCase("0")){
						Log.i("PFC", "aux2[1] y 2: "+aux2[1]+": "+aux2[2]);
						listaPidsVisu.add(aux2[1]+": "+aux2[2]);
					}
				}
				// onActivityResult, request 1, stores both lists in ManejadorAplicacion under
				// "PIDs" and "PIDVISU".
				intent.putStringArrayListExtra("PIDs", PIDs);
				intent.putStringArrayListExtra("PIDVISU", listaPidsVisu);
				setResult(RESULT_OK, intent);
				finish();
			}
			// Returns the chosen action. "editar" passes back the vehicle's three extras. "borrar"
			// without a "coche" extra is the acceleration-record case, opened from a record long
			// tap that sets no "coche", and returns the table, nombre and column for the delete.
			if (pantallaActivaDatos == Constante.SELECCIONAROPCIONES) {
				String informacion = ((TextView) view).getText().toString();
				if (informacion.equalsIgnoreCase("editar")) {
					Log.i("PFC", "editamos vehiculo");
					Intent intent = new Intent();
					intent.putExtra("coche", getIntent().getStringExtra("coche"));
					intent.putExtra("observaciones", getIntent().getStringExtra("observaciones"));
					intent.putExtra("matricula", getIntent().getStringExtra("matricula"));
					intent.putExtra("eleccion", "editar");
					setResult(RESULT_OK, intent);
					finish();
				}
				if (informacion.equalsIgnoreCase("borrar")) {
					// A null "coche" is the only thing that separates deleting a record from
					// deleting a vehicle.
					if (getIntent().getStringExtra("coche") == null) {
						Log.i("PFC", "borramos Registro");
						Intent intent = new Intent();
						intent.putExtra("tabla", "aceleracion");
						intent.putExtra("nombre", getIntent().getStringExtra("nombre"));
						intent.putExtra("columna", "fecha");
						intent.putExtra("eleccion", "borrar");
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Log.i("PFC", "borramos vehiculo");
						Intent intent = new Intent();
						intent.putExtra("coche", getIntent().getStringExtra("coche"));
						intent.putExtra("eleccion", "borrar");
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	};
	
	/** Asignar acciones a las pulsaciones largas */
	
	private OnItemLongClickListener oyenteListaPulsacionLarga = new OnItemLongClickListener() {

		// Long taps: the DTC list only logs and consumes the tap. Records open an options screen
		// with "Borrar" under request 4. PIDs return false, leaving the tap unconsumed. Vehicles
		// are split into three parts and open "Borrar"/"Editar" under request 3. Other modes
		// return false.
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long idFila) {
			if (pantallaActivaDatos == Constante.SELECCIONARDTC) {
				String informacion=((TextView)view).getText().toString();
				Log.i("PFC", "seleccion larga: "+informacion);
				return true;
			}
			if (pantallaActivaDatos == Constante.REGISTROSACELERACION) {
				ArrayList<String> opciones2=new ArrayList<String>();
				opciones2.add("Borrar");
				String informacion=((TextView) view).getText().toString();
				// The text after the newline is column 0 of the record row, as built by
				// construirListaRegistrosAceleracion. It is sent as "nombre" to match the "fecha"
				// column.
				informacion=informacion.substring(informacion.indexOf("\n")+1);
				Log.i("PFC", "registro= "+informacion);
				Intent intent = new Intent(InterfazSeleccionarDatos.this,
						InterfazSeleccionarDatos.class);
				intent.putExtra("tabla", "aceleracion");
				intent.putExtra("nombre",informacion);
				intent.putExtra("columna", "fecha");
				intent.putStringArrayListExtra("lista",opciones2);
				intent.putExtra("actividad", Constante.SELECCIONAROPCIONES);
				startActivityForResult(intent, 4);
				return true;
			}
			if (pantallaActivaDatos == Constante.SELECCIONARPID) {
				return false;
			}
			if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
				String opciones[]={"Borrar","Editar"};
				ArrayList<String> opciones2=new ArrayList<String>();
				opciones2.add("Borrar");
				opciones2.add("Editar");
				// Trace for "Seat: diesel: 8100": coche is "Seat"; aux is " diesel: 8100";
				// observaciones runs from index 1 to the next colon, "diesel"; matricula starts
				// two characters after that colon, "8100". aux is never null, because substring
				// from indexOf + 1 cannot throw, so a failed cut only leaves that one value null.
				String coche=null,observaciones=null,matricula=null,aux=null; // informacion para borrar o editar vehiculo
				String informacion = ((TextView) view).getText().toString();
				try {
					coche=informacion.substring(0, informacion.indexOf(": "));
					Log.i("PFC", "vehiculo="+coche);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				try {
					aux=informacion.substring(informacion.indexOf(":")+1);
					Log.i("PFC", "aux="+aux);
					observaciones=aux.substring(1, aux.indexOf(":"));
					Log.i("PFC", "observaciones="+observaciones);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				try {
					matricula=aux.substring(aux.indexOf(":")+2);
					Log.i("PFC", "matricula="+matricula);
				} catch (IndexOutOfBoundsException e) {
					Log.i("PFC", "matricula: no funciona");
					e.printStackTrace();
				}
				// Opens a new instance as the options screen; request 3 in onActivityResult
				// deletes the vehicle or starts the edit screen.
				Intent intent = new Intent(InterfazSeleccionarDatos.this, InterfazSeleccionarDatos.class);
				intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
				intent.putExtra("tabla", "cochesUsuario");
				intent.putExtra("opciones", opciones);
				intent.putExtra("coche", coche);
				intent.putExtra("observaciones", observaciones);
				intent.putExtra("matricula", matricula);
				intent.putStringArrayListExtra("lista",opciones2);
				intent.putExtra("actividad", Constante.SELECCIONAROPCIONES);
				startActivityForResult(intent,3);
				return true;
			}		
			return false;
		}
	};
	
	
	/** Seleccionar vehículo del almacen */
	
	public void seleccionarVehiculo(View view) {
		// Tapping the title only acts on the PID screen with the filter on, where it opens the
		// vehicle chooser under request 1.
		Log.i("PFC", "tocando titulo");
		if (ManejadorAplicacion.obtenerManejadorAplicacion().estaFiltrado() == true
				&& pantallaActivaDatos == Constante.SELECCIONARPID) {
			rutinaVehiculo();
		}
	}
	
	/** Agregar vehículo al almacen */
	
	public void agregarVehiculo(View view) {
		// Opens the add form under request VEHICULONUEVO; the new row appears through this
		// screen's onResume reload.
		if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
			Log.i("PFC", "tocando boton agregar coche");
			Intent intent = new Intent(this, InterfazSeleccionarDatos.class);
			intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
			intent.putExtra("tabla", "cochesUsuario");
			intent.putExtra("actividad",Constante.AGREGARVEHICULONUEVO);
			startActivityForResult(intent, Constante.VEHICULONUEVO);
		}
	}
	
	/** Obtener los PIDs soportados por el vehículo */
	
	public void obtenerPIDs(View view) {
		// Has three states. If data can be sent, it sends the supported-PID request and shows the
		// progress dialog. If connected but still waiting for the link, it only asks the user to
		// wait. If not connected, it runs rutinaConectar. When connected, with the wait elapsed,
		// but unable to send, nothing happens.
		if (ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()) {
			// "0100" is the OBD-II service 01 request for the supported-PID bitmap. It is sent as
			// the bytes of its characters, and procesarDatos looks for the "4100" reply.
			String datos = "0100";
			byte[] dato = datos.getBytes();
			// aqui dialogo vacio hasta que recibamos o pasa tiempo
			dialogoLeerPIDs();
			ManejadorAplicacion.mostrarTostada(
							"Rescatando datos del vehículo", true, pantalla);
			ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);
		} else if(ManejadorAplicacion.estaIfConectado() && !ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo()){
			ManejadorAplicacion.mostrarTostada(
					"Comprobando conectividad, espere unos segundos",
					false, pantalla);
		} else if(!ManejadorAplicacion.estaIfConectado()){
			rutinaConectar();
			ManejadorAplicacion.mostrarTostada(
					"Es necesario conectar el interfaz",
					false, pantalla);
		}
	}
	
	/** Obtener los DTCs */
	
	private void rutinaDtcVehiculo() {
		// Showing and dismissing dialogoproceso leaves the static field non-null for
		// gestionarDatosDtc's isShowing check. The actual read is started by onResume through
		// rutinaLeerErrores.
		Log.i("PFC", "rutina DTC vehiculo");
		dialogoproceso = ProgressDialog
				.show(pantalla, "DTCs", "Extrayendo errores del vehículo", true,true);
		dialogoproceso.dismiss(); // aqui no hay dialogo
		Drawable fondoDtcVehiculo = getResources().getDrawable(R.drawable.textura2);
		// Only this mode replaces the background with the textura2 drawable.
		fondo.setBackgroundDrawable(fondoDtcVehiculo);
		error.setVisibility(View.GONE);
		tipo.setVisibility(View.GONE);
		layoutErroresVehiculo.setVisibility(View.VISIBLE);
		descripcion.setVisibility(View.GONE);
		adaptadorErrores = new AdaptadorErrores(this);
		listaComandos.setAdapter(adaptadorErrores); // cargar adaptador
		listaComandos.setOnItemClickListener(oyenteListaPulsacionCorta);
	}
	
	/** Información de la barra de navegación */
	
	private void informacionPantalla(){
		// Help text for the DTC screen. The "Aceptar" button has no listener, so it only closes
		// the dialog.
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		alerta.setTitle("Información");
		alerta.setMessage("Gestionar errores del vehículo. \n\n" +
				"En esta sección nos comunicamos con el vehículo para borrar o extraer los DTCs almacenados. \n\n" +
				"Es necesaria la conexión con el interfaz bluetooth OBD2 previamente elegido en la pantalla inicial.\n\n" +
				"Seleccione leer o borrar desde este mismo menú. Si previamente el sistema está conectado al interfaz OBD2, se iniciará automáticamente la extracción de errores.\n\n" +
				"Seleccione los DTCs de la lista para ver los detalles.\n\n");
		alerta.setPositiveButton("Aceptar",null);
		alerta.show();
	}
	
	/** Detalles de un DTC */
	
	private void rutinaDescripcionDtc() {
		// Hides the connection bar and blanks the three text fields.
		layoutConectar.setVisibility(View.GONE);
		error.setText("");
		tipo.setText("");
		descripcion.setText("");
	}
	
	/** Eleccion de vehículo para seleccionar los PIDs */
	
	private void rutinaVehiculo() {
		// Request 1: onActivityResult stores the chosen vehicle and its PID lists in
		// ManejadorAplicacion and reloads this screen's list.
		Intent intent = new Intent(this, InterfazSeleccionarDatos.class);
		intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		intent.putExtra("tabla", "cochesUsuario");
		intent.putExtra("actividad", Constante.SELECCIONARVEHICULO);
		startActivityForResult(intent, 1);
	}
	
	/** Obtener el array con un registro de aceleración */
	
	private String[] cargarRegistros(ArrayList<String[]> datos,int posicion){
		// Throws IndexOutOfBoundsException if posicion is outside datos, so it relies on the list
		// and the data having the same order and length.
		return datos.get(posicion);
	}
	
	/** Crea el array de ListaErrores para llenar una lista DTCS */
	
	private ArrayList<String[]> cargarStringErrores(String tabla) {
		// Callers must have the database open; rutinaSeleccionarDtc opens and closes it around
		// this call.
		ArrayList<String[]> datos = DatosDTC.getDatosDTC().obtenerDatosDTC(tabla);
		Log.i("PFC", "InterfazBaseDeDatos cargados: " + datos.size());
		return datos;
	}
	
	/** Cargar DTCs al adaptador para que llene la lista */
	
	private void cargarDTCenAdaptador(ArrayList<String[]> datos){
		
		// Adds each row's column 0 as code and column 1 as description, with every double quote
		// removed, and an empty cause; the full row stays in datosErrores for the tap handler.
		int n = datos.size();
		Log.i("PFC", "N= " + n);
		for (int i = 0; i < n; i++) {
			String[] aux = datos.get(i);
			adaptadorErrores.add(aux[0].replaceAll("\"", ""), aux[1].replaceAll("\"", ""), "");
			Log.i("PFC", "I= " + i);
		}
	}
	
	/** Construir una lista de fechas de registros de aceleración */
	
	private ArrayList<String> construirListaRegistrosAceleracion(ArrayList<String[]> datos){
		// Builds one display line per row, column 5 then a newline then column 0. The long tap
		// recovers column 0 by taking the text after the newline.
		ArrayList<String> lista=new ArrayList<String>();
		int longitudLista=datos.size();
		Log.i("PFC","Longitud de la lista: "+longitudLista);
		for(int n=0;n<longitudLista;n++){
			String aux[]=datos.get(n);
			lista.add(aux[5]+"\n"+aux[0]);
		}
		return lista;
	}

	/** Recoger los errores de la información obtenida por bluetooth y tratarlos */
	
	public static ArrayList<String> erroresEncontrados(String informacion) {
		// Decodes a service 03 reply into DTC strings. It returns null when the text contains no
		// "43", and ["0"] when fewer than four digits follow or the first group is "0000".
		// Otherwise it returns one entry per four-digit group, with "0" for a group whose code
		// bits are all zero. A non-null result therefore always has at least one entry.
		ArrayList<String> errores = new ArrayList<String>();
		ArrayList<String> auxErrores = new ArrayList<String>();
		// Only the first occurrence of "43" is used as the reply header, and everything after it
		// is read as code groups.
		if (informacion.indexOf("43") == -1) { // si es -1 no hay DTCs
			errores = null;
		} else {
			Log.i("PFC", "Encontrada coincidencia");
			String aux = null;
			try {
				aux = informacion.substring(informacion.indexOf("43") + 2); // quitamos cabecera
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				Log.i("PFC", "InterfazBaseDeDatos no validos");
				return null;
			}
			// Spaces are removed before cutting, so "01 33 00 00" becomes "01330000".
			aux = aux.replaceAll(" ", ""); // quitamos espacios
			Log.i("PFC", "aux= " + aux);
			
			
			// Fewer than four characters make substring throw; primerError stays null and the
			// reply counts as having no codes.
			String primerError = null;
			try {
				primerError = aux.substring(0, 4);	// comprobar si 0000
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if (primerError == null || primerError.equalsIgnoreCase("0000")) {
				errores.add("0"); // no hay DTCs
			} else {
				Log.i("PFC", "InterfazBaseDeDatos validos");
				
				Log.i("PFC","numero de datos: "+aux.length());
				// Integer division drops a trailing partial group; "01330000" gives two groups,
				// "0133" and "0000", and nine digits would also give two.
				int longitud = aux.length() / 4;
				for (int i = 0; i < longitud; i++) {
					Log.i("PFC", "i= " + i );
					Log.i("PFC", "aux= " + aux);
					auxErrores.add(aux.substring(0, 4));
					aux = aux.substring(4);
				}
				if (auxErrores.size() == 0) {
					return null;
				}
				for (int i = 0; i < auxErrores.size(); i++) {

					// Each four-hex-digit group becomes a string of binary digits, which the rest
					// of the loop cuts as 16 bits. Long.parseLong reads those digits as a decimal
					// number only to test for all zeros; 16 digits fit in a long.
					String aux2 = auxErrores.get(i); // rescatamos de array de strings

					aux2 = InterfazBaseDeDatos.obtenerBinarioEnBCD(aux2); // pasamos a binario como string

					// MSN 00 01 10 11 el primer campo
					if (Long.parseLong(aux2) == 0 && i == 0) {
						// Only the first group can end the decode early here, with a single "0".
						errores.add("0");
						return errores;
					}

					// The top two bits choose the letter, as OBD-II defines it: 00 P, 01 C, 10 B,
					// 11 U. For "4123" the bits 0100000100100011 start with 01, so the letter is
					// C.
					aux = aux2.substring(0, 2);
					String letra = null;
					if (aux.equalsIgnoreCase("00")) {
						letra = "P";
					}
					if (aux.equalsIgnoreCase("01")) {
						letra = "C";
					}
					if (aux.equalsIgnoreCase("10")) {
						letra = "B";
					}
					if (aux.equalsIgnoreCase("11")) {
						letra = "U";
					}
					Log.i("PFC", "letra: " + letra); // contiene C P U o B

					// The two letter bits are replaced by zeros, so the first digit carries only
					// the remaining two bits and is 0 to 3. For "4123" this gives
					// 0000000100100011, which is read as the digits 0, 1, 2 and 3 and produces
					// "C0123".
					aux = "00" + aux2.substring(2);
					Log.i("PFC", "aux: " + aux);
					// rescato los nibbles y paso de binario a char hexadecimal
					String numero1 = Integer.toHexString(Integer.parseInt(aux.substring(0, 4), 2));
					String numero2 = Integer.toHexString(Integer.parseInt(aux.substring(4, 8), 2));
					String numero3 = Integer.toHexString(Integer.parseInt(aux.substring(8, 12), 2));
					String numero4 = Integer.toHexString(Integer.parseInt(aux.substring(12, 16), 2));

					Log.i("PFC", "OK");
					// A group whose 14 code bits are all zero still adds "0", so errores keeps one
					// entry per group and errores.get(i) below is always in range.
					if (Long.parseLong(aux) == 0) { // si nada seguimos
						Log.i("PFC", "ERROR");
						errores.add("0");
					} else {
						Log.i("PFC", "ERROR1");

						errores.add(letra + numero1 + numero2 + numero3 + numero4); // concatenamos
						Log.i("PFC", "ERROR2");
					}
					Log.i("PFC", "ERROR: " + errores.get(i));
				}
			}
		}
		return errores;
	}// final errores encontrados
	
	/** Gestionar los DTCs recibidos por el interfaz bluetooth y mostrarlos en la lista */
	
	public void gestionarDatosDtc(String datos) {
		// Handles a DTC reply. It dismisses the read dialog and splits the raw text with
		// gestionarDatosOBD2. Only when that Bundle has a "PID" does it add a row with the raw
		// text, then one row per decoded code looked up in the DTCS table. A null decode adds
		// "Datos no validos".
		Log.i("PFC", "En Gestionar DatosDTC: " + datos);
		// dialogoproceso is non-null here because rutinaDtcVehiculo created it when the screen
		// opened.
		if (dialogoproceso.isShowing()) {
			dialogoproceso.dismiss();
		}
		Log.i("PFC", "En Gestionar Datos2: " + datos);
		Bundle grupo = ManejadorAplicacion.obtenerManejadorAplicacion().gestionarDatosOBD2(datos);
		if (grupo.getString("PID") != null) {
			adaptadorErrores.add("Código recibido", grupo.getString("INFORMACION"), "");
			String informacion = grupo.getString("INFORMACION");
			Log.i("PFC", "INFORMACION: " + informacion);
			ArrayList<String> errores = erroresEncontrados(informacion);
			if (errores != null) {
				String[] columnas = { "codigo", "localizacion", "causa" };
				for (int i = 0; i < errores.size(); i++) {
					if (!errores.get(i).equalsIgnoreCase("0")) {
						Log.i("PFC", "columnas creado");
						// The database is opened and closed around each single lookup.
						InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos InterfazBaseDeDatos
						Log.i("PFC", "base de datos abierta");
						String[] error = DatosDTC.getDatosDTC().obtenerDatoDTC("DTCS", "codigo like",
								"%" + errores.get(i) + "%", columnas);
						InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
						// A null code means the LIKE lookup found no row; the code is then listed
						// with "Error no encontrado en base de datos". Otherwise quotes are
						// stripped from the code and location.
						if (error[0] != null) {
							error[0] = error[0].replaceAll("\"", "");
							adaptadorErrores.add(error[0], error[1].replaceAll("\"", ""), error[2]);
						} else {
							adaptadorErrores.add(errores.get(i), "Error no encontrado en base de datos", "");
						}
						Log.i("PFC", "i= " + i);
					}
				}
				// A non-null errores always has an entry, so get(0) is in range. The "No errores
				// almacenados" row is added whenever the first entry is the "0" placeholder.
				if (errores.get(0).equalsIgnoreCase("0")) {
					adaptadorErrores.add("Sistema", "No errores almacenados", "");
				}
			} else {
				adaptadorErrores.add("Sistema", "Datos no validos", "");
			}
		}
	}
	
	/** Rutina para conectar con el interfaz bluetooth */
	
	private void rutinaConectar(){
		// Turns Bluetooth on if it is off. Otherwise it toggles the interface, disconnecting when
		// connected and connecting when not.
		if (ManejadorAplicacion.estaBtEncendido() != true) {
			// si bluetooth apagado lo enciendo
			ManejadorAplicacion.obtenerManejadorAplicacion().encenderBt();

		} else {// sino conecto o desconecto el interfaz

			if (ManejadorAplicacion.estaIfConectado() == true) {
				ManejadorAplicacion.desconectarIf();
			} else {
				ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
			}
		}
	}
	
	/** Rutina para leer DTCs almacenados */
	
	private void rutinaLeerErrores(){
		// "03" is the OBD-II service 03 request for stored codes. The dialog is shown after the
		// send and is dismissed by gestionarDatosDtc when the reply arrives. When connected but
		// still waiting on the link, nothing is shown.
		Log.i("PFC", "Rutina leer errores");
		if (ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()) {
			Log.i("PFC", "preparando el byte para leer errores");
			String datos = "03";
			byte[] dato = datos.getBytes();
			ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);
			// dialogo de espera hasta recibir los datos
			dialogoLeerDTC();
		} else if(!ManejadorAplicacion.estaIfConectado()
				|| ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo()){
			ManejadorAplicacion.obtenerManejadorAplicacion().mostrarTostada(
				"Conecte interfaz OBD2 desde el menú", Constante.largo, pantalla);
		}
	}
	
	/** Rutina para borrar información de averías del vehículo */
	
	private void rutinaBorrarErrores(){
		// Nothing is sent here; dialogoBorrarDTC sends the clear command only if the user
		// confirms.
		if (ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()) {
			dialogoBorrarDTC();
		} else if(ManejadorAplicacion.estaIfConectado() && !ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo()){
			ManejadorAplicacion.mostrarTostada(
					"Comprobando conectividad, espere unos segundos",
					false, pantalla);
		}
	}
	
	/** Procesar los datos recibidos por el interfaz bluetooth */
	
	public void procesarDatos(String dato) {

		// Only the add and edit screens act on replies here. The sequence is: the "4100" reply
		// loads the first PID block and, if the block's last entry mentions 0120, requests the
		// next block; the "4120" reply appends that block. Any other reply resets the PIDs to the
		// default and ends the read.
		if (pantallaActivaDatos == Constante.AGREGARVEHICULONUEVO
				|| pantallaActivaDatos == Constante.EDITARVEHICULO) {
			Bundle mensaje = ManejadorAplicacion.obtenerManejadorAplicacion().gestionarDatosOBD2(dato);
			String pid = mensaje.getString("PID");
			String informacion = mensaje.getString("INFORMACION");
			// Either is null when the reply has no line break or no prompt.
			if (pid != null) pid = pid.replaceAll(" ", "");
			if (informacion != null) informacion = informacion.replaceAll(" ", "");
			Log.i("PFC", "pid: " + pid);
			Log.i("PFC", "informacion: " + informacion);
			// "4100" is the positive reply to "0100" (service 01 plus 0x40). The text after it is
			// the supported-PID bitmap, and it replaces any earlier value, so a repeated read
			// starts over.
			if (informacion != null && informacion.contains("4100")) {
				// cargar adaptador PIDs para un vehiculo, compruebo
				// 4100 si estamos en peticion 0100
				// hay que coger lo que viene detras y enviar las
				// demandas necesarias hasta que no soporte mas pids
				// se soportan hasta 0120-0140
				informacion = informacion.substring(informacion.indexOf("4100")+4);				
				pidsVehiculoNuevo=informacion;
				ArrayList<String> PIDs=DatosPid.obtenerDatosPid().obtenerSignificadoDePIDsCeroCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD(informacion));
				Log.i("PFC","numero de PIDs: "+PIDs.size());
				
				// A new adapter replaces the list, so the "4120" branch appends to this adapter.
				adaptadorLista = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PIDs);
				pidsDisponibles.setAdapter(adaptadorLista);
				Log.i("PFC", "Antes de: DETECTADO 0120");
				// The next block is requested only while the last decoded entry mentions 0120;
				// otherwise the read ends and the dialog closes.
				if (PIDs.get(PIDs.size() - 1).contains("0120")) {
					Log.i("PFC", "DETECTADO 0120");
					String datos = "0120";
					byte[] vc = datos.getBytes();
					ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(vc);
				} else { // cierre dialogo
					pararDialogoLeerPIDs();
				}
			} else if (informacion != null && informacion.contains("4120")) {
				// siguientes 20 pids
				informacion = informacion.substring(informacion.indexOf("4120") + 4);
				// The second bitmap is appended, so the stored string holds both blocks one after
				// the other.
				pidsVehiculoNuevo=pidsVehiculoNuevo+informacion;
				ArrayList<String> PIDs=DatosPid.obtenerDatosPid().obtenerSignificadoDePIDsVeinteCuarenta(InterfazBaseDeDatos.obtenerBinarioEnBCD(informacion));
				Log.i("PFC","numero de PIDs segunda parte: "+PIDs.size());
				// cargamos nuevos pids en la lista
				for (int i = 0; i < PIDs.size(); i++) {
					adaptadorLista.add(PIDs.get(i));
					Log.i("PFC", "se ha añadido: "+PIDs.get(i));
				}
				pararDialogoLeerPIDs();
			} else {
				// An unrecognized reply also replaces anything read before with the default hex
				// string.
				pidsVehiculoNuevo = "80100010";
				Log.i("PFC", "info no valida: " + informacion);
				ManejadorAplicacion.mostrarTostada(
						"Datos obtenidos no validos \n Intentelo de nuevo",
						true, pantalla);
				pararDialogoLeerPIDs();
			}

		}
	}
	
	// OPERACIONES A REALIZAR SOBRE MENU INFRERIOR PANTALLA
	
	/** Mostrar las opciones del menú según se puedan mandar datos o no */
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the DTC screen inflates a menu. The indexes follow that menu's item order. When
		// data can be sent, item 0 is hidden and items 1 to 3 are shown; otherwise only item 0 of
		// those four is shown. Any later items are left as they are.
		Log.i("PFC", "onPrepareOptionsMenu");
		if (ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos() == true) {
			menu.getItem(0).setVisible(false);
			menu.getItem(3).setVisible(true);
			menu.getItem(1).setVisible(true);
			menu.getItem(2).setVisible(true);
		} else {
			menu.getItem(0).setVisible(true);
			menu.getItem(3).setVisible(false);
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns false for every other mode, so Android shows no options menu there.
		boolean resultado = false;
		MenuInflater inflater = getMenuInflater();

		switch (pantallaActivaDatos) {
		case Constante.DTCVEHICULO:
			inflater.inflate(R.menu.menu_gestion_errores, menu);
			resultado = true;
			break;
		}
		return resultado;
	}
	
	/** Acciones a desarrollar si se han seleccionado elementos del menú de opciones entre pantallas */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items act only on the DTC screen; every other item or mode goes to the default
		// handling.
		boolean resultado = true;
		if (pantallaActivaDatos == Constante.DTCVEHICULO) {
			switch (item.getItemId()) {
			case R.id.menu_gestion_errores_conectar:// conectar
				rutinaConectar();
				break;
			case R.id.menu_gestion_errores_leer:// recibir
				rutinaLeerErrores();				
				break;
			case R.id.menu_gestion_errores_borrar:// borrar
				rutinaBorrarErrores();
				break;
			case R.id.menu_gestion_errores_desconectar:
				ManejadorAplicacion.desconectarIf();
				break;
			case R.id.menu_gestion_errores_ayuda:
				informacionPantalla();
				break;
			default:
				resultado = super.onOptionsItemSelected(item);

			}
		} else {
			resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}
	
	// OPERACIONES WIDGET, VENTANAS EMERGENTES

	/** Establecer el estado de la barra de navegación */
	
	public void cambiarEstadoBarra(int color) {
		// The same int serves as the bar colour and as the key for the icon. RED and WHITE both
		// show the disconnected icon, and any other colour leaves the icon unchanged.
		// layoutConectar and graficoconexion are bound only in the DTC layout.
		layoutConectar.setBackgroundColor(color);
		Resources res = getResources();
		Drawable conectado = res.getDrawable(R.drawable.conexionok);
		Drawable desconectado = res.getDrawable(R.drawable.conexionnook);
		Drawable enviando = res.getDrawable(R.drawable.conexionrecibiendo);
		switch (color) {
		case Color.RED:
			graficoconexion.setImageDrawable(desconectado);
			break;
		case Color.WHITE:
			graficoconexion.setImageDrawable(desconectado);
			break;
		case Color.BLUE:
			graficoconexion.setImageDrawable(conectado);
			break;
		case Color.GREEN:
			graficoconexion.setImageDrawable(enviando);
			break;
		}

	}
	
	/** Mostrar ventanas emergentes */
	
	public void mostrarMensajeFlotante(String titulo) {
		// The toasts appear only on a change away from "conectando". The new title is written
		// afterwards, so each comparison sees the previous title.
		if (titulo.equalsIgnoreCase("conectado")
				&& tituloBarra.getText().toString()
						.equalsIgnoreCase("conectando")) {
			ManejadorAplicacion.mostrarTostada("Interfaz conectada", true, pantalla);
		} else if (titulo.equalsIgnoreCase("No conectado")
				&& tituloBarra.getText().toString()
						.equalsIgnoreCase("conectando")) {
			ManejadorAplicacion.mostrarTostada("Interfaz no conectada \n Intentelo de nuevo",
					true, pantalla);
		}
		tituloBarra.setText(titulo);
	}
		
	/** Mostrar diálogo de borrar DTCs */
	
	public static void dialogoBorrarDTC() {
		// Static, so it uses pantalla as its Context. "04" is the OBD-II service 04 request that
		// clears stored codes, and it is sent only from the Accept button; Cancel does nothing.
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		alerta.setTitle("");
		alerta.setMessage("¿Seguro que quiere borrar los errores almacenados? " +
				"Eso implica borrar las causas de la avería del vehículo. \n " +
				"¡Asegurese de tener el motor apagado!");
		alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String datos = "04";
				byte[] dato = datos.getBytes();
				ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);
			}
		});
		alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alerta.show();
	}
	
	/** Mostrar diálogo de leer DTCs */
	
	public static void dialogoLeerDTC() {
		// Cancelable (the last true), so the user can dismiss it before a reply arrives;
		// gestionarDatosDtc dismisses it otherwise.
		dialogoproceso = ProgressDialog.show(pantalla, "DTCs",
				"Extrayendo errores del vehículo", true, true);
	}
	
	/** Mostrar diálogo de leer PIDs */
	
	private static void dialogoLeerPIDs() {
		dialogoproceso2 = ProgressDialog.show(pantalla, "PIDs",
				"Extrayendo PIDs del vehículo", true, true);
	}
	
	/** Quitar el dialogo de proceso de leer PIDs */
	
	private static void pararDialogoLeerPIDs() {
		// Safe only once dialogoproceso2 exists, which rutinaAgregarVehiculoNuevo or
		// dialogoLeerPIDs ensures.
		if(dialogoproceso2.isShowing()){
			dialogoproceso2.dismiss();
		}
	}
	
	/**
	 * Creamos el adaptador ArrayAdapter para la lista de errores
	 * 
	 */
	class AdaptadorErrores extends ArrayAdapter {
		/**
		 * Raw ArrayAdapter whose items are the shared listaErrores; the Activity is kept only to
		 * get its LayoutInflater.
		 */
		Activity context;

		AdaptadorErrores(Activity context) {
			// Passing the outer listaErrores makes the adapter and the field share one list, so
			// what add inserts is also what the tap handler reads.
			super(context, R.layout.listaerrores, listaErrores);
			this.context = context;
		}

		/**
		 * Builds a new row view on every call and ignores convertView, showing only the error and
		 * description; the cause appears only in the description panel.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View item = inflater.inflate(R.layout.listaerrores, null);

			TextView error = (TextView) item.findViewById(R.id.Error);
			error.setText(listaErrores.get(position).obtenerError());

			TextView descripcion = (TextView) item
					.findViewById(R.id.Descripcion);
			descripcion.setText(listaErrores.get(position).obtenerDescripcion());
			return (item);
		}

		public void add(String error, String descripcion, String causa) {
			// Inserts at the end through the outer adaptadorErrores field, not through this
			// instance. ArrayAdapter.insert refreshes the list by default.
			adaptadorErrores.insert(new ListaErrores(error, descripcion, causa),
					listaErrores.size());
		}
	} // fin class adaptador de errores
	
	// FUNCIONES DE CICLO DE VIDA
	
	/** Rescatar información después de una actividad */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is a chosen vehicle, VEHICULONUEVO an added vehicle, 3 the vehicle
		// options, 4 the record options, and SOLICITUDBLUETOOTH the Bluetooth enable prompt. Any
		// other code, including the edit screen's 5, is ignored.
		switch (requestCode) {

		case 1:
			// Stores the chosen name and both PID lists in ManejadorAplicacion, then reloads the
			// list with whichever list the "visualizacion" extra selects.
			if (resultCode == RESULT_OK) {
				Log.i("PFC", "respuesta OK: "+ data.getExtras().getString("eleccion"));
				titulo.setText("Vehículo seleccionado: "+ data.getExtras().getString("eleccion"));
				ManejadorAplicacion
						.obtenerManejadorAplicacion()
						.ajustarNombreVehiculoSeleccionado(data.getExtras().getString("eleccion"));
				// obtener los PIDs del vehiculo seleccionado
				ManejadorAplicacion.obtenerManejadorAplicacion().ajustarPIDsVehiculoSeleccionado(
						data.getExtras().getStringArrayList("PIDs"));
				ManejadorAplicacion.obtenerManejadorAplicacion().ajustarPIDsVehiculoSeleccionadoVisu(
						data.getExtras().getStringArrayList("PIDVISU"));
				if (getIntent().getBooleanExtra("visualizacion", false)) {
					adaptadorLista = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1,
							ManejadorAplicacion.obtenerManejadorAplicacion()
									.obtenerPIDsVehiculoSeleccionadoVisualizacion());
				} else {
					adaptadorLista = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1,
							ManejadorAplicacion.obtenerManejadorAplicacion()
									.obtenerPIDsVehiculoSeleccionado());
				}
				listaComandos.setAdapter(adaptadorLista); // cargamos la lista
			}
			break;
		case Constante.VEHICULONUEVO:
			if (resultCode == RESULT_OK) {
				Log.i("PFC", "Respuesta por el 2");
			}
			break;
		// "borrar" deletes the cochesUsuario row whose "nombre" matches. "editar" opens the edit
		// screen under request 5 with the extras the options screen returned.
		case 3:
			if (resultCode == RESULT_OK) {
				Log.i("PFC", "Respuesta por el 3");
				if (data.getExtras().getString("eleccion").equalsIgnoreCase("borrar")) {
					Log.i("PFC","Vehículo a borrar: " + data.getExtras().getString("coche"));
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos InterfazBaseDeDatos
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos()
							.borrarDatosSQL("cochesUsuario",
									data.getExtras().getString("coche"),
									"nombre");
					InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
				}
				if (data.getExtras().getString("eleccion").equalsIgnoreCase("editar")) {
					Log.i("PFC", "iniciando pantalla para editar");
					Intent intent = new Intent(this, InterfazSeleccionarDatos.class);
					intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
					intent.putExtra("tabla", "cochesUsuario");
					intent.putExtra("coche", data.getExtras().getString("coche"));
					intent.putExtra("observaciones",data.getExtras().getString("observaciones"));
					intent.putExtra("matricula",data.getExtras().getString("matricula"));
					intent.putExtra("actividad",Constante.EDITARVEHICULO);
					startActivityForResult(intent,5);
				}
			}
			break;
		case 4:
			if(resultCode==RESULT_OK){
				Log.i("PFC", "borrar registro aceleracion");
				// Both checks are made because the extras can lack "eleccion"; the row is deleted
				// by table, value and column ("fecha").
				if(data.getExtras().getString("eleccion")!=null && data.getExtras().getString("eleccion").equalsIgnoreCase("borrar")){
					Log.i("PFC", "Registro a borrar: "+data.getExtras().getString("nombre"));
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos InterfazBaseDeDatos
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().borrarDatosRegistroAceleracion(data.getExtras().getString("tabla"), data.getExtras().getString("nombre"), data.getExtras().getString("columna"));
					InterfazBaseDeDatos.cerrarBaseDeDatos();
				} else {
					Log.i("PFC", "nada seleccionado");
				}				
			}
			break;
		// Connects as soon as the Bluetooth enable prompt returns, whatever resultCode it gives.
		case Constante.SOLICITUDBLUETOOTH:
			// rutina cuando se ha encendido bluetooth tras menu opciones
			ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
			break;
		default:
			break;
		}
	}
	/** Indicador de destrucción de la actividad */
	
	@Override
	public void onDestroy() {
		// Only logs; nothing is released on destroy.
		super.onDestroy();
		if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
			Log.i("PFC", "Seleccionar coches onDestroy");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARPID) {
			Log.i("PFC", "Seleccionar PID onDestroy");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARDATOS) {
			Log.i("PFC", "Seleccionar InterfazBaseDeDatos onDestroy");
		}
	}
	
	/** Indicador reanudación de la aplicación */
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i("PFC", ManejadorAplicacion
				.obtenerManejadorAplicacion().actividadVisibleTexto()
				+ " onRestart");
	}
	
	/** Indicador de arrancado */
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("PFC", ManejadorAplicacion
				.obtenerManejadorAplicacion().actividadVisibleTexto()
				+ " onStart");
	}
	
	/** Indicador de reanudado */
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen. It records this mode as the visible one, refreshes
		// the connection bar, and syncs the checkbox from the stored filter flag on screens that
		// have one. It reloads the vehicle or record lists so changes made in child screens
		// appear, and on the DTC screen it starts a fresh read.
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(
				pantallaActivaDatos);
		ManejadorAplicacion.cambiarEstadoBarra();
		// The filter checkbox is found only in the list layout. Screens 26 and 27 use the DTC
		// layout, so they are left out here.
		if (ManejadorAplicacion.obtenerManejadorAplicacion().estaFiltrado() == true && pantallaActivaDatos!= Constante.DTCVEHICULO && pantallaActivaDatos!= Constante.DESCRIPCIONDTC) {
			checkBoxFiltrar.setChecked(true);
		} else if(pantallaActivaDatos!= Constante.DTCVEHICULO && pantallaActivaDatos!= Constante.DESCRIPCIONDTC){
			checkBoxFiltrar.setChecked(false);
		}
		// Reloading here is what makes an added, edited or deleted vehicle appear after the child
		// screen closes; onActivityResult does not refresh this list.
		if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
			InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
			adaptadorLista = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					GestionBaseDeDatos.obtenerGestionDatosBaseDatos().obtenerTodosLosDatosTabla(
							getIntent().getStringExtra("tabla")));
			listaComandos.setAdapter(adaptadorLista); // cargamos la lista
			InterfazBaseDeDatos.cerrarBaseDeDatos(); // cerramos InterfazBaseDeDatos
			if (listaComandos.getCount() > 0) {
				titulo.setText("Seleccionar Vehículo: " + listaComandos.getCount()+ " disponibles");
			} else {
				titulo.setText("Seleccionar Vehículo: no hay coches");
			}
		}
		if(pantallaActivaDatos == Constante.REGISTROSACELERACION){
			Log.i("PFC","Registro aceleracion on resume");
			InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS); // abrimos InterfazBaseDeDatos
			datosRegistrosAceleracion=GestionBaseDeDatos.obtenerGestionDatosBaseDatos().obtenerTodoLosDatosRendimiento(getIntent().getStringExtra("tabla"));
			adaptadorLista = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, construirListaRegistrosAceleracion(datosRegistrosAceleracion));
			listaComandos.setAdapter(adaptadorLista);
			InterfazBaseDeDatos.cerrarBaseDeDatos();
		}
		// Each time the DTC screen comes back to the front, a new read is requested if data can be
		// sent.
		if (pantallaActivaDatos == Constante.DTCVEHICULO){
			rutinaLeerErrores();			
		}
		
		Log.i("PFC", ManejadorAplicacion
				.obtenerManejadorAplicacion().actividadVisibleTexto()
				+ " onResume");
	}
	
	/** Indicador de detención */
	
	@Override
	public void onStop() {
		super.onStop();
		if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
			Log.i("PFC", "Seleccionar coches onStop");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARPID) {
			Log.i("PFC", "Seleccionar PID onStop");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARDATOS) {
			Log.i("PFC", "Seleccionar InterfazBaseDeDatos onStop");
		}
	}
	
	/** Indicador de pausa */
	
	@Override
	public void onPause() {
		super.onPause();
		if (pantallaActivaDatos == Constante.SELECCIONARVEHICULO) {
			Log.i("PFC", "Seleccionar coches onPause");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARPID) {
			Log.i("PFC", "Seleccionar PID onPause");
		}
		if (pantallaActivaDatos == Constante.SELECCIONARDATOS) {
			Log.i("PFC", "Seleccionar InterfazBaseDeDatos onPause");
		}
	}
	
	/** Ajustar el tamaño del fondo a la pantalla al obtener el foco */
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sets the background's minimum size to 95% of the display, truncated to int; a 480×800
		// display gives 456 by 760. Both branches size it the same way.
		super.onWindowFocusChanged (hasFocus);
		if(hasFocus){
			Display display = getWindowManager().getDefaultDisplay();
					
			if (pantallaActivaDatos == Constante.DTCVEHICULO) {
				Log.i("PFC","has focus Seleccionar datos DTCVEHICULO");
				int ancho=(int) (display.getWidth()*0.95);
				int alto=(int) (display.getHeight()*0.95);
				fondo.setMinimumHeight(alto);
				fondo.setMinimumWidth(ancho);
			} else {
				Log.i("PFC","has focus Seleccionar datos");
				int ancho=(int) (display.getWidth()*0.95);
				int alto=(int) (display.getHeight()*0.95);
				fondo.setMinimumHeight(alto);
				fondo.setMinimumWidth(ancho);
			}						
		}
	}
	
	/** Devuelve la pantalla desde otros threads */
	
	public static InterfazSeleccionarDatos obtenerSeleccionarDatos(){
		// Returns the instance that last ran onCreate, or null before any has; it is replaced
		// whenever a nested screen opens.
		return pantalla;
	}
	

	//ACCIONES EN LA PULSACION DE TECLAS
	
	/** Acciones a seguir si se ha tocado "back" (atrás) en el terminal */
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the DTC description panel. On DTCVEHICULO it restores the list and
		// layoutErroresVehiculo, which the tap hid; on other screens it restores
		// linearLayoutGeneral. Without the panel open it finishes without a result. Back is always
		// reported as handled.
		boolean resultado = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(!viendoDescripcionError){
				finish();
			} else {
				if(pantallaActivaDatos == Constante.DTCVEHICULO){
					viendoDescripcionError=false;
					descripcionError.setVisibility(View.GONE);
					listaComandos.setVisibility(View.VISIBLE);
					layoutErroresVehiculo.setVisibility(View.VISIBLE);
				} else {
					viendoDescripcionError=false;
					descripcionError.setVisibility(View.GONE);
					linearLayoutGeneral.setVisibility(View.VISIBLE);
				}
			}
			resultado = true;
			break;
		default:
			resultado = super.onKeyDown(keyCode, event);
			break;
		}
		return resultado;
	}
}
