package pfc.borde;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosPreferencias;

/**
 * Interfaz para buscar dispositivos bluetooth.
 *
 */
public class InterfazBluetooth extends Activity {

    // Adaptador Bluetooth local
    private BluetoothAdapter adaptadorBluetooth;

    // Variables para meter los dispositivos
    private ArrayAdapter<String> adaptadorArrayDispositivosEnlazados;
    private ArrayAdapter<String> adaptadorArrayDispositivosNuevos;
    private Button botonScanear;

    // Contexto
    private Context contexto;


    @Override
    protected void onCreate( Bundle interfazBt ){
        super.onCreate( interfazBt );

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.listadispositivosbt);
        contexto = getApplicationContext();
        setTitle("Seleccionar dispositivo Bluetooth");
        // Cancelled by default, so leaving with back or without a valid tap reports no selection.
        // Only onItemClick sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        botonScanear = (Button) findViewById(R.id.boton_scaneo);

        //Creo un array para la lista de dispositivos enlazados y la lista de dispositivos nuevos
        adaptadorArrayDispositivosEnlazados = new ArrayAdapter<String>(this, R.layout.nombredispositivo);
        adaptadorArrayDispositivosNuevos = new ArrayAdapter<String>(this, R.layout.nombredispositivo);
        
        //Meto en el interface el array de dispositivos enlazados
        ListView pairedListView = (ListView) findViewById(R.id.dispositivos_emparejados);
        pairedListView.setAdapter(adaptadorArrayDispositivosEnlazados);
        pairedListView.setOnItemClickListener(oyenteListaDispositivos);
        
        //Meto en el interface el array de dispositivos nuevos y los implemento como listener para la lista
        ListView newDevicesListView = (ListView) findViewById(R.id.dispositivos_nuevos);
        newDevicesListView.setAdapter(adaptadorArrayDispositivosNuevos);
        newDevicesListView.setOnItemClickListener(oyenteListaDispositivos);

        //Registro broadcast escuchando los dispostitivos nuevos que aparezcan
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(receptorDispositivosNuevosBluetooth, filter);

        //Registramos el broadcast
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered for both actions. The single unregisterReceiver in
        // onDestroy removes both filters.
        this.registerReceiver(receptorDispositivosNuevosBluetooth, filter);

        //Obtener el Bluetooth adapter local
        adaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();

