/*
 * Main menu of the app. Four buttons open the visualisation, PID-control, error-control and
 * performance screens, and the options menu opens Bluetooth device selection, preferences or help.
 * On creation it stores this instance and the application context in static fields and marks
 * itself as the visible screen. It then copies the asset files once, on first run, as recorded by
 * a preference flag, connects automatically when the autoconectar preference is on, and finally
 * creates the Bluetooth connection object. The chosen device comes back through onActivityResult,
 * and onDestroy closes any open Bluetooth link and sets the first-connection flag back to true.
 */
package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.control.ManejadorBluetooth;
import pfc.entidad.DatosPreferencias;

public class InterfazModosDeUso extends Activity
{
	/**
	 * Request code sent with the device picker and matched in onActivityResult.
	 */
	private final int opcionBt = 1;	
	private Button botonVisualizarDatos, botonControlPIDs, botonControlErrores, botonControlAceleracion;
	/**
	 * Static so other classes can read them through obtenerContexto and obtenerInterfazModosDeUso;
	 * both are set at the start of onCreate, before any later step could ask for them.
	 */
	private static Context contexto;
	private static InterfazModosDeUso pantalla;
	private LinearLayout layoutConectar;
	
	/**
	 * inicia la pantalla principal o menu principal de la aplicación
	 * la primera vez se copian los archivos de assets, se conecta automáticamente 
	 * si así está configurado y se crea el objeto de conexión bluetooth
	 */
	@Override
	public void onCreate(Bundle modosDeUso)
	{
		super.onCreate(modosDeUso);	
		Log.i("PFC","Pantalla principal onCreate");
		contexto = getApplicationContext();
		pantalla = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pantallaprincipal);
		
		botonVisualizarDatos = (Button) findViewById(R.id.botoncuadromandos);
		botonControlPIDs = (Button) findViewById(R.id.botoncomandos);
		botonControlErrores = (Button) findViewById(R.id.botonerrores);
		layoutConectar = (LinearLayout) findViewById(R.id.layoutConectar);
		botonControlAceleracion =  (Button) findViewById(R.id.botonrendimiento);		
		
		iniciarBotones();
		
		// Logged during onCreate, before the layout has been measured, so this width is normally
		// 0.
		Log.i("PFC","ancho conectar " + layoutConectar.getWidth());

