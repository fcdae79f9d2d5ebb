/*
 * Preference screen loaded from R.xml.preferencias, with a button and five text settings. The
 * summary of each text setting mirrors its saved value, both when the screen opens and after every
 * change. The "GuardarBD" button opens a confirmation dialog, and only "Aceptar" calls
 * copiarArchivosAssets; "Cancelar" just closes the dialog.
 */
package pfc.borde;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;

import pfc.control.ManejadorAplicacion;

public class InterfazPreferencias extends PreferenceActivity {
	private EditTextPreference defectoPID,PIDs1,PIDs2,DTC,MIL;
	private static InterfazPreferencias pantalla;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PFC","Preferencias onCreate");
		pantalla=this;
		Log.i("PFC","Cargamos XML en interfazpreferencias");
		addPreferencesFromResource(R.xml.preferencias);
		Log.i("PFC","Cargamos boton en interfazpreferencias");
		
		// The key must exist in the XML, because the listener is set on the result without a
		// check.
		Preference boton = findPreference("GuardarBD");
		boton.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference) 
			{
				alertaBorrarDatos();
				return true;
			}
		});
		
		
		defectoPID=(EditTextPreference) findPreference("textoPID");
		// Shows the value that is already stored, so the summary is right before any edit.
		defectoPID.setSummary(defectoPID.getText());
		defectoPID.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				defectoPID.setSummary(newValue.toString());
				// Returning true accepts the new value so it is saved; the summary is updated from
				// newValue because the stored text has not changed yet when this listener runs.
				return true;
			}
		});
		
		PIDs1=(EditTextPreference) findPreference("textoPIDpruebas");
		PIDs1.setSummary(PIDs1.getText());
		PIDs1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				PIDs1.setSummary(newValue.toString());
				return true;
			}
		});
		
		PIDs2=(EditTextPreference) findPreference("textoPIDpruebas2");
		PIDs2.setSummary(PIDs2.getText());
		PIDs2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				PIDs2.setSummary(newValue.toString());
				return true;
			}
		});
		
		DTC=(EditTextPreference) findPreference("textoDTCpruebas");
		DTC.setSummary(DTC.getText());
		DTC.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				DTC.setSummary(newValue.toString());
				return true;
			}
		});
		
		MIL=(EditTextPreference) findPreference("textoMILpruebas");
		MIL.setSummary(MIL.getText());
		MIL.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				MIL.setSummary(newValue.toString());
				return true;
			}
		});
	}
	
	/**
	 * Construye el dialogo de la alerta
	 */
	private void alertaBorrarDatos()
	{
		AlertDialog.Builder dialogo = new AlertDialog.Builder(pantalla);
		dialogo.setTitle("Copiar base de datos");
		dialogo.setMessage("Si copia la base de datos borrará los registros que ha introducido. ¿Continuar? \n\n");
		dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialogo, int id)
					{
						// Runs only on confirmation, since the dialog text warns that copying the
						// database erases the records the user entered.
						ManejadorAplicacion.obtenerManejadorAplicacion().copiarArchivosAssets();
					}
				});
		dialogo.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
		{ 
			public void onClick(DialogInterface dialogo, int id)
			{
			}
		});
		
		dialogo.show();
	}

}
