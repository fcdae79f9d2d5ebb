/*
 * Activity screen that asks the OBD2 interface for mode 01 PID 01 and shows the malfunction lamp,
 * the stored error count and, for eleven monitor tests, whether each is available and completed.
 * rutinaCheck opens a progress dialog and sends the bytes of "0101". The reply comes back as text
 * to gestionarDatosMil, which closes the dialog, cuts out the data after "4101", decodes it with
 * decodificarPID0101 and sets the ok/nok icons. Static fields hold the latest instance, its
 * application context and the progress dialog, so the static helpers and callers of
 * obtenerPantallaMil can reach them. onCreate must run before any of them is used.
 */
package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;

public class InterfazPantallaMIL extends Activity {

	private LinearLayout layoutConectar;
	private TextView tituloBarra,numeroErrores;
	/**
	 * Holds the builder created by the latest dialogoInformacion call.
	 */
	private static AlertDialog.Builder dialogo;
	private static ProgressDialog dialogoProceso;
	private static Context contexto;
	private static InterfazPantallaMIL pantalla;
	private ImageView graficoConexion;
	/**
	 * Index 0-2 is B0-B2 and 3-10 is C0-C7; imagenSd is the 'D' (available) column and imagenSc
	 * the 'C' (completed) column named in the help text.
	 */
	private ImageView[] imagenSd;
	private ImageView[] imagenSc;
	/**
	 * Test labels that gestionarDatosMil rewrites, or hides in the case of the C2 and C4 rows,
	 * when the reply marks a diesel vehicle.
	 */
	private TextView test0,test1,test3,test5,test6,test7;
	private LinearLayout test2,test4;