		// Marked visible here as well as in onResume, before the auto-connect step below runs.
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLAPRINCIPAL);
		// The preference reads ninguno when it has never been written. Example: the first launch
		// reads ninguno, copies the assets and stores guardados; the next launch reads guardados
		// and only writes a log line.
		String flag = DatosPreferencias.obtenerDatosPreferencias().leerPreferencias(contexto, "datosguardados", "ninguno");		
		
		if(flag.equalsIgnoreCase("ninguno"))
		{			
			ManejadorAplicacion.obtenerManejadorAplicacion().copiarArchivosAssets();
 			// Written only after the copy call returns, so if the copy throws, the flag stays
 			// unset and the copy is tried again on the next launch.
 			DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(contexto, "datosguardados", "guardados");			
		}
		else
		{
			Log.i("PFC","InterfazBaseDeDatos ya almacenados");
		}
		
		Boolean condicion = DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenuBooleanas(pantalla, "autoconectar");		

		// When autoconectar is on, the interface connection starts straight away through the
		// application manager.
		if(condicion == true)
		{
			ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
		}
		
		ManejadorAplicacion.obtenerManejadorAplicacion().obtenerFechaYhora();
		// Runs last, after any auto-connect request above.
		ManejadorBluetooth.crearObjetoConexion();
	}
	
	private void iniciarBotones()
	{
		iniciarBotonVisualizarDatos();
		iniciarBotonControlPIDs();
		iniciarBotonControlErrores();
		iniciarBotonControlAceleracion();
	}
	
	private void iniciarBotonVisualizarDatos()
	{
		// Every button gets the same multiply tint before its listeners are attached.
		botonVisualizarDatos.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		
		botonVisualizarDatos.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{						
				Intent intent = new Intent(InterfazModosDeUso.this, InterfazVisualizar.class);
				startActivity(intent);
			}
		});
		
		// Returning true consumes the long press, so it does nothing and the click listener is not
		// triggered.
		botonVisualizarDatos.setOnLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) 
			{
				return true;
			}
		});
	}
	
	private void iniciarBotonControlPIDs()
	{
		botonControlPIDs.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		
		botonControlPIDs.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{						
				Intent intent = new Intent(InterfazModosDeUso.this, InterfazControlPids.class);
				startActivity(intent);
			}
		});
		
		// Long presses are swallowed here in the same way as on the other buttons.
		botonControlPIDs.setOnLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) 
			{
				return true;
			}
		});
	}	
	
	private void iniciarBotonControlErrores()
	{
		botonControlErrores.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		
		botonControlErrores.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{						
				Intent intent = new Intent(InterfazModosDeUso.this, InterfazErrores.class);
				startActivity(intent);
			}
		});
		
		// Long presses are swallowed here too.
		botonControlErrores.setOnLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) 
			{
				return true;
			}
		});
	}
	
	private void iniciarBotonControlAceleracion()
	{
		botonControlAceleracion.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		
		botonControlAceleracion.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{						
				Intent intent = new Intent(InterfazModosDeUso.this, InterfazControlRendimiento.class);
				startActivity(intent);				
			}
		});
		
		// Long presses are swallowed here as well.
		botonControlAceleracion.setOnLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) 
			{
				return true;
			}
		});
	}
	
	private void informacionPantalla()
	{
		// Built on the stored static instance rather than on this.
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		alerta.setTitle("Información");
		alerta.setMessage("Bienvenido a la herramienta OBDBLUE. \n\nEsta aplicación dispone de cuatro modos de uso diferente:\n\n- Visualizar datos: muestra información numérica de los PIDs (parámetros del vehículo) solicitados.\n\n- Control de PIDs: muestra la información recibida por el interfaz OBD2 bluetooth sin procesar.\n\n- Control de errores: maneja los DTCs (errores en el sistema OBD2) almacenados en memoria y en el vehículo.\n\n- Control de aceleración: calcula tiempos invertidos en velocidad y distancia.\n\nSalvo para el control de aceleración, es necesario disponer de un interfaz OBD2 bluetooth con chip ELM327 o compatible. Seleccione dicho interfaz en la opción de dispositivo bluetooth de este menú \n\nHerramienta OBDBLUE desarrollada por Autor Ejemplo en la ULPGC 2013\nTutores:\nDra. Tutora Ejemplo \nDr. Tutor Ejemplo.\n\nAgradecimientos\n\nQuiero agradecer a mis abuelos, Persona Ejemplo, familiares y a todas las personas que de alguna forma u otra se involucraron en mi proyecto, su apoyo y ánimo.\n\n");
		alerta.setPositiveButton("Aceptar", null);
		alerta.show();		
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_principal, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
       // Starts as true, so each item handled in the switch reports itself handled; only the
       // default case uses the base class result.
       boolean resultadoMenu = true; 
        switch (item.getItemId()) 
        {
            case R.id.menu_principal_bluetooth:
            	Intent intent = new Intent(this, InterfazBluetooth.class);
				// Started for a result so that the chosen device comes back to onActivityResult
				// under opcionBt.
				startActivityForResult(intent, opcionBt);            	
	            break;
            case R.id.menu_principal_opciones:
            	Intent intent2 = new Intent (this, InterfazPreferencias.class);
            	startActivity(intent2);
            	break;
            case R.id.menu_principal_ayuda:            	
            	informacionPantalla();
            	break;
            default:
            	resultadoMenu = super.onOptionsItemSelected(item);
            	break;
        }
        return resultadoMenu;
    }	
	
    public static Context obtenerContexto() 
    {
		return contexto;
	}
	
	public static InterfazModosDeUso obtenerInterfazModosDeUso() 
	{
		return pantalla;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Disconnects only when the application manager reports the interface as connected.
		if(ManejadorAplicacion.estaIfConectado())
		{
			ManejadorBluetooth.obtenerManejadorBluetooth().desconectarBt();
		}
		// Reset to true even when no link was open.
		ManejadorAplicacion.ajustarPrimeraConexion(true);
		Log.i("PFC","Pantalla principal onDestroy");
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.i("PFC","Pantalla principal onRestart");
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("PFC","Pantalla principal onStart");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("PFC","Pantalla principal onResume");
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLAPRINCIPAL);
		// Updates the shared bar state every time the menu comes back to the front.
		ManejadorAplicacion.cambiarEstadoBarra();	
	}
		
	@Override
	public void onStop()
	{
		super.onStop();
		Log.i("PFC","Pantalla principal onStop");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("PFC","Pantalla principal onPause");		
	}
	
	public void onActivityResult(int codigoRespuesta, int codigoResultado, Intent dato)
    {
    	switch (codigoRespuesta)
    	{
    	case opcionBt:
    		Log.i("PFC","caso " + codigoRespuesta);
    		// On success, the picker's returned extras are expected to hold direccion and nombre;
    		// they are shown in a long toast as the name and address joined by one space.
    		if(codigoResultado == Activity.RESULT_OK)
    		{
    			Log.i("PFC","result code " + codigoResultado);
    			String direccion = dato.getExtras().getString("direccion");
				String nombre = dato.getExtras().getString("nombre");
    			ManejadorAplicacion.mostrarTostada(nombre + " " + direccion, Constante.largo, this);    			
    		}
    		else
    		{
    			// Any other result, such as the user backing out of the picker, shows a short
    			// toast.
    			ManejadorAplicacion.mostrarTostada("Ningun dispositivo seleccionado", Constante.corto, this);
    		}    		
    		break;
    	}
    }
}
