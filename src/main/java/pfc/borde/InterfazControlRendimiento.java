package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosPreferencias;
import pfc.entidad.GestionBaseDeDatos;

/**
 * Interfaz que contiene el control de rendimiento 
 */

public class InterfazControlRendimiento extends Activity {
	
	/**
	 * Texto Cronometro
	 */
	private Chronometer cronometro;
	
	/**
	 * Elemento textview Velocidad Máxima del resumen en tiempo real
	 */
	private TextView velMax;
	
	/**
	 * Elemento textview Velocidad actual en tiempo real
	 */
	private TextView vel;
	
	/**
	 * Elemento textview 0-100 Km/h del resumen
	 */
	private TextView ceroCien;
	
	/**
	 * Elemento textview 0-400m del resumen
	 */
	private TextView ceroCuatro;
	
	/**
	 * Elemento textview distancia recorrida del resumen
	 */
	private TextView distancia;
	
	/**
	 * Elemento textview cronometro de la pantalla
	 */
	private TextView crono;

	/**
	 * Indica si el GPS esta conectado
	 */
	private boolean gpsOk;
	
	/**
	 * Indica si la prueba esta iniciada
	 */
	private boolean iniciado;
	
	/**
	 * Indica si la prueba se ha terminado
	 */
	private boolean pruebaAcabada;
	
	/**
	 * Valores de velocidad máxima 
	 */
	private float velocidadMax;
	
	/**
	 * Valor de la distancia total recorrida
	 */
	private float valorDistancia;
	
	/**
	 * Valor de la última velocidad leida
	 */
	private float valorVelocidad;
	
	/**
	 * Elemento textview distancia del resumen para guardar
	 */
	private TextView distanciaGuardar;
	
	/**
	 * Elemento textview 0-400m del resumen para guardar
	 */
	private TextView ceroCuatroGuardar;

	/**
	 * Elemento textview 0-100 Km/h del resumen para guardar
	 */
	private TextView ceroCienGuardar;

	/**
	 * Elemento textview Velocidad Máxima del resumen para guardar
	 */
	private TextView velMaxGuardar;
	
	/**
	 * Layout para guardar los datos
	 */
	private LinearLayout layoutguardar;
	
	/**
	 * Layout principal
	 */
	private LinearLayout layoutprincipal;
	
	/**
	 * Layout para seleccionar el coche
	 */
	private LinearLayout layoutseleccionar;
	
	/**
	 * Layout contenedor de botones
	 */
	private LinearLayout layoutbotones;
	
	/**
	 * Elemento textview precisión en tiempo real de la pantalla
	 */
	private TextView precision;
	
	/**
	 * Elemento textview estado en tiempo real de la pantalla
	 */
	private TextView estado;
	
	/**
	 * Elemento textview fecha de la pantalla
	 */
	private TextView fecha;

	/**
	 * Valor de precisión del gps
	 */
	private int valorPrecision;
	
	/**
	 * Conjunto de sensores del dispositivo
	 */
	private List<Sensor> sensores;
	
	/**
	 * Grados iniciales del sensor
	 */
	private float gradosIniciales;
	
	/**
	 * Indica si se a leído un valor inicial del sensor
	 */
	private boolean tenemosValorInicial;
	
	/**
	 * Sensor de orientación usado para detectar el inicio de la aceleración
	 */
	private Sensor sensorAcelerometro;
	
	/**
	 * Velocidad para validación 0-100 Km/h
	 */
	private int velMaxAceleracion;
	
	/**
	 * Distancia para validación 0-400 metros
	 */
	private int disMaxAceleracion;
	
	/**
	 * Indica si 0-100 km/h ha sido calculado
	 */
	private boolean ceroCienOk;
	
	/**
	 * Indica si 0-400 metros ha sido calculado
	 */
	private boolean ceroCuatroOk;
	
	/**
	 * Indica si está activo el GPS
	 */
	private static boolean activo;
	
	/**
	 * Contador de registros útiles para la precisión del gps
	 */
	private int contadorRegistrosGPSvalidos;
	