	@Override
	public void onCreate(Bundle estadoGuardado)	{
		super.onCreate(estadoGuardado);
		Log.i("PFC","InterfazPantallaMIL onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lamparamil);
		contexto=getApplicationContext();
		pantalla=this;
		// The dialog is shown and dismissed at once so that dialogoProceso is never null when
		// pararDialogoLeerMIL calls isShowing before any request has been sent.
		dialogoProceso = ProgressDialog.show(pantalla, "Lámpara de mal funcionamiento",	"Extrayendo información del vehículo", true, true);
		dialogoProceso.dismiss();
		ImageView B0d,B1d,B2d,C0d,C1d,C2d,C3d,C4d,C5d,C6d,C7d;
        ImageView B0c,B1c,B2c,C0c,C1c,C2c,C3c,C4c,C5c,C6c,C7c;
		B0d=(ImageView)findViewById(R.id.B0d);B1d=(ImageView)findViewById(R.id.B1d);B2d=(ImageView)findViewById(R.id.B2d);
		C0d=(ImageView)findViewById(R.id.C0d);C1d=(ImageView)findViewById(R.id.C1d);C2d=(ImageView)findViewById(R.id.C2d);
		C3d=(ImageView)findViewById(R.id.C3d);C4d=(ImageView)findViewById(R.id.C4d);C5d=(ImageView)findViewById(R.id.C5d);
		C6d=(ImageView)findViewById(R.id.C6d);C7d=(ImageView)findViewById(R.id.C7d);
		B0c=(ImageView)findViewById(R.id.B0c);B1c=(ImageView)findViewById(R.id.B1c);B2c=(ImageView)findViewById(R.id.B2c);
		C0c=(ImageView)findViewById(R.id.C0c);C1c=(ImageView)findViewById(R.id.C1c);C2c=(ImageView)findViewById(R.id.C2c);
		C3c=(ImageView)findViewById(R.id.C3c);C4c=(ImageView)findViewById(R.id.C4c);C5c=(ImageView)findViewById(R.id.C5c);
		C6c=(ImageView)findViewById(R.id.C6c);C7c=(ImageView)findViewById(R.id.C7c);

		test2=(LinearLayout)findViewById(R.id.C2);test4=(LinearLayout)findViewById(R.id.C4);
		test0=(TextView)findViewById(R.id.C0t);test1=(TextView)findViewById(R.id.C1t);test3=(TextView)findViewById(R.id.C3t);
		test5=(TextView)findViewById(R.id.C5t);test6=(TextView)findViewById(R.id.C6t);test7=(TextView)findViewById(R.id.C7t);
		
		B0d.setAdjustViewBounds(true);B1d.setAdjustViewBounds(true);B2d.setAdjustViewBounds(true);
		C0d.setAdjustViewBounds(true);C1d.setAdjustViewBounds(true);C2d.setAdjustViewBounds(true);
		C3d.setAdjustViewBounds(true);C4d.setAdjustViewBounds(true);C5d.setAdjustViewBounds(true);
		C6d.setAdjustViewBounds(true);C7d.setAdjustViewBounds(true);
		B0c.setAdjustViewBounds(true);B1c.setAdjustViewBounds(true);B2c.setAdjustViewBounds(true);
		C0c.setAdjustViewBounds(true);C1c.setAdjustViewBounds(true);C2c.setAdjustViewBounds(true);
		C3c.setAdjustViewBounds(true);C4c.setAdjustViewBounds(true);C5c.setAdjustViewBounds(true);
		C6c.setAdjustViewBounds(true);C7c.setAdjustViewBounds(true);

		// The order must match the result of decodificarPID0101, since gestionarDatosMil uses the
		// same index i for both.
		imagenSd=new ImageView[]{B0d,B1d,B2d,C0d,C1d,C2d,C3d,C4d,C5d,C6d,C7d};
		imagenSc=new ImageView[]{B0c,B1c,B2c,C0c,C1c,C2c,C3c,C4c,C5c,C6c,C7c};

		layoutConectar = (LinearLayout) findViewById(R.id.layoutConectarR);
		tituloBarra=(TextView) findViewById(R.id.TituloR);
		numeroErrores=(TextView) findViewById(R.id.numErrores);

		graficoConexion=(ImageView)findViewById(R.id.graficoconexion);
		graficoConexion.setAdjustViewBounds(true);
		
		// Loads the font from the app assets; the error counter is shown in it.
		Typeface fuente = Typeface.createFromAsset(getAssets(), "fuentes/LED.ttf");
		numeroErrores.setTypeface(fuente);

	}


	/**
	 * The icon follows the colour: BLUE shows the connected icon, GREEN the receiving icon, and
	 * RED or WHITE the not-connected icon. Any other colour changes only the background and leaves
	 * the previous icon.
	 */
	public void cambiarEstadoBarra(int color)
	{
		layoutConectar.setBackgroundColor(color);
		Resources recursos=getResources();
		Drawable conectado=recursos.getDrawable(R.drawable.conexionok);
		Drawable desconectado=recursos.getDrawable(R.drawable.conexionnook);
		Drawable enviando=recursos.getDrawable(R.drawable.conexionrecibiendo);
			
			switch(color)
			{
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
			}
	}

	public void mostrarMensajeFlotante(String texto)
	{
		// A toast appears only when the previous title was "conectando", so it marks the end of a
		// connection attempt rather than every status update.
		if(texto.equalsIgnoreCase("conectado")||texto.equalsIgnoreCase("Recibiendo datos"))
				if(tituloBarra.getText().toString().equalsIgnoreCase("conectando"))
					ManejadorAplicacion.mostrarTostada("Interfaz conectada", true,pantalla);
		if(texto.equalsIgnoreCase("No conectado"))
			if(tituloBarra.getText().toString().equalsIgnoreCase("conectando"))
				ManejadorAplicacion.mostrarTostada("Interfaz no conectada \n Intentelo de nuevo", true,pantalla);
		// The title is replaced last because both checks above must read the previous title.
		tituloBarra.setText(texto);
		
	}
	
	
	
	public void check(View v) {
		Log.i("PFC","Check pulsado");
		rutinaCheck();
	}
	

	private void rutinaCheck() {
		// Sends only when ManejadorAplicacion allows it. If sending is not allowed and the
		// interface is not connected, the result is just a log entry; if it is connected but
		// sending is still refused, nothing happens.
		if (ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos())
			{
			String cad="0101";
			byte[] buffer = cad.getBytes();
			// The dialog is opened before sending, so the reply handler always finds a showing
			// dialog to dismiss.
			dialogoLeerMIL();
			ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(buffer);		
			}
		else
			if(ManejadorAplicacion.estaIfConectado()==false)
				Log.i("PFC","No conectado");
	}


	/**
	 * Three-way toggle: Bluetooth off turns it on, a connected interface is disconnected, and
	 * otherwise a connection is started. The connect and disconnect menu entries therefore share
	 * this routine.
	 */
	private void rutinaConectar() {
		if(ManejadorAplicacion.estaBtEncendido()==false)
			ManejadorAplicacion.obtenerManejadorAplicacion().encenderBt();
		else
		{
			if(ManejadorAplicacion.estaIfConectado()==true)
				ManejadorAplicacion.desconectarIf();
			else
				ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
		}
	}


	/**
	 * Handles one text reply from the interface; the progress dialog is closed first whatever the
	 * reply holds.
	 */
	public void gestionarDatosMil(String datos)
	{
		Log.i("PFC","Datos1: "+datos);
			   pararDialogoLeerMIL();
				   datos=datos.replaceAll(" ","");
				   // A reply with "ELM" is the adapter's start banner and changes no screen state.
				   if(datos.indexOf("ELM")!=-1)
				   {
					   Log.i("PFC","Inicio de obd detectado");
				   }
				   else
					 if (datos.indexOf("4101")!=-1)
				   {
					   int inicioDatos=datos.indexOf("4101")+4;
					   // Takes the text between "4101" and the first '>', for example "41 01 81 07
					   // 65 04>" becomes "410181076504>" without spaces and then "81076504".
					   datos=datos.substring(inicioDatos,datos.indexOf(">"));
					   Log.i("PFC","Datos2: "+datos);
					   // The hex text goes through two InterfazBaseDeDatos helpers into a bit
					   // array, which decodificarPID0101 accepts only at 32 entries (four bytes).
					   int[] respuesta=decodificarPID0101(InterfazBaseDeDatos.obtenerBitABitEntero(InterfazBaseDeDatos.obtenerBinarioEnBCD(datos)));
					   // A partir de aqui actualizamos la información que le hemos pasado
					   Resources recursos=getResources();
						Drawable ok=recursos.getDrawable(R.drawable.ok);
						Drawable nok=recursos.getDrawable(R.drawable.nok);
					   // Covers indexes 0-10 of the decoded result: COMPLETO sets ok in both
					   // columns, INCOMPLETO sets ok for available and nok for completed, ERROR
					   // sets nok in both.
					   for(int i=0;i<11;i++)
					   {
						   switch(respuesta[i])
						   {
						   	// A test that is not available keeps whatever icons it already had.
						   	case Constante.NODISPONIBLE:
						   		Log.i("PFC","No disponible");
						   			
						   		break;
						   	case Constante.ERROR:
						   		Log.i("PFC","ERROR");
						   		imagenSd[i].setImageDrawable(nok);
						   		imagenSc[i].setImageDrawable(nok);

						   		break;
						   	case Constante.COMPLETO:
						   		Log.i("PFC","Completo");
						   		imagenSd[i].setImageDrawable(ok);
						   		imagenSc[i].setImageDrawable(ok);
						   		break;
						   	case Constante.INCOMPLETO:
						   		Log.i("PFC","inCompleto");
						   		imagenSd[i].setImageDrawable(ok);
						   		imagenSc[i].setImageDrawable(nok);
						   		break;	
						   }
						   Log.i("PFC","FIN DEL SWICH, i= "+i);
					   }
					   // Index 11 is the diesel flag taken from bit 3 of the second byte; a value
					   // of 0 leaves the labels unchanged.
					   if(respuesta[11]==1)
					   {
						   Log.i("PFC","DIESEL");
						   test0.setText("NMHC Cat");
						   test1.setText("Monitor NOx/SCR");
						   test2.setVisibility(View.GONE);
						   test3.setText("Presión del turbo");
						   test4.setVisibility(View.GONE);
						   test5.setText("Sensor gases escape");
						   test6.setText("PM filter monitoring");
						   test7.setText("Sistema EGR y/o VVT");
					   }
					   
				   }
					 else
					 {
						 Log.i("PFC","RESPUESTA NO VALIDA");
						 // A reply that contains "ERROR" is ignored without a dialog; any other
						 // unexpected text is shown to the user in full.
						 if(datos.indexOf("ERROR")!=-1)
						 {
							 //No hacemos nada 
						 }
						 else
						 {
							 dialogoInformacion("Error","Error al comunicarse con el vehículo \n Conexion correcta con interfaz \n Detalles: "+datos);
						 }
					 }
	}
	

	/**
	 * Returns 12 entries: 0-2 for the B tests, 3-10 for C0-C7 and 11 for the diesel flag. The
	 * method also writes the lamp state and error count straight to numeroErrores.
	 */
	public int[] decodificarPID0101(int[] entradaBits)
	{
		int[] salida=new int[12];
		Log.i("PFC","longitud: "+entradaBits.length);
		if(entradaBits.length==32)
		{
			// Each byte is reversed so that, with the bits of each byte stored most significant
			// first, a[k] is bit k, e.g. 0x81 gives a[7]=1 and a[0]=1.
			int[] a={entradaBits[7],entradaBits[6],entradaBits[5],entradaBits[4],entradaBits[3],entradaBits[2],entradaBits[1],entradaBits[0]};
			int[] b={entradaBits[15],entradaBits[14],entradaBits[13],entradaBits[12],entradaBits[11],entradaBits[10],entradaBits[9],entradaBits[8]};
			int[] c={entradaBits[23],entradaBits[22],entradaBits[21],entradaBits[20],entradaBits[19],entradaBits[18],entradaBits[17],entradaBits[16]};
			int[] d={entradaBits[31],entradaBits[30],entradaBits[29],entradaBits[28],entradaBits[27],entradaBits[26],entradaBits[25],entradaBits[24]};
			Log.i("PFC","a"+a[7]+a[6]+a[5]+a[4]+a[3]+a[2]+a[1]+a[0]);
			Log.i("PFC","b"+b[7]+b[6]+b[5]+b[4]+b[3]+b[2]+b[1]+b[0]);
			Log.i("PFC","c"+c[7]+c[6]+c[5]+c[4]+c[3]+c[2]+c[1]+c[0]);
			Log.i("PFC","d"+d[7]+d[6]+d[5]+d[4]+d[3]+d[2]+d[1]+d[0]);
			// Bit 7 of the first byte is the lamp. When it is off, the counter shows a white 0;
			// when it is on, the count comes from bits 6 to 0 and is shown in red.
			if(a[7]==0)
				{
					Log.i("PFC","Luz de error apagada");
					numeroErrores.setTextColor(Color.WHITE);
					numeroErrores.setText("0");
				}
				else
				{
					Log.i("PFC","Luz de error encendida");
					String aux="";
					aux=aux+a[6]+a[5]+a[4]+a[3]+a[2]+a[1]+a[0];
					Log.i("PFC","aux:"+aux);
					int numeroError=0;
					try{
						// Bits 6 to 0 are joined from high to low and read as binary, e.g. 0x81
						// gives "0000001" and 1 error. If parsing fails, the count stays 0.
						numeroError=Integer.parseInt(aux, 2);
						Log.i("PFC","El numero de errores es: "+numeroError);
					}
					catch (NumberFormatException e) 
					{
						e.printStackTrace();
						Log.i("PFC","Conversion erronea");
					}
					numeroErrores.setTextColor(Color.RED);
					numeroErrores.setText(numeroError+"");
				}
				int i=0;
				// NOTA: USAREMOS EL b3 COMO INDICADOR DE QUE ES DIESEL
				while(i<3)
				{
					 Log.i("PFC","b[i]+b[i+4]: "+b[i]+"  "+b[i+4]);
					 Log.i("PFC","La suma es"+(b[i]+b[i+4]));
					// Pairs bit i with bit i+4 of the second byte: a sum of 0 is not available, 1
					// with bit i set is complete, 1 with only bit i+4 set is ERROR, and 2 is
					// incomplete. For example, 0x07 marks B0-B2 complete.
					switch(b[i]+b[i+4]){
					case 0:
						Log.i("PFC","B"+i+" No Disponible");
						salida[i]=Constante.NODISPONIBLE;
						break;
					case 1:
						if(b[i]==1)
						{
							Log.i("PFC","B"+i+" Disponible y completo");
							salida[i]=Constante.COMPLETO;
						}
						else 
						{
							Log.i("PFC","ERROR");
							salida[i]=Constante.ERROR;
						}
						break;
					case 2:
						Log.i("PFC","B"+i+" Disponible e incompleto");
						salida[i]=Constante.INCOMPLETO;
						break;
						}
					i++;
				}
				for(int j=0;j<8;j++)
				{
					// The same rule, pairing bit j of the third byte with bit j of the fourth. For
					// example, c=0x65 and d=0x04 give C0 complete, C1 not available and C2
					// incomplete.
					switch(c[j]+d[j])
					{
					case 0:
						Log.i("PFC","C"+j+" No Disponible");
						salida[j+3]=Constante.NODISPONIBLE;
						break;
					case 1:
						if(c[j]==1)
						{
							Log.i("PFC","C"+j+" Disponible y completo");
							salida[j+3]=Constante.COMPLETO;
						}
						else 
						{
							Log.i("PFC","ERROR");
							salida[j+3]=Constante.ERROR;
						}
						break;
					case 2:
						Log.i("PFC","C"+j+" Disponible e incompleto");
						salida[j+3]=Constante.INCOMPLETO;
						break;
					}
				}
				// A partir de este funcionamiento podemos estar en Sistemas diesel o en Sistemas gasolina
				
				if(b[3]==0)
					salida[11]=0; // Con esto indicamos que es gasolina
				else
					salida[11]=1; // Con esto indicamos que es diesel 
		}
		else
			Log.i("PFC","Hexadecimal no valido");
		// For input that is not 32 bits long, every entry keeps Java's default of 0, and
		// numeroErrores is not touched.
		return salida;
	}
	

	public void dialogoInformacion(String titulo, String texto)
	{
		dialogo = new AlertDialog.Builder(pantalla);
		dialogo.setTitle(titulo);
		dialogo.setMessage(texto);
		dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { 			
		   public void onClick(DialogInterface dialogo, int id){
		   }
		});
		dialogo.show();
	}