        //Si tenemos el bluetooth funcionando pedimos los dispositivos enlazados, si no pedimos habilitarlo
        if ( adaptadorBluetooth.isEnabled() ){
            //Adquirir los dispositivos enlazados en un set
            Set<BluetoothDevice> dispositivosEmparejados = adaptadorBluetooth.getBondedDevices();
            //Si hay dispositivos emparejados los meto en la lista respectiva y si no avisamos
            if (dispositivosEmparejados.size() > 0) {
                findViewById(R.id.titulo_dispositivos_emparejados).setVisibility(View.VISIBLE);
                for ( BluetoothDevice dispositivo : dispositivosEmparejados ){
                    // The name + "\n" + address format is what onItemClick parses back. Keep both
                    // in step.
                    adaptadorArrayDispositivosEnlazados.add(dispositivo.getName() + "\n" + dispositivo.getAddress());
                }//for
            }else{
                String noHayDispositivosEnlazados = getResources().getText(R.string.no_emparejado).toString();
                adaptadorArrayDispositivosEnlazados.add(noHayDispositivosEnlazados);
            }
            //Si se presiona el boton de scan se comprueban los dispositivos nuevos
            botonScanear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buscarNuevosDispositivos();
                    // The button is hidden after the first press, so a new scan needs the screen
                    // to be shown again.
                    v.setVisibility(View.GONE);
                }
            });
        }else{
            //Si no tenemos funcionando el bluetooth pedimos habilitarlo
            ManejadorAplicacion.obtenerManejadorAplicacion().habilitarBt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        Log.i("PFC","InterfazBluetooth onDestroy");
        if ( adaptadorBluetooth != null ){
            // Dejamos de buscar
            adaptadorBluetooth.cancelDiscovery();
        }
        // Quitamos el receiver
        this.unregisterReceiver(receptorDispositivosNuevosBluetooth);
    }

    /**
     * Buscar dispositivos nuevos
     */
    private void buscarNuevosDispositivos() {

        // Indicar al usuario que estamos haciendo un scan
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.escaneando);

        //mostrar texto de nuevos dispositivo
        findViewById(R.id.titulo_dispositivos_nuevos).setVisibility(View.VISIBLE);

        //Si estamos buscando, pues paramos y ponemos al día
        if (adaptadorBluetooth.isDiscovering()) {
            // Cancelling first makes a press during an ongoing scan restart discovery from
            // scratch.
            adaptadorBluetooth.cancelDiscovery();
        }

        // Solicitar al adaptador El descubrimiento de dispositivos remotos
        adaptadorBluetooth.startDiscovery();
    }

    /**
     *  Broadcast bluetooth
     *  Receiver para el descubrimiento de dispositivos.
     */
    private final BroadcastReceiver receptorDispositivosNuevosBluetooth = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String accion = intent.getAction();

            //Si encontramos un dispositivo
            if (BluetoothDevice.ACTION_FOUND.equals(accion)) {
                // Obtengo el dispositivo de los extras
                BluetoothDevice dispositivoBT = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Si no está emparejado
                if (dispositivoBT.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Log.i("PFC", "Dispositivo de clase: " + dispositivoBT.getBluetoothClass().getDeviceClass());
                    //meter el dispositivo en el adaptador de nuevos dispositivos
                    adaptadorArrayDispositivosNuevos.add(dispositivoBT.getName() + "\n" + dispositivoBT.getAddress());
                }
            // Cuando la búsqueda ha terminado
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(accion)) {
                //Indicamos que ya no estamos buscando y ponemos titulo
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.seleccionar_dispositivo);
                //si no hemos encontrado mensaje de No encontrados
                if (adaptadorArrayDispositivosNuevos.getCount() == 0) {
                    
                    String noHayDispositivosNuevos = getResources().getText(R.string.no_encontrado).toString();
                    adaptadorArrayDispositivosNuevos.add(noHayDispositivosNuevos);
                }
            }
        }//onReceive
    };//receptorDispositivosNuevosBluetooth

    /**
     * Listado de uno de los dispositivos
     */
    private AdapterView.OnItemClickListener oyenteListaDispositivos = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            Log.i("PFC","lista seleccionada");
            //cancelamos la lista de dispositivos activada
            adaptadorBluetooth.cancelDiscovery();
            Log.i("PFC","cancelada la busqueda");
            //rescato la informacion tocada
            String info = ((TextView) v).getText().toString();
            // Entries of 17 characters or fewer, such as a short placeholder message, return
            // nothing, so the activity finishes with the RESULT_CANCELED set in onCreate.
            if ( info.length() > 17 ){
                // Entries are built as name + "\n" + address, and a Bluetooth address is 17
                // characters. For "OBDII\n00:11:22:33:44:55" (23 characters) the address is the
                // last 17 and the name is the first 23-18 = 5, which drops the "\n".
                String direccion = info.substring( info.length() - 17 );
                String nombre = info.substring( 0, info.length() - 18 );
                //Creo un intent para meter la informacion a mandar
                Intent intent = new Intent();
                intent.putExtra( "direccion", direccion );
                intent.putExtra( "nombre", nombre );
                // The choice is also stored in preferences under "direccionBT" and "nombreBT", so
                // it outlives the result intent.
                DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(contexto, "direccionBT", direccion);
                DatosPreferencias.obtenerDatosPreferencias().guardarPreferencias(contexto, "nombreBT", nombre);
                Log.i("PFC","direccion a mandar: "+direccion);
                //pongo el dato con resultado ok
                setResult( Activity.RESULT_OK, intent );
            }
            //Cierro la actividad
            finish();
        }//onItemClick
    };//oyenteListaDispositivos

    @Override
    public void onRestart(){
        super.onRestart();
        Log.i("PFC","InterfazBluetooth onRestart");
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.i("PFC", "InterfazBluetooth onStart");
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate and after Bluetooth is enabled. The list is
        // cleared first so it is rebuilt rather than duplicated.
        if ( adaptadorBluetooth.isEnabled() ){
            //Vacio la lista para no repetir los dispositivos ya cargados
            adaptadorArrayDispositivosEnlazados.clear();
            //Adquirir los dispositivos enlazados en un set
            Set<BluetoothDevice> dispositivosEmparejados = adaptadorBluetooth.getBondedDevices();
            //Si hay dispositivos emparejados los meto en la lista respectiva y si no avisamos
            if (dispositivosEmparejados.size() > 0) {
                findViewById(R.id.titulo_dispositivos_emparejados).setVisibility(View.VISIBLE);
                for ( BluetoothDevice dispositivo : dispositivosEmparejados ){
                    adaptadorArrayDispositivosEnlazados.add(dispositivo.getName() + "\n" + dispositivo.getAddress());
                }//for
            }else{
                String noHayDispositivosEnlazados = getResources().getText(R.string.no_emparejado).toString();
                adaptadorArrayDispositivosEnlazados.add(noHayDispositivosEnlazados);
            }
            //Si se presiona el boton de scan se comprueban los dispositivos nuevos
            botonScanear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buscarNuevosDispositivos();
                    v.setVisibility(View.GONE);
                }
            });
        }
        Log.i("PFC", "InterfazBluetooth onResume");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i("PFC", "InterfazBluetooth onStop");
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i("PFC", "InterfazBluetooth onPause");
    }
}//InterfazBluetooth
