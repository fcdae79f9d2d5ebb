/*
 * Windowless activity whose only job is to ask the system to turn Bluetooth on. onCreate sends the
 * enable request, and onActivityResult shows a toast with the outcome and then finishes, so the
 * screen closes whether the user accepts or declines. The other lifecycle methods only write log
 * lines.
 */
package pfc.borde;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import pfc.control.Constante;

public class InterfazInformacionBluetooth extends Activity
{

	/**
	 * se llama a la función para habilitar el bluetooth
	 */
	public void onCreate(Bundle interfazInfoBt) 
	{
		super.onCreate(interfazInfoBt);
		Log.i("PFC","onCreate InterfazInformacionBluetooth");
		habilitar();
	}
	
	/**
	 * se solicita la activación del dispositivo bluetooth
	 */
	private void habilitar()
	{
		Intent activarBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The request code sent here is the one onActivityResult checks to recognise this reply.
		startActivityForResult(activarBluetooth, Constante.SOLICITUDBLUETOOTH);
	}
	
	public void onActivityResult(int codigoRespuesta, int codigoResultado, Intent dato)
	{
		// Only the request code sent by habilitar is handled; a result carrying any other code
		// leaves the activity open.
		switch(codigoRespuesta)
		{
		case Constante.SOLICITUDBLUETOOTH:
			if(codigoResultado == RESULT_OK)
			{
				Toast.makeText(this, "Se ha activado bluetooth", Toast.LENGTH_LONG).show();	
				finish();
			}
			else
			{	
				Toast.makeText(this, "No se ha activado", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("PFC","onDestroy InterfazInformacionBluetooth");
	}
	
	public void onRestart()
	{
		super.onRestart();
		Log.i("PFC","onRestart InterfazInformacionBluetooth");
	}
	
	public void onStart()
	{
		super.onStart();
		Log.i("PFC","onStart InterfazInformacionBluetooth");
	}
	
	public void onResume()
	{
		super.onResume();		
		Log.i("PFC","onResume InterfazInformacionBluetooth");
	}
	
	public void onStop()
	{
		super.onStop();
		Log.i("PFC","onStop InterfazInformacionBluetooth");
	}
	
	public void onPause()
	{
		super.onPause();
		Log.i("PFC","onPause InterfazInformacionBluetooth");
	}
	
	
}