	private void informacionPantalla() {
		AlertDialog.Builder dialogo = new AlertDialog.Builder(pantalla);
		dialogo.setTitle("Información");
		dialogo.setMessage("Lámpara de mal funcionamiento. \n\nEn este apartado se revisa el 'Check engine' del tablero del vehículo. \n\nEs necesaria la conexión con el interfaz bluetooth OBD2 previamente elegido en la pantalla inicial.\n\nUna vez conectado pulse la lámpara de mal funcionamiento. Se mostraran los test del OBD2.\n\nla columna 'D' indica si es un test disponible. La columna 'C' indica si se ha completado el test."); 
		dialogo.setPositiveButton("Aceptar", null); 
	    dialogo.show();	
	}
	
	
	/**
	 * Items are chosen by position, so this depends on the order in menu_mil. Item 0 is shown only
	 * while disconnected, and items 1 and 2 only while connected.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)  
	{
		Log.i("PFC","onPrepareOptionsMenu");
		if(ManejadorAplicacion.estaIfConectado()==true)
			{
				menu.getItem(0).setVisible(false);
				menu.getItem(2).setVisible(true);
				menu.getItem(1).setVisible(true);
			}
		else
			{
				menu.getItem(0).setVisible(true);
				menu.getItem(2).setVisible(false);
				menu.getItem(1).setVisible(false);
			}
	  return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_mil, menu);
		return true;
	}

	// Menu de opciones------------	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  boolean devolver_menu = true;
	  
	  switch (item.getItemId())
	  {
	    // Both entries fall through to the same toggle, which decides by the current state and not
	    // by which entry was picked.
	    case R.id.menu_mil_conectar:
	    case R.id.menu_mil_desconectar:
	    	rutinaConectar();
	      break;
	    case R.id.menu_mil_check:
	    	rutinaCheck();
	      break;
	    case R.id.menu_mil_ayuda:
	    	informacionPantalla();
	      break;
	      default: devolver_menu = super.onOptionsItemSelected(item);
	  }
	  return devolver_menu;
	}
	
	
	/**
	 * The dialog is indeterminate and cancelable. It replaces the stored reference, which
	 * pararDialogoLeerMIL dismisses.
	 */
	private static void dialogoLeerMIL() {
		dialogoProceso = ProgressDialog.show(pantalla, "Lámpara de mal funcionamiento",	"Extrayendo información del vehículo", true, true);
	}
	
	private static void pararDialogoLeerMIL()
	{
		// Relies on onCreate having set dialogoProceso; before any onCreate the field is null.
		if (dialogoProceso.isShowing())
			dialogoProceso.dismiss();
	}
	
	/**
	 * Returns the instance stored by the latest onCreate, or null if none has run yet.
	 */
	public static InterfazPantallaMIL obtenerPantallaMil()
	{
		return pantalla;
	}

	public static Context obtenerContexto()
	{
		return contexto;
	}

@Override
	public void onResume()
	{
		super.onResume();
		Log.i("PFC","Errores onResume");
		// Registers this screen as the visible one before the status bar is refreshed, so the
		// refresh targets it.
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLAMIL);
		ManejadorAplicacion.cambiarEstadoBarra();
		// Reading starts by itself whenever the screen comes back with the interface connected;
		// otherwise a long toast points to the menu.
		if(ManejadorAplicacion.obtenerManejadorAplicacion().estaIfConectado()==false)
			ManejadorAplicacion.obtenerManejadorAplicacion().mostrarTostada("Conecte interfaz OBD2 desde el menú", Constante.largo, pantalla);
		else
			rutinaCheck();
	}

}