	/**
	 * Referencia al this
	 */
	private static InterfazControlRendimiento pantalla;
	
	/**
	 * Gestionador de localización
	 */
	private static LocationManager administradorLocalizacion;
	
	/**
	 * Contexto de la aplicación
	 */
	private static Context contexto;
	
	/**
	 * Manejador de sensores
	 */
	private SensorManager administradorSensores;
	
	/**
	 * Imagen preparado
	 */
	private ImageView imagenPreparado;
	
	/**
	 * Datos a guardar
	 */
	private String[] datosAguardar;
	
	/**
	 * Texto inicial del textview de velocidad máxima de la interfaz
	 */
	private String textoInicialVelMax;
	
	/**
	 * Texto inicial del textview de velocidad de la interfaz 
	 */
	private String textoInicialVel;
	
	/**
	 * Texto inicial del textview de ceroCien de la interfaz
	 */
	private String textoInicialCeroCien;
	
	/**
	 * Texto inicial del textview de ceroCuatro de la interfaz
	 */
	private String textoInicialCeroCuatro;
	
	/**
	 * Texto inicial del textview de distancia de la interfaz
	 */
	private String textoInicialDistancia;
	
	/**
	 * Referencia al spinner seleccionar vehiculo
	 */
	private Spinner spinerVehiculo;
	
	/**
	 * Elemento textview Vehiculo registrado
	 */
	private TextView vehiculoGuardar;
	
	/**
	 * Posicion última vez que se ha seleccionado un item del spiner
	 */
	private int posicionUltimoSpiner;
	
	/**
	 * Texto inicial del textview de presición
	 */
	private String textoInicialPrecision;
	
	/**
	 * Texto inicial del textview de estado
	 */
	private String textoInicialEstado;
	
	/**
	 * Texto inicial del textview de fecha
	 */
	private String textoInicialFecha;
	
	/**
	 * Texto inicial del textview de velocidad máxima de la cabecera
	 */
	private String textoInicialVelMax2;
	
	/**
	 * Texto inicial del textview de ceroCien de la cabecera
	 */
	private String textoInicialCeroCien2;
	
	/**
	 * Texto inicial del textview de ceroCuatro de la cabecera
	 */
	private String textoInicialCeroCuatro2;
	
	/**
	 * Texto inicial del textview de distancia de la cabecera
	 */
	private String textoInicialDistancia2;
	
