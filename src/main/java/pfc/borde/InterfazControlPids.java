package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.DatosPreferencias;
import pfc.entidad.Titular;

/**
 * Pantalla desde la que se controlan los procesos de mandar comandos PIDs
 */
public class InterfazControlPids extends Activity{
    
    //Variables a cargar en pantalla
    private static Context contexto;
    /**
     * Last created instance, returned by obtenerControlPids to static callers. contexto holds the
     * application context, not the activity.
     */
    private static InterfazControlPids pantalla;
    
    //Lista de datos
    private ArrayList<Titular> listaDeActores;
    private TextView tituloBarra;
    private EditText textoDatos;
    private LinearLayout layoutConectar;
    private ImageView graficoConexion;
    private Button botonEnviarDatos;
    private ListView listaComandos;
    private AdaptadorDeFilas adaptadorDeFilas;
    public static boolean terminar;
    
    //Variables genericas
    private String[] fecha;
    private String datos;

    /**
     * Se ejecuta cuando se crea la actividad
     * Prepara el layout con los datos guardados
     */
    @Override
    public void onCreate(Bundle controlPIDs) { 
        super.onCreate(controlPIDs);
        Log.i("PFC", "Pantalla comandos onCreate");
        listaDeActores = new ArrayList<Titular>();
        contexto = this.getApplicationContext();
        pantalla = this;
        // Must precede setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pantallacomandos);
        datos = null;
        botonEnviarDatos = (Button) findViewById(R.id.Datos);
        tituloBarra = (TextView) findViewById(R.id.Titulo);
        textoDatos = (EditText) findViewById(R.id.TextoDatos);
        layoutConectar = (LinearLayout)findViewById(R.id.layoutConectar);
        //Cargo el texto del PID guardado
        textoDatos.setText(DatosPreferencias.obtenerDatosPreferencias().leerPreferenciasMenu(InterfazControlPids.obtenerControlPids(), "textoPID"));
        listaComandos = (ListView)findViewById(R.id.ListaComandos);
        graficoConexion = (ImageView)findViewById(R.id.graficoconexion);
        graficoConexion.setAdjustViewBounds(true);
        // The adapter is backed by listaDeActores, so that list must exist before this line.
        adaptadorDeFilas = new AdaptadorDeFilas(this);
        listaComandos.setAdapter(adaptadorDeFilas);
        fecha = ManejadorAplicacion.obtenerManejadorAplicacion().obtenerFechaYhora();
        iniciarBotonDatos();
        // Requires the array from obtenerFechaYhora to have at least 7 elements.
        insertarEnListaObd("Programa iniciado a las "+fecha[6],Constante.SISTEMA);
    }//onCreate

