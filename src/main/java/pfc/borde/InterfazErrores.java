/*
 * Shows the error-control menu with three buttons: the first two open the same data-selection
 * screen, each passing a mode constant, the database path and a table name as extras, and the
 * third opens the malfunction-lamp screen. onCreate loads the untitled layout, stores this
 * instance and the application context in static fields that other classes read through the two
 * getters, then tints the buttons and attaches their listeners. Both of those steps need the
 * buttons that findViewById has just returned. The options menu offers a help dialog, and onResume
 * reports this screen to the application manager as the visible one.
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

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;

public class InterfazErrores extends Activity
{
	private Button botonListaDTC, botonGestionarErroresVehiculo, botonPantallaMIL;
	/**
	 * Static so other classes can reach the most recently created instance through
	 * obtenerPantallaErrores; it stays null until onCreate first runs.
	 */
	private static InterfazErrores pantalla;
	private static Context contexto;
    
	public void onCreate(Bundle pantallaErrores)
	{	 	
		super.onCreate(pantallaErrores);
		Log.i("PFC","Pantalla errores onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pantallaerrores);
		// Stored before the buttons are set up, so obtenerContexto returns a value from this point
		// on.
		contexto = getApplicationContext();
		pantalla = this;
		botonListaDTC = (Button) findViewById(R.id.boton1);
		botonGestionarErroresVehiculo = (Button) findViewById(R.id.boton2);
		botonPantallaMIL = (Button) findViewById(R.id.boton3);
		// Tinting must come after the findViewById calls above, because it reads each button's
		// background.
		colorBotones();
		iniciarBotones();		
	}
	
	private void iniciarBotones()
	{
		iniciarBotonLista();
		iniciarBotonGestionarDTC();
		iniciarBotonMIL();
	}
	
	private void colorBotones()
	{
		// All three backgrounds are multiplied by the same colour constant, so the buttons look
		// alike only while these three values match.
		botonListaDTC.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		botonGestionarErroresVehiculo.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
		botonPantallaMIL.getBackground().setColorFilter(-577136231, PorterDuff.Mode.MULTIPLY);
	}
	
	private void iniciarBotonLista()
	{
		botonListaDTC.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Both list buttons open the same selection screen, which tells them apart only by
				// the actividad and tabla extras; this one sends the DTC selection mode with table
				// DTCS.
				Intent intentMostrarLista = new Intent(InterfazErrores.this, InterfazSeleccionarDatos.class);
				intentMostrarLista.putExtra("actividad", Constante.SELECCIONARDTC);
				intentMostrarLista.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
				intentMostrarLista.putExtra("tabla", "DTCS");
				startActivity(intentMostrarLista);
			}
		});
	}
	
	private void iniciarBotonGestionarDTC()
	{
		botonGestionarErroresVehiculo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{						
				Log.i("PFC","iniciarBotonGV");
				Intent intentGestionarDTC = new Intent(InterfazErrores.this, InterfazSeleccionarDatos.class);
				intentGestionarDTC.putExtra("actividad", Constante.DTCVEHICULO);
				intentGestionarDTC.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
				// Differs from the list button only in the mode constant and the table name DTC5,
				// so the selection screen has to handle both pairs.
				intentGestionarDTC.putExtra("tabla", "DTC5");
				startActivity(intentGestionarDTC);
				
			}
		});
	}
	
	private void iniciarBotonMIL()
	{
		botonPantallaMIL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{						
				Intent intentMIL = new Intent(InterfazErrores.this, InterfazPantallaMIL.class);
				startActivity(intentMIL);				
			}
		});
	}
	
	private void informacionPantalla()
	{
		// Built on the stored static instance rather than on this, which is the same screen while
		// it is the latest one created.
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		alerta.setTitle("Información");
		alerta.setMessage("Control de errores. \n\nEste modo de uso dispone de tres apartados: \n\n- Lista de DTCs: muestra una lista con todos los DTCs almacenados en memoria.\n\n- Gestionar DTCs del vehículo: permite leer y borrar errores en el sistema OBD2.\n\n- Lámpara de mal funcionamiento: muestra el estado de la lámpara de 'check engine'.\n\n");
		// A null listener means Aceptar simply closes the dialog.
		alerta.setPositiveButton("Aceptar", null);
		alerta.show();			
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_errores, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {       
        // Only the help item is handled here and returns true; any other item goes to the base
        // Activity, and its result is passed back.
        boolean resultadoMenu = false;   
        switch (item.getItemId()) 
        {
        case R.id.menu_errores_ayuda:
        	informacionPantalla();
        	resultadoMenu = true;
        	break;            
        default:
        	resultadoMenu = super.onOptionsItemSelected(item);
        	break;
        }
        return resultadoMenu;
    }
	
	public static InterfazErrores obtenerPantallaErrores() 
	{
		return pantalla;
	}

	public static Context obtenerContexto() 
	{
		return contexto;
	}
	
	public void onResume()
	{
    	super.onResume();
    	Log.i("PFC","Errores onResume");
    	// Runs every time the screen comes back to the front, not only after creation, so the
    	// manager's record of the visible screen is set again when the user returns from a child
    	// screen.
    	ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLAERRORES);
    }

}