	private final SensorEventListener receptorMensajesSensor = new SensorEventListener(){
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Index 1 of an orientation event is the pitch in degrees, the forward/back tilt of
			// the device, which changes when the car starts to accelerate.
			detectarAceleracion(event.values[1]);
		}
		
	};
	
	@Override	
	public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
    public void onCreate(Bundle pantallarendimiento) {
    	super.onCreate(pantallarendimiento);
    	Log.i("PFC", "onCreate InterfazControlRendimiento");

    	// This starting value is the lower bound for the maximum-speed display.
    	velocidadMax=1f;

		iniciado=false;
		ceroCienOk=false;
		ceroCuatroOk=false;
		activo=false;
		gpsOk=false;
		pruebaAcabada=false;
		
    	// Static reference to the latest created instance, used by the static dialogoParar and
    	// obtenerPantallaRendimiento.
    	pantalla=this;
    	valorDistancia=0;
    	contadorRegistrosGPSvalidos=0;
    	// Six slots, filled in guardarRegistros in the order date, max speed, 0-100, 0-400,
    	// distance, vehicle.
    	datosAguardar=new String[6];
    	contexto=getApplicationContext();
    	pantalla.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.pantallarendimiento);	
    	
    	//Seleccionamos si las pruebas conllevan pruebas cortas o largas
    	if(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(pantalla, "GPSpruebas")){
    		Log.i("PFC", "datos de pruebas");
    		velMaxAceleracion=3;			//Controlados los 3 Km/h
    		disMaxAceleracion=5;			//Controlados los 5 metros
    	}else{
    		Log.i("PFC", "100km/h y 400 metros");
    		velMaxAceleracion=100;			//Controlados los 100Km/h
    		disMaxAceleracion=400;			//Controlados los 400 metros
    	}
		
		//Añadimos el cronometro
		cronometro=(Chronometer)findViewById(R.id.cronometrox);
				
		//Carga de referencias 
		velMax=(TextView)findViewById(R.id.velmax);
		vel=(TextView)findViewById(R.id.vel);
		ceroCien=(TextView)findViewById(R.id.cerocien);
		ceroCuatro=(TextView)findViewById(R.id.cerocuatro);
		distancia=(TextView)findViewById(R.id.distancia);
		crono=(TextView)findViewById(R.id.crono);
		velMaxGuardar=(TextView)findViewById(R.id.velmax2);
		ceroCienGuardar=(TextView)findViewById(R.id.cerocien2);
		ceroCuatroGuardar=(TextView)findViewById(R.id.cerocuatro2);
		distanciaGuardar=(TextView)findViewById(R.id.distancia2);
		spinerVehiculo=(Spinner)findViewById(R.id.spinercoche);
		vehiculoGuardar=(TextView)findViewById(R.id.vehiculo);
		layoutbotones=(LinearLayout)findViewById(R.id.layoutbotones);
		precision=(TextView)findViewById(R.id.Precision);
		estado=(TextView)findViewById(R.id.Estado);
		fecha=(TextView)findViewById(R.id.fecha);
		layoutprincipal=(LinearLayout)findViewById(R.id.layoutprincipal);
		imagenPreparado=(ImageView)findViewById(R.id.imagenPreparado);
		layoutguardar=(LinearLayout)findViewById(R.id.layoutguardar);
		layoutseleccionar=(LinearLayout)findViewById(R.id.layoutseleccionar);
		
		// The layout texts are kept as label prefixes; every later setText is prefix plus value.
		// The casts require plain, unstyled layout text.
		textoInicialVelMax = (String) velMax.getText();
		textoInicialVel=(String)vel.getText();
		textoInicialCeroCien = (String) ceroCien.getText();
		textoInicialCeroCuatro = (String) ceroCuatro.getText();
		textoInicialDistancia = (String) distancia.getText();
		textoInicialPrecision = (String) precision.getText();
		textoInicialEstado= (String) estado.getText();
		textoInicialFecha= (String) fecha.getText();
		textoInicialVelMax2 = (String) velMaxGuardar.getText();
		textoInicialCeroCien2 = (String) ceroCienGuardar.getText();
		textoInicialCeroCuatro2 = (String) ceroCuatroGuardar.getText();
		textoInicialDistancia2 = (String) distanciaGuardar.getText();
        
		administradorLocalizacion = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		tenemosValorInicial=false;
		gradosIniciales=0;
		    	
    	//Incorporamos el nuevo font
    	Typeface lcdFont = Typeface.createFromAsset(getAssets(), "fuentes/LED.ttf");
    	
    	crono.setTypeface(lcdFont);
    	
    	administradorSensores=(SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
    	//Rutina para inicializar el GPS
		InterfazGPS.obtenerInterfazGPS().iniciarLocalizacion(administradorLocalizacion);      
		
		//Nos indicamos como activos
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLARENDIMIENTO);	
		
		sensores= administradorSensores.getSensorList(Sensor.TYPE_ORIENTATION);
		// Without an orientation sensor the activity finishes. finish() does not return from
		// onCreate, so the remaining setup still runs.
		if(sensores.size()>0){
			sensorAcelerometro = sensores.get(0);
		}else{
			Toast.makeText(getApplicationContext(), "No existe sensor necesario. No se puede continuar", Toast.LENGTH_LONG).show();
	    	finish();
		}
			
		estado.setText(textoInicialEstado +"Esperando iniciar prueba");
		
		ManejadorAplicacion.crearCronometro(cronometro);
		
	}

    /**
     * Visionado de la interfaz que gestiona el GPS del dispositivo
     */
	private void encenderGPS(){
		Intent gestionaGPS= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// NEW_TASK opens the location settings in their own task.
		gestionaGPS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|	Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(gestionaGPS);
	}
    
	/**
	 * Obtiene referencia de la pantalla
	 * @return referencia a la pantalla
	 */
	public static InterfazControlRendimiento obtenerPantallaRendimiento() {
		return pantalla;
	}
	
	/**
	 * Obtenemos el contexto de la aplicación
	 * @return el contexto de la aplicación
	 */
	public static Context obtenerContexto(){
		return contexto;
	}
	
	/**
	 * Procesamos los datos y información que se guardarán en el resumen
	 * @param datos datos
	 */
	public void procesarDatos(Bundle datos){
		valorPrecision=(int)datos.getFloat(Constante.PRECISION);
		valorVelocidad=datos.getFloat(Constante.VELOCIDAD);
		
		//Indicamos la velocidad y precisión actuales
		vel.setText(textoInicialVel+(int)valorVelocidad+" Km/h");
        precision.setText(textoInicialPrecision+valorPrecision+" Metros");
        
        // Each reading whose accuracy is within PRECISIONMINIMA metres counts. The counter is only
        // reset in onCreate, so once warmed up it stays above 5.
        if(valorPrecision<=Constante.PRECISIONMINIMA) contadorRegistrosGPSvalidos++;
        // Status logic runs only from the sixth acceptable reading on. Until then the screen shows
        // that the location is still being refined.
        if(contadorRegistrosGPSvalidos>5){
        	// While a run is active or the chronometer is running, a later loss of accuracy does
        	// not stop distance and speed from being processed.
        	if(valorPrecision<=Constante.PRECISIONMINIMA || ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido() || activo){
            	estado.setText(textoInicialEstado + "Precisión aceptable");
                if(activo){
                	//Mostramos la distancia recorrida si no estamos parados
                	if((valorVelocidad>0.1) && ManejadorAplicacion.obtenerManejadorAplicacion().cronometroEncendido()){
                		// The bundle value is the distance since the previous reading; the running
                		// total is kept here.
                		valorDistancia+=datos.getFloat(Constante.DISTANCIA);
                		distancia.setText(textoInicialDistancia+(int)valorDistancia+" Metros");
                	}
                	//Mostramos la velocidad máxima alcanzada si no estamos parados
                    if(valorVelocidad>velocidadMax && !pruebaAcabada){
                    	velocidadMax=valorVelocidad;
                    	velMax.setText(textoInicialVelMax+(int)velocidadMax+" Km/h");
                    }
                    //Calculamos cuando se alcanza la velocidad para el resumen
                    if(valorVelocidad>=velMaxAceleracion && !ceroCienOk){
                    	ceroCien.setText(textoInicialCeroCien+crono.getText());
                    	ceroCienOk=true;
                    }
                    //Calculamos cuando se alcanza los metros para el resumen
                    if(valorDistancia>=disMaxAceleracion && !ceroCuatroOk){
                    	ceroCuatro.setText(textoInicialCeroCuatro+crono.getText());
                    	ceroCuatroOk=true;
                    }
                    // The run ends only when both times are recorded. desactivarPrueba then clears
                    // activo and gpsOk and releases the GPS.
                    if(ceroCuatroOk && ceroCienOk){
                    	ManejadorAplicacion.obtenerManejadorAplicacion().pararCronometro();
            			pruebaAcabada=true;
            			estado.setText(textoInicialEstado +" Esperando iniciar prueba");
            			desactivarPrueba();
                    }
                //Conectamos el GPS y preparamos el sensor
                }else if(iniciado && valorVelocidad==0f){
                	Log.i("PFC","GPS Ok");
        			gpsOk=true;
        			activo=true;
        			iniciarAcelerometro();
        			estado.setText(textoInicialEstado +" GPS preparado");
        			layoutprincipal.setVisibility(View.GONE);
    				imagenPreparado.setVisibility(View.VISIBLE);
                }
        	}
        }else{
        	estado.setText(textoInicialEstado +"Precisando localización");
        }
	}
	
	/**
	 * Actualiza el cronometro
	 * @param tiempo texto con el tiempo transcurrido 
	 */
	public void actualizarCronometro(String tiempo){
		crono.setText(tiempo);
	}
	
	/**
	 * Desactiva la prueba desvinculando el GPS
	 */
	public void desactivarPrueba(){
		iniciado=false;
		activo=false;
		gpsOk=false;
		// The GPS is disconnected only if it was started, so this is safe to call repeatedly, as
		// onDestroy does.
		if(InterfazGPS.obtenerInterfazGPS().obtenerLocalizacion().estaIniciado()){
			InterfazGPS.obtenerInterfazGPS().desconectarGPS();
		}
		layoutprincipal.setVisibility(View.VISIBLE);
		imagenPreparado.setVisibility(View.GONE);
	}
	
	/**
	 * Obtenemos si el GPS está activo
	 * @return true si esta activo, false en otro caso
	 */
	public static boolean estaActivo(){
		// activo is static, so the value is shared by every instance of this screen.
		Log.i("PFC","static boolean estaActivo()");
		return activo;
	}
	
	/**
	 * Rutina para guardar los datos
	 */
	private void rutinaGuardar() {
		layoutguardar.setVisibility(View.VISIBLE);
        layoutprincipal.setVisibility(View.GONE);
        crearListaSpiner();
        String[] fechaHora=ManejadorAplicacion.obtenerManejadorAplicacion().obtenerFechaYhora();
        // Expects six date/time parts, the first three joined by slashes and the last three by
        // colons.
        fecha.setText(fechaHora[0]+"/"+fechaHora[1]+"/"+fechaHora[2]+" a las "+fechaHora[3]+":"+fechaHora[4]+":"+fechaHora[5]);
        // The live texts already carry their label prefixes, so they are copied unchanged.
        velMaxGuardar.setText(velMax.getText()); 
   		ceroCienGuardar.setText(ceroCien.getText());
   		ceroCuatroGuardar.setText(ceroCuatro.getText());
   		distanciaGuardar.setText(distancia.getText());
   		vehiculoGuardar.setVisibility(View.GONE);
   		layoutseleccionar.setVisibility(View.VISIBLE);
        layoutbotones.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Carga del spinner con los datos obtenidos
	 */
	private void crearListaSpiner(){
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
		ArrayList<String> lista = GestionBaseDeDatos.obtenerGestionDatosBaseDatos().obtenerColumnaTabla("cochesUsuario", 0);
		// The add-vehicle entry is appended last. An empty table leaves it as the only, and
		// therefore first, item.
		lista.add("Añadir vehículo nuevo");
		ArrayAdapter<String> adaptador=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, lista);
		// The adapter holds the list in memory, so the database can be closed before the spinner
		// is filled.
		InterfazBaseDeDatos.cerrarBaseDeDatos();
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oyenteSpiner();
		spinerVehiculo.setAdapter(adaptador);
	}
	
	/**
	 * Receptor de eventos para el spinner
	 */
	private void oyenteSpiner(){
		spinerVehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
				ManejadorAplicacion.mostrarTostada(parent.getSelectedItem().toString(), true, pantalla);
				if(parent.getSelectedItem().toString()!=null){
					// This text must match the entry appended in crearListaSpiner.
					if(parent.getSelectedItem().toString().equalsIgnoreCase("Añadir vehículo nuevo")){
						Log.i("PFC","item seleccionado: Añadir vehículo");
						// The position is reselected after the list is rebuilt in
						// onActivityResult, request code 2.
						posicionUltimoSpiner=position;
						Intent intent = new Intent(pantalla,InterfazSeleccionarDatos.class);
						intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
						intent.putExtra("tabla","cochesUsuario");
						intent.putExtra("actividad", Constante.AGREGARVEHICULONUEVO);
						startActivityForResult(intent, Constante.VEHICULONUEVO);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
	}
	
	/**
	 * Recibe un mensaje cuando se pulsa el botón de guardar en la interfaz del resumen
	 * @param view No utilizado
	 */
	public void guardarRegistros(View view){
		datosAguardar[0]=fecha.getText().toString();
		datosAguardar[1]=velMax.getText().toString();
		datosAguardar[2]=ceroCien.getText().toString();
		datosAguardar[3]=ceroCuatro.getText().toString();
		datosAguardar[4]=distancia.getText().toString();
		// The list always holds at least the add-vehicle entry, so a selected item exists.
		datosAguardar[5]=spinerVehiculo.getSelectedItem().toString();
		
		// rutinaGuardarDatos calls finish(). layoutInicial still runs because finish() does not
		// return immediately.
		rutinaGuardarDatos(datosAguardar);
		
		layoutInicial();
	}

	/**
	 * Recibe un mensaje cuando se pulsa el botón de ver registros en el menú
	 */
	private void verRegistros(){
		Intent intent = new Intent(this,InterfazSeleccionarDatos.class);
		intent.putExtra("actividad",Constante.REGISTROSACELERACION);
		intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		intent.putExtra("tabla","aceleracion");
		// The result comes back to onActivityResult with request code 1, which shows a stored
		// record read-only.
		startActivityForResult(intent, Constante.REGISTROS);
	}
	
	/**
	 * Recibe un mensaje cuando se pulsa el botón de cancelar en la interfaz del resumen
	 * @param view No utilizado
	 */
	public void botonCancelar(View view){
		layoutInicial();
		finish();
	}
	
	/**
	 * Rutina para insertar los datos en la base de datos
	 * @param datos Array[6] conteniendo los datos 
	 */
	private void rutinaGuardarDatos(String[] datos){
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
		GestionBaseDeDatos.obtenerGestionDatosBaseDatos().insertarDatosAceleracion("aceleracion", datos);
		InterfazBaseDeDatos.cerrarBaseDeDatos();
		Intent intent =new Intent(); 
		setResult(RESULT_OK,intent);
		finish();
	}
	
	/**
	 * muestra la información de la pantalla
	 */
	private void informacionPantalla(){
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		
		alerta.setTitle("Información");
		alerta.setMessage("Control de aceleración. \n\nEn esta sección se pone a prueba la aceleración del vehículo desde parado (0 Km/h). \n\nInicie la prueba desde el menú de opciones después de colocar el terminal en una posición fija en el habitáculo del vehículo.\n\nEspere a que el sistema informe de que puede iniciar la prueba.\n\nAl terminar, el cronómetro se detendrá y en la pantalla se mostrarán los tiempos invertidos.\n\nPosteriormente se podrán guardar los datos.\n\n");
		alerta.setPositiveButton("Aceptar", null);
		
		alerta.show();
	}
	
	/**
	 * Dialogo de guardado para volver a la otra pantalla
	 */
	public static void dialogoParar(){
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		
		alerta.setTitle("");
		alerta.setMessage("¿Quiere guardar los datos antes de salir?");
		
		alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			pantalla.rutinaGuardar();
		}});
		
		alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				pantalla.finish();
			}});
		
		alerta.show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Indices follow the item order in menu_rendimiento; reordering the menu file changes
		// which items are hidden. A finished run hides item 0 even when not started.
		if(iniciado){
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(true);
		}else{
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
		}
		if(pruebaAcabada){
			menu.getItem(0).setVisible(false);
			menu.getItem(4).setVisible(true);
		}else{
			menu.getItem(4).setVisible(false);
		}
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_rendimiento, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean resultado=true;
       // Handle item selection
    	switch (item.getItemId()) {
          case R.id.menu_rendimiento_iniciar:
          {
        	  // iniciado is set even when the GPS provider is off; the user is sent to settings
        	  // and must choose start again.
        	  iniciado=true;
        	  if(administradorLocalizacion.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        		  Log.i("PFC","Iniciando prueba");
        		  InterfazGPS.obtenerInterfazGPS().activarGPS();
        		  // A new run starts with no distance, maximum speed or times from an earlier one.
        		  valorDistancia=0f;
        		  velocidadMax=1f;
        		  ceroCienOk=false;
        		  ceroCuatroOk=false;
        		  velMax.setText(textoInicialVelMax);
        		  ceroCien.setText(textoInicialCeroCien);
        		  ceroCuatro.setText(textoInicialCeroCuatro);
        		  distancia.setText(textoInicialDistancia);
        		  estado.setText(textoInicialEstado + " Preparando GPS");
        	  }else{
        		  ManejadorAplicacion.mostrarTostada("Active primero el GPS", true, contexto);
            	  encenderGPS();
        	  }       	  
          }
          break;
         case R.id.menu_rendimiento_parar:
         {
        	// The chronometer is stopped and the GPS released before the save dialog is shown.
        	iniciado=false;
        	estado.setText(textoInicialEstado +" Esperando iniciar prueba");
        	ManejadorAplicacion.obtenerManejadorAplicacion().pararCronometro();
			desactivarPrueba();
        	dialogoParar();
         }
         break;
         case R.id.menu_rendimiento_activarGps:{
        	 encenderGPS();
         }
         break;
         case R.id.menu_rendimiento_desactivarGps:{
        	estado.setText(textoInicialEstado +" Esperando iniciar prueba");
        	encenderGPS();
     	    desactivarPrueba();
         }
         break;
         case R.id.menu_rendimiento_guardar:
         {
           rutinaGuardar();
         }
         break;
         case R.id.menu_rendimiento_ver:
         {
           verRegistros();
         }
         break;
         case R.id.menu_rendimiento_ayuda:{
        	 informacionPantalla();
         }
         break;
         default:{
        	 resultado=super.onOptionsItemSelected(item);
         }
         break;
       }
       return resultado;
    }
	
    /**
     * Activa el sensor y conecta el receptor de eventos
     */
    private void iniciarAcelerometro(){
    	Log.i("PFC", "Iniciando acelerometro");
    	// The game delay rate gives frequent readings so the tilt start is detected with little
    	// lag.
    	administradorSensores.registerListener(receptorMensajesSensor,sensorAcelerometro,SensorManager.SENSOR_DELAY_GAME);
    }
    
    /**
     * Desconecta el sensor y el receptor de eventos del sensor
     */
    private void pararAcelerometro(){
    	// The second call removes the listener from every sensor, not only the orientation sensor.
    	administradorSensores.unregisterListener(receptorMensajesSensor,sensorAcelerometro);
        administradorSensores.unregisterListener(receptorMensajesSensor);
    }
    
    /**
     * Detecta la aceleración del terminal
     * @param grados grados leidos
     */
    private void detectarAceleracion(float grados){
    	// Tilt threshold in degrees. With a baseline of -40 and a reading of -57 the difference is
    	// 17, which starts the chronometer; -52 (difference 12) does not.
    	int sensibilidad=Constante.SENSIBILIDADACELEROMETRO;
    	
    	// The first reading after onCreate becomes the baseline and is never retaken, so later
    	// runs in the same activity compare against it.
    	if(tenemosValorInicial){
    		// Requiring gpsOk means a tilt only counts once the GPS has reported standstill in
    		// procesarDatos.
    		if(Math.abs(grados-gradosIniciales)>sensibilidad && gpsOk){ 
    			Log.i("PFC","Diferencia: "+Math.abs(grados-gradosIniciales));
    			// The listener is removed before the chronometer starts, so further tilt readings
    			// cannot start it again.
    			pararAcelerometro();
    			layoutprincipal.setVisibility(View.VISIBLE);
        		imagenPreparado.setVisibility(View.GONE);
    			ManejadorAplicacion.obtenerManejadorAplicacion().iniciarCronometro(cronometro);   			
    		}
    	}else{
    		gradosIniciales=grados;
    		tenemosValorInicial=true;
    		Log.i("PFC","valor inicial: "+gradosIniciales);
    	}
   }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i("PFC", "onDestroy Rendimiento");
		// Releases the GPS if a run was still connected when the activity is destroyed.
		desactivarPrueba();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		Log.i("PFC", "onRestart Rendimiento");
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i("PFC", "onStart Rendimiento");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The screen stays on only while the activity is visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.i("PFC", "onResume Rendimiento");
		// A run paused while active goes on: the tilt sensor again while the start is awaited,
		// else the chronometer from the time it had reached.
		if(activo){
			iniciado=true;
			if(imagenPreparado.getVisibility()==View.VISIBLE){
				iniciarAcelerometro();
			}else{
				ManejadorAplicacion.obtenerManejadorAplicacion().reanudarCronometro();
			}
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.i("PFC", "onStop Rendimiento");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.i("PFC", "onPause Rendimiento");

		// Pausing stops the chronometer and the sensor and clears iniciado; onResume starts them
		// again while activo. activo and gpsOk are only cleared by desactivarPrueba.
		ManejadorAplicacion.obtenerManejadorAplicacion().pararCronometro();
		pararAcelerometro();
		iniciado=false;
		Log.i("PFC", "Fin onPause Rendimiento");
	}

	@Override
	public void onActivityResult(int codigo, int resultado,Intent dato) {
		String[] aux;
		
		switch(codigo){
		case Constante.REGISTROS:
			if(resultado==RESULT_OK) {
				// Expects six strings in the same order as datosAguardar. Viewing a stored record
				// hides the selector and the buttons.
				aux=dato.getExtras().getStringArray("datos");
				layoutguardar.setVisibility(View.VISIBLE);
				layoutprincipal.setVisibility(View.GONE);
				layoutseleccionar.setVisibility(View.GONE);
				layoutbotones.setVisibility(View.GONE);
		        
				fecha.setText(textoInicialFecha+aux[0]);
				velMaxGuardar.setText(textoInicialVelMax2+aux[1]); 
		   		ceroCienGuardar.setText(textoInicialCeroCien2+aux[2]);
		   		ceroCuatroGuardar.setText(textoInicialCeroCuatro2+aux[3]);
		   		distanciaGuardar.setText(textoInicialDistancia2+aux[4]);
		   		vehiculoGuardar.setVisibility(View.VISIBLE);
		   		vehiculoGuardar.setText("Vehículo: "+aux[5]);
			}
		  break;
		  case Constante.VEHICULONUEVO:
			  if(resultado==RESULT_OK) {
				  Log.i("PFC", "vehiculo nuevo agregado");
				  crearListaSpiner();
				  // A new vehicle was added: the list is rebuilt and the remembered position
				  // selected. Otherwise the first item is selected.
				  spinerVehiculo.setSelection(posicionUltimoSpiner);
			  }else{
				  Log.i("PFC", "Vehiculo no agregado");
				  spinerVehiculo.setSelection(0);
			  }
			  break;
		  default:break;
		}  
	}
	
	@Override
	public boolean onKeyDown(int codigo,KeyEvent evento){
		boolean estadoFinal;
		switch(codigo){
		case KeyEvent.KEYCODE_BACK:{
			Log.i("PFC","Pulsado boton de retorno");
			// Back closes the activity from the main view; from the summary it returns to the main
			// view.
			if(layoutguardar.getVisibility()==View.GONE){
				Log.i("PFC","finish en rendimiento");
				finish();
			}else{
				layoutInicial();
			}
			estadoFinal=true;
			}
		break;
		default:estadoFinal=super.onKeyDown(codigo, evento);
		}
		return estadoFinal;
	}


	/**
	 * Restores the main view after the summary; the vehicle label and selector visibility are set
	 * again by rutinaGuardar or onActivityResult.
	 */
	private void layoutInicial() {
		layoutguardar.setVisibility(View.GONE);
		layoutprincipal.setVisibility(View.VISIBLE);
		spinerVehiculo.setVisibility(View.VISIBLE);
		layoutbotones.setVisibility(View.VISIBLE);
	}
}