    /**
     * Configura el boton datos y revisa si se puede mandar por Bluetooth los datos
     * de la terminal
     */
    private void iniciarBotonDatos() {
        botonEnviarDatos.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                rutinaDatos();
            }});
    }//iniciarBotonDatos

    /**
     * Rutina de datos cuando pulsas al boton datos
     */
    private void rutinaDatos() {
        //Si estamos conectados bien y no enviando envia datos o coge comandos
        if(ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()){
            //Obtenemos los datos del edittext
            datos = textoDatos.getText().toString();
            // Bytes in the platform default charset, exactly as typed. Nothing is appended here.
            byte[] dato = datos.getBytes();
            ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);

        //Si queremos pedir y estamos conectados pero no hemos contestado en un tiempo es porque
        //no estamos bien conectados
        }else if(ManejadorAplicacion.estaIfConectado() && !ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo()){
            ManejadorAplicacion.mostrarTostada("Comprobando conectividad, espere unos segundos", Constante.corto, pantalla);
        //Si no hemos conectado nos avisa
        }else{
            ManejadorAplicacion.mostrarTostada("Conecte interfaz OBD2 desde el menú", Constante.largo, pantalla);
        }
    }//rutinaDatos

    /**
     * Cambiamos el estado de conexion de la aplicacion
     */
    private void rutinaConectar() {
        Log.i("PFC", "Tocando barra inicio");

        // Bluetooth state is checked before the link, so with Bluetooth off the only action is
        // asking to turn it on.
        if ( !ManejadorAplicacion.estaBtEncendido() ){
            //Si no tenemos bluetooth nos avisa y pide encenderlo
            ManejadorAplicacion.obtenerManejadorAplicacion().encenderBt();
        }else if ( ManejadorAplicacion.estaIfConectado() ){
            //Desconecta bluetooth
            ManejadorAplicacion.desconectarIf();
        }else{
            //CONECTAR
            ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
        }//else
    }//rutinaConectar

    /**
     * Cambia el color de la barra y cambia la imagen
     * @param color Color de fondo
     */
    public void cambiarEstadoBarra(int color) {
        Log.i("PFC", "cambiarColorBarra");
        layoutConectar.setBackgroundColor(color);
        Resources res =getResources();
        Drawable conectado = res.getDrawable(R.drawable.conexionok);
        Drawable desconectado = res.getDrawable(R.drawable.conexionnook);
        Drawable enviando = res.getDrawable(R.drawable.conexionrecibiendo);
        // Only these four colors change the icon, with RED and WHITE sharing the disconnected
        // image. Any other color changes the background only and keeps the previous icon.
        switch (color) {
            case Color.BLUE:
                graficoConexion.setImageDrawable(conectado);
                break;
            case Color.GREEN:
                graficoConexion.setImageDrawable(enviando);
                break;
            case Color.RED:
                graficoConexion.setImageDrawable(desconectado);
                break;
            case Color.WHITE:
                graficoConexion.setImageDrawable(desconectado);
                break;
        }//switch
    }//cambiarEstadoBarra

    /**
     * Cambia el titulo de la barra por un texto que le digamos
     */
    public void mostrarMensajeFlotante(String titulo){
        Log.i("PFC", "cambiarTituloBarra");
        if(  (titulo.equalsIgnoreCase("conectado") || titulo.equalsIgnoreCase("Recibiendo datos") ) 
                && tituloBarra.getText().toString().equalsIgnoreCase("conectando")  ){
            ManejadorAplicacion.mostrarTostada("Interfaz conectada",true,pantalla);
        }else if( titulo.equalsIgnoreCase("No conectado") 
                && tituloBarra.getText().toString().equalsIgnoreCase("conectando") ){
            ManejadorAplicacion.mostrarTostada("Interfaz no conectada \n Intentelo de nuevo",true,pantalla);
        }
        tituloBarra.setText(titulo);
    }//mostrarMensajeFlotante
    
    /**
     * Insertar en lista de informacion del OBD2
     * @param dato  Información a insertar.
     */
    public void insertarEnListaObd(String dato,int actor) {
        // The title is always "nuevo". The actor picks the row layout: 0 usuario, 1 sistema, 2
        // vehiculo.
        adaptadorDeFilas.add("nuevo",dato,actor);
    }//insertarEnListaObd
    
    /**
     * Devuelve la pantalla de control de PIDs
     */
    public static InterfazControlPids obtenerControlPids(){
        return pantalla;
    }//obtenerControlPids

    /**
     * Devuelve el contexto 
     */
    public static Context obtenerContexto(){
        return contexto;
    }//obtenerContexto
    
    /**
     * Cuadro de informacion sobre la pantalla
     */
    private void informacionPantalla(){
        AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
        alerta.setTitle("Información");
        alerta.setMessage("Control de PIDs. \n\n" +
                "En esta sección nos comunicamos con el vehículo por comandos PIDs. \n\n" +
                "Es necesaria la conexión con el interfaz bluetooth OBD2 previamente " +
                "elegido en la pantalla inicial.\n\n" +
                "Seleccione el PID que se quiere enviar desde el menú, o escríbalo " +
                "directamente en la consola, posteriormente pulse 'enviar'.\n\n" +
                "Dentro de la selección de PIDs puede filtrar por vehículo almacenado, en caso " +
                "contrario aparecerán todos los PIDs almacenados en memoria.\n\n");
        alerta.setPositiveButton("Aceptar",null);
        alerta.show();
    }//informacionPantalla

    /**
     * Se crea el menu de opciones
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_comandos, menu);
        Log.i("PFC", "Creando menu de PIDs");
        return true;
    }//onCreateOptionsMenu

    /**
     * Preparar si se muestra o no algun item de menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i("PFC", "onPrepareOptionsMenu");
        if( ManejadorAplicacion.estaIfConectado() ){
            Log.i("PFC", "opcion1");
            // Indices are positions in R.menu.menu_comandos. Reordering that menu changes which
            // items are toggled.
            menu.getItem(0).setVisible(false);
            menu.getItem(2).setVisible(true);
        }else{
            Log.i("PFC", "opcion2");
            menu.getItem(0).setVisible(true);
            menu.getItem(2).setVisible(false);
        }
        return true;
    }//onPrepareOptionsMenu

    /**
     * Se ejecuta el item del menu seleccionado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean exito = true;

        switch (item.getItemId()) {
            case R.id.menu_comando_conectar:
            // Both items run the same routine, which picks connect or disconnect from the current
            // state.
            case R.id.menu_comando_desconectar:
                rutinaConectar();
                break;
            case R.id.menu_comando_insertar:
                   Intent intent = new Intent(this,InterfazSeleccionarDatos.class);
                   intent.putExtra("actividad",Constante.SELECCIONARPID);
                   intent.putExtra("baseDatos",Constante.DIRECCIONBASEDEDATOS);
                   intent.putExtra("tabla","PIDs");
                   // Request code 5 is the one onActivityResult handles. The extras tell
                   // InterfazSeleccionarDatos which database file and table to list.
                   startActivityForResult(intent,Constante.RESPUESTADESELECCIONARPID);
                break;
            case R.id.menu_comando_ayuda:
                informacionPantalla();
                break;
            default:
                exito = super.onOptionsItemSelected(item);
                break;
        }
        return exito;
    }//onOptionsItemSelected

    @Override
    public void onDestroy() {
        super.onDestroy(); 
        Log.i("PFC", "Pantalla comandos onDestroy");
    }//onDestroy

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i("PFC", "Pantalla comandos onRestart");
    }//onRestart

    @Override
    public void onStart() {
        super.onStart();
        Log.i("PFC", "Pantalla comandos onStart");
    }//onStart

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the screen is registered again after returning from another
        // activity, before the bar state is refreshed.
        ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLACOMANDOS);
        ManejadorAplicacion.cambiarEstadoBarra();
        Log.i("PFC", "Pantalla comandos onResume");
    }//onResume
    
    @Override
    public void onStop() {
        super.onStop(); 
        Log.i("PFC", "Pantalla comandos onStop");
    }//onStop

    @Override
    public void onPause() {
        super.onPause();
        Log.i("PFC", "Pantalla comandos onPause");
    }//onPause
    
    @Override
    public void onActivityResult(int codigoRespuesta, int codigoResultado, Intent dato){
        //Comprobamos códigos respuesta
        switch (codigoRespuesta) {
            //Selección datos BD
            case Constante.RESPUESTADESELECCIONARPID:
                if (codigoResultado == Activity.RESULT_OK){
                    // Only RESULT_OK copies "eleccion". A cancelled selection leaves the typed
                    // text unchanged.
                    textoDatos.setText(dato.getExtras().getString("eleccion"));
                }//if
                break;
            default:
                break;
        }//switch
    }//onActivityResult

    
    /** 
     * Clase AdaptadorDeFilas - Cargador de array para el listado
     */
    class AdaptadorDeFilas extends ArrayAdapter {
        Activity context;
        AdaptadorDeFilas(Activity context) {
            super(context, R.layout.usuario, listaDeActores);
            this.context = context;
        }//AdaptadorDeFilas

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Actor values outside 0–2 keep this default sistema layout.
            View item=inflater.inflate(R.layout.sistema, null);
            // 0: usuario, 1: sistema, 2: vehiculo
            switch(listaDeActores.get(position).obtenerActor()){
                case Constante.USUARIO:
                    item=inflater.inflate(R.layout.usuario, null);
                    break;
                case Constante.SISTEMA:
                    item=inflater.inflate(R.layout.sistema, null);
                    break;
                case Constante.OBD2:
                    item=inflater.inflate(R.layout.vehiculo, null);
                    break;
            }//switch
            
            //Titulo
            TextView lblTitulo = (TextView)item.findViewById(R.id.LblTitulo);
            lblTitulo.setText(listaDeActores.get(position).obtenerTitulo());
            
            //Subtitulo
            TextView lblSubtitulo = (TextView)item.findViewById(R.id.LblSubTitulo);
            lblSubtitulo.setText(listaDeActores.get(position).obtenerSubtitulo());

            return(item);
        }//getView
        
        public void add(String tit,String sub,int actor){
            // Inserting at size() appends. Going through the adapter keeps the list view in step
            // with listaDeActores.
            adaptadorDeFilas.insert( new Titular(tit,sub,actor), listaDeActores.size() );
        }//add
    }//AdaptadorDeFilas

}//InterfazControlPids
