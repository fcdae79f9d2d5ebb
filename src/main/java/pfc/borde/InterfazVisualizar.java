/*
 * Shows four live vehicle readings, one per screen quarter, each tied to one code in the PIDs
 * array. A background thread started from the options menu sends those codes in turn every 250 ms
 * through ManejadorAplicacion. gestionarDatos takes each reply, checks that it echoes a selected
 * code, and looks up that code's row in the database. It then turns the hex data bytes into
 * numbers, computes a value with CalcularResultado and writes units, value and label into the
 * matching quarter. Touching a quarter opens a selection screen whose answer replaces that code in
 * onActivityResult; funcionando, shared by the UI and polling threads, starts and stops polling.
 */
package pfc.borde;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pfc.control.Constante;
import pfc.control.ManejadorAplicacion;
import pfc.entidad.CalcularResultado;
import pfc.entidad.DatosPid;

public class InterfazVisualizar extends Activity{

	//Elementos GUI
	private TextView tituloBarra;
	/**
	 * Bar whose background colour mirrors the connection state; cambiarEstadoBarra sets it along
	 * with the graficoconexion icon.
	 */
	private LinearLayout estadoConexion;
	private ImageView graficoconexion;
	/**
	 * Suffixes 1 to 4 map to top-left, top-right, bottom-left and bottom-right, matching PIDs[0]
	 * to PIDs[3] in that order.
	 */
	private TextView unidades1;
	private TextView unidades2;
	private TextView unidades3;
	private TextView unidades4;
	private TextView valor1;
	private TextView valor2;
	private TextView valor3;
	private TextView valor4;
	private TextView pid1;
	private TextView pid2;
	private TextView pid3;
	private TextView pid4;
	
	//PIDs
	private String[] PIDs;
	
	//Contextos
	private static InterfazVisualizar pantalla = null;
	/**
	 * Held statically so other classes can reach them through obtenerContexto and
	 * obtenerPantallaVisualizar; each new instance overwrites them in onCreate.
	 */
	private static Context contexto = null;
	
	//THREADS
	private volatile Thread hiloRutina;
	
	//BOOL
	private volatile boolean funcionando;
	/**
	 * True until the polling thread sends its first command, which is "ate1" instead of a PID;
	 * only onCreate sets it, so restarting polling on the same screen does not resend it.
	 */
	private boolean primeraConexion;
	
	@Override
	public void onCreate(Bundle pantallaVisualizar) {
		super.onCreate(pantallaVisualizar);
		Log.i("PFC","Pantalla visualizar onCreate");
		
		//Quitar barra de titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		contexto = getApplicationContext();
		pantalla = this;
		
		
		
		//Inicializar variables
		funcionando = false;
		primeraConexion = true;
		
		//LLamar al Layout
		setContentView(R.layout.pantallavisualizar);
		
		//Cargar PIDs
		cargarPIDs("0104", "0105", "010D", "010C");
		
		// Keeps the display awake while readings are shown; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//INFLAR GUI
		estadoConexion = (LinearLayout)findViewById(R.id.layoutConectar);
		
		tituloBarra = (TextView)findViewById(R.id.Titulo);
		
		unidades1 = (TextView)findViewById(R.id.unidades1);
		unidades2 = (TextView)findViewById(R.id.unidades2);
		unidades3 = (TextView)findViewById(R.id.unidades3);
		unidades4 = (TextView)findViewById(R.id.unidades4);
		valor1 = (TextView)findViewById(R.id.valor1);
		valor2 = (TextView)findViewById(R.id.valor2);
		valor3 = (TextView)findViewById(R.id.valor3);
		valor4 = (TextView)findViewById(R.id.valor4);
		pid1 = (TextView)findViewById(R.id.pid1);
		pid2 = (TextView)findViewById(R.id.pid2);
		pid3 = (TextView)findViewById(R.id.pid3);
		pid4 = (TextView)findViewById(R.id.pid4);
		
		graficoconexion = (ImageView)findViewById(R.id.graficoconexion);
		
		graficoconexion.setAdjustViewBounds(true);
		
		
		
		//FUENTE LCD EN VALORES
		Typeface lcdFont = Typeface.createFromAsset(getAssets(), "fuentes/LED.ttf");
		// One font is loaded from assets and shared by the four value fields, leaving units and
		// labels in the default face.
		valor1.setTypeface(lcdFont);
		valor2.setTypeface(lcdFont);
		valor3.setTypeface(lcdFont);
		valor4.setTypeface(lcdFont);
	}
	
	
	/**
	 * Argument order fixes the area: the first code goes to top-left, the second to top-right, the
	 * third to bottom-left and the fourth to bottom-right.
	 */
	private void cargarPIDs(String PID1, String PID2, String PID3, String PID4){
		PIDs = new String[] {PID1, PID2, PID3, PID4};
		
		Log.i("PFC", "cargando PIDs");
	}
	
	/**
	 * Takes a View so the layout can bind it as a click handler; the four area methods differ only
	 * in the request code, RESPUESTAL1 to RESPUESTAL4, which tells onActivityResult which PIDs
	 * slot to replace.
	 */
	public void areaSuperiorIzquierda(View area){
		//Inicio actividad mostrar PIDs
		Log.i("PFC", "Tocando layout1");
		Intent mostrarPIDs = new Intent(this, InterfazSeleccionarDatos.class);
		mostrarPIDs.putExtra("actividad", Constante.SELECCIONARPID);
		mostrarPIDs.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		mostrarPIDs.putExtra("tabla", "PIDs");
		mostrarPIDs.putExtra("visualizacion", true);
		startActivityForResult(mostrarPIDs,Constante.RESPUESTAL1);
	}
	
	public void areaSuperiorDerecha(View area){
		Log.i("PFC", "Tocando layout2");
		Intent mostrarPIDs = new Intent(this, InterfazSeleccionarDatos.class);
		mostrarPIDs.putExtra("actividad", Constante.SELECCIONARPID);
		mostrarPIDs.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		mostrarPIDs.putExtra("tabla", "PIDs");
		mostrarPIDs.putExtra("visualizacion", true);
		startActivityForResult(mostrarPIDs,Constante.RESPUESTAL2);
		
	}
	
	public void areaInferiorIzquierda(View area){
		Log.i("PFC", "Tocando layout3");
		Intent mostrarPIDs = new Intent(this, InterfazSeleccionarDatos.class);
		mostrarPIDs.putExtra("actividad", Constante.SELECCIONARPID);
		mostrarPIDs.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		mostrarPIDs.putExtra("tabla", "PIDs");
		mostrarPIDs.putExtra("visualizacion", true);
		startActivityForResult(mostrarPIDs,Constante.RESPUESTAL3);
	}
	
	public void areaInferiorDerecha(View area){
		Log.i("PFC", "Tocando layout4");
		Intent mostrarPIDs = new Intent(this, InterfazSeleccionarDatos.class);
		mostrarPIDs.putExtra("actividad", Constante.SELECCIONARPID);
		mostrarPIDs.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		mostrarPIDs.putExtra("tabla", "PIDs");
		mostrarPIDs.putExtra("visualizacion", true);
		startActivityForResult(mostrarPIDs,Constante.RESPUESTAL4);
	}
	
	/**
	 * Acts as a toggle. With Bluetooth off it only asks to turn it on. With Bluetooth on it
	 * disconnects a connected interface and otherwise starts a connection. Both the connect and
	 * disconnect menu items end here.
	 */
	private void rutinaConectar(){
		if(!ManejadorAplicacion.estaBtEncendido()){
			//Encender bluetooth
			ManejadorAplicacion.obtenerManejadorAplicacion().encenderBt();
		}else{
			if(ManejadorAplicacion.estaIfConectado()){
				//Desconectar Interfaz
				ManejadorAplicacion.desconectarIf();
			}else{
				//Conectar Interfaz
				ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
			}
		}
		
	}
	
	/**
	 * The four blocks below are separate ifs rather than else-ifs, so a code chosen in two areas
	 * updates both. Each block validates the reply, reads the code's row, decodes the data bytes,
	 * computes the value and fills one area. A bundle without "PID" is only logged.
	 */
	public void gestionarDatos(String dato){
		Log.i("PFC", "dato a gestionar: "+dato);
		
		Bundle informacionRecibida = ManejadorAplicacion.obtenerManejadorAplicacion().gestionarDatosOBD2(dato);
		
		
		if(informacionRecibida.getString("PID")!=null){
			String PID = informacionRecibida.getString("PID");
			String informacion = informacionRecibida.getString("INFORMACION");
			// The reply code may arrive spaced. For example, "01 0C" becomes "010C" and matches
			// the default PIDs[3] regardless of case.
			PID = PID.replaceAll(" ", "");
			if(PID.equalsIgnoreCase(PIDs[0])){
				Log.i("PFC", "igual a PIDs[0]");
				if(informacionValida(informacion, PID)){
					String[] datosPID = {"", "", ""}; 
					
					
					// The database is opened per reply and closed on both branches of the lookup,
					// so nothing stays open between replies.
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
					//obtenerDatosPid
					String[] columnas = {"Modo", "PID", "Descripción", "Unidades", "Formula"};
					// The LIKE pattern wraps the code in %, so "%010C%" matches any row whose PID
					// contains it. The code reads element 0 as units text, element 1 as the label
					// for the pid field and element 2 as an integer formula selector, and it
					// treats a null element 1 as no row found.
					datosPID = DatosPid.obtenerDatosPid().obtenerFilaPID("PIDs", columnas, "PID like", "%"+PIDs[0]+"%");
					if(datosPID[1]!=null){
						//Convertir a numeros
						informacion = informacion.replaceAll(" ", "").replaceAll("\n","").replaceAll("\r","");
						String valores = informacion.substring(4);
						
						Log.i("PFC","valores de informacion PIDs0: "+valores);
						// For "1AF8" this yields {26, 248, 0, 0}, and CalcularResultado receives
						// all four slots whatever the formula uses.
						float valoresFloat[] = obtenerBytesDatos(valores);
						Float resultado = CalcularResultado.resultado(valoresFloat, Integer.parseInt(datosPID[2]));
						modificarAreaSuperiorIzquierda(datosPID[0], resultado+"", datosPID[1]);
						//cerrarBaseDatos
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}else{
						Log.i("PFC","No existe PID en la base de datos");
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}
					
				}else Log.i("PFC", "Respuesta PID no valida");
			}else Log.i("PFC", "FALSO");
			
			
			// Same steps as the block above, for PIDs[1] and the top-right area.
			if(PID.equalsIgnoreCase(PIDs[1])){
				Log.i("PFC", "igual a PIDs[1]");
				if(informacionValida(informacion, PID)){
					String[] datosPID = {"", "", ""}; 
					
					
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
					//obtenerDatosPid
					String[] columnas = {"Modo", "PID", "Descripción", "Unidades", "Formula"};
					datosPID = DatosPid.obtenerDatosPid().obtenerFilaPID("PIDs", columnas, "PID like", "%"+PIDs[1]+"%");
					if(datosPID[1]!=null){
						//Convertir a numeros
						informacion = informacion.replaceAll(" ", "").replaceAll("\n","").replaceAll("\r","");
						String valores = informacion.substring(4);
						
						Log.i("PFC","valores de informacion PIDs1: "+valores);
						float valoresFloat[] = obtenerBytesDatos(valores);
						Float resultado = CalcularResultado.resultado(valoresFloat, Integer.parseInt(datosPID[2]));
						modificarAreaSuperiorDerecha(datosPID[0], resultado+"", datosPID[1]);
						//cerrarBaseDatos
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}else{
						Log.i("PFC","No existe PID en la base de datos");
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}
					
				}else Log.i("PFC", "Respuesta PID no valida");
			}else Log.i("PFC", "FALSO");
			
			
			
			// Same steps, for PIDs[2] and the bottom-left area.
			if(PID.equalsIgnoreCase(PIDs[2])){
				Log.i("PFC", "igual a PIDs[2]");
				if(informacionValida(informacion, PID)){
					String[] datosPID = {"", "", ""}; 
					
					
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
					//obtenerDatosPid
					String[] columnas = {"Modo", "PID", "Descripción", "Unidades", "Formula"};
					datosPID = DatosPid.obtenerDatosPid().obtenerFilaPID("PIDs", columnas, "PID like", "%"+PIDs[2]+"%");
					if(datosPID[1]!=null){
						//Convertir a numeros
						informacion = informacion.replaceAll(" ", "").replaceAll("\n","").replaceAll("\r","");
						String valores = informacion.substring(4);
						
						Log.i("PFC","valores de informacion PIDs2: "+valores);
						float valoresFloat[] = obtenerBytesDatos(valores);
						Float resultado = CalcularResultado.resultado(valoresFloat, Integer.parseInt(datosPID[2]));
						modificarAreaInferiorIzquierda(datosPID[0], resultado+"", datosPID[1]);
						//cerrarBaseDatos
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}else{
						Log.i("PFC","No existe PID en la base de datos");
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}
					
				}else Log.i("PFC", "Respuesta PID no valida");
			}else Log.i("PFC", "FALSO");

			
			
			// Same steps, for PIDs[3] and the bottom-right area.
			if(PID.equalsIgnoreCase(PIDs[3])){
				Log.i("PFC", "igual a PIDs[3]");
				if(informacionValida(informacion, PID)){
					String[] datosPID = {"", "", ""}; 
					
					
					InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
					//obtenerDatosPid
					String[] columnas = {"Modo", "PID", "Descripción", "Unidades", "Formula"};
					datosPID = DatosPid.obtenerDatosPid().obtenerFilaPID("PIDs", columnas, "PID like", "%"+PIDs[3]+"%");
					if(datosPID[1]!=null){
						//Convertir a numeros
						informacion = informacion.replaceAll(" ", "").replaceAll("\n","").replaceAll("\r","");
						String valores = informacion.substring(4);
						
						Log.i("PFC","valores de informacion PIDs3: "+valores);
						float valoresFloat[] = obtenerBytesDatos(valores);
						Float resultado = CalcularResultado.resultado(valoresFloat, Integer.parseInt(datosPID[2]));
						modificarAreaInferiorDerecha(datosPID[0], resultado+"", datosPID[1]);
						//cerrarBaseDatos
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}else{
						Log.i("PFC","No existe PID en la base de datos");
						InterfazBaseDeDatos.cerrarBaseDeDatos();
					}
				}else Log.i("PFC", "Respuesta PID no valida");
			}else Log.i("PFC", "FALSO");
			
		}else Log.i("PFC", "PID NO VALIDO");
			
		
	}
	
	/**
	 * Splits up to eight hex characters into bytes A, B, C and D, in that order, and unfilled
	 * slots stay "00" and so become 0. Any length other than 2, 4, 6 or 8 matches no case and
	 * yields {0, 0, 0, 0}; ten characters, for example, also give all zeros.
	 */
	private float[] obtenerBytesDatos(String numero){
		//Darle formato para convertirlo a entero
		String informacion = numero.replaceAll(" ", "");
		
		
		Log.i("PFC","valores de informacion: "+informacion);
		
		String a = "00";
		String b = "00";
		String c = "00";
		String d = "00";
		float[] resultado = {0, 0, 0, 0};
		
		
		//Separar numeros
		Log.i("PFC", "numero de valores obtenerBytesDatos: "+informacion.length());
		switch (informacion.length()) {
		case 2:
			try{
				a = informacion.substring(0, 2);
			}catch(IndexOutOfBoundsException e){
				Log.i("PFC", "Error en substring");
				e.printStackTrace();
			}
			break;
		case 4:
			try{
				a = informacion.substring(0, 2);
				b = informacion.substring(2,4);
			}catch(IndexOutOfBoundsException e){
				Log.i("PFC", "Error en substring");
				e.printStackTrace();
			}
			break;
		case 6:
			try{
				a = informacion.substring(0, 2);
				b = informacion.substring(2,4);
				c = informacion.substring(4,6);
			}catch(IndexOutOfBoundsException e){
				Log.i("PFC", "Error en substring");
				e.printStackTrace();
			}
			break;
		case 8:
			try{
				a = informacion.substring(0, 2);
				b = informacion.substring(2,4);
				c = informacion.substring(4,6);
				d = informacion.substring(6,8);
			}catch(IndexOutOfBoundsException e){
				Log.i("PFC", "Error en substring");
				e.printStackTrace();
			}
			break;
			
		}
		
		Log.i("PFC","a: "+a);
		Log.i("PFC","b: "+b);
		Log.i("PFC","c: "+c);
		Log.i("PFC","d: "+d);
		
		//Convertir a enteros
		try{
			// Parsing runs in order, so a bad pair stops at that point. Earlier slots keep their
			// parsed values, and the bad slot and the ones after it stay 0. For example, "1AZZ"
			// gives {26, 0, 0, 0}.
			resultado[0] = Integer.parseInt(a, 16);
			resultado[1] = Integer.parseInt(b, 16);
			resultado[2] = Integer.parseInt(c, 16);
			resultado[3] = Integer.parseInt(d, 16);
		}catch(NumberFormatException e){
			Log.i("PFC", "conversion a entero errorea");
			e.printStackTrace();
		}
		
		Log.i("PFC", "Resultado a: "+resultado[0]);
		Log.i("PFC", "Resultado b: "+resultado[1]);
		Log.i("PFC", "Resultado c: "+resultado[2]);
		Log.i("PFC", "Resultado d: "+resultado[3]);
		
		return resultado;
		
	}
	
	/**
	 * Clearing the flag ends the polling loop after its current sleep. Setting it true does not
	 * start a thread; rutinaIniciarDatos then sees it already set and starts none either.
	 */
	public void ajustarFuncionando(boolean estado){
		funcionando = estado;
	}
	
	/**
	 * Compares characters 1 to 3 of the cleaned reply with characters 1 to 3 of the code, ignoring
	 * character 0. For example, "410C1AF8" gives "10C", and "010C" also gives "10C", so the result
	 * is true. A cleaned reply shorter than four characters makes substring throw.
	 */
	private boolean informacionValida(String resp, String PID){
		Log.i("PFC","Dentro de informacionValida");
		Log.i("PFC","informacion antes: "+resp);
		Log.i("PFC","PID antes: "+PID);
		String respSubstring = resp.replaceAll(" ", "").replaceAll("\n","").replaceAll("\r","");
		Log.i("PFC","informacion despues: "+respSubstring);
		Log.i("PFC","PID despues: "+PID);
		
		if(respSubstring.substring(1, 4).equalsIgnoreCase(PID.substring(1,4))){
			return true;
		}else return false;
		
	}
	
	/**
	 * A null argument leaves that field's current text, so a partial update keeps the previous
	 * units, value or label.
	 */
	private void modificarAreaSuperiorIzquierda(String unidades, String valor, String pid){
		if(unidades!=null){
			unidades1.setText(unidades);
		}
		if(valor!=null){
			valor1.setText(valor);
		}
		if(pid!=null){
			pid1.setText(pid);
		}
	}
	
	private void modificarAreaSuperiorDerecha(String unidades, String valor, String pid){
		if(unidades!=null){
			unidades2.setText(unidades);
		}
		if(valor!=null){
			valor2.setText(valor);
		}
		if(pid!=null){
			pid2.setText(pid);
		}
	}
	
	private void modificarAreaInferiorIzquierda(String unidades, String valor, String pid){
		if(unidades!=null){
			unidades3.setText(unidades);
		}
		if(valor!=null){
			valor3.setText(valor);
		}
		if(pid!=null){
			pid3.setText(pid);
		}
	}
	
	private void modificarAreaInferiorDerecha(String unidades, String valor, String pid){
		if(unidades!=null){
			unidades4.setText(unidades);
		}
		if(valor!=null){
			valor4.setText(valor);
		}
		if(pid!=null){
			pid4.setText(pid);
		}
	}
	
	public void rutinaIniciarDatos(){
		Log.i("PFC","Rutina Bucle");
		// Only starts a thread when none is marked as running, so repeated "iniciar" does not
		// stack polling threads.
		// The flag is raised before the thread starts, which reads it at once.
		if(funcionando==false){
			funcionando = true;
			rutinaBucleDatos();
		}
		funcionando = true;
	}
	
	public void rutinaBucleDatos(){
		// Each start creates a fresh thread and stores it in the volatile hiloRutina; the loop
		// condition compares against this field.
		hiloRutina = new Thread(){
			@Override
			public void run(){
				// i cycles 0 to 3 over PIDs and also advances when "ate1" is sent. The first round
				// therefore goes "ate1", PIDs[1], PIDs[2], PIDs[3], and only then PIDs[0].
				int i = 0;
				// A thread replaced by a later start ends, so only one polls.
				while(funcionando && hiloRutina == this){
					// A command is sent only when the manager allows it. Otherwise, while
					// connected, the manager is asked whether the reply wait has expired, and a
					// false answer is logged.
					if(ManejadorAplicacion.obtenerManejadorAplicacion().podemosMandarDatos()){
						String pid;
						if(primeraConexion){
							//Primera vez enviar comando ATE1
							pid = "ate1";
							primeraConexion = false;
						}else{
							// PIDs is read on every pass, so a selection stored by
							// onActivityResult is polled from the next cycle on.
							pid = PIDs[i];
						}
						// The code's text is sent as its characters' bytes; for example, "010C"
						// goes out as four characters, not two bytes.
						byte[] dato = pid.getBytes();
						ManejadorAplicacion.obtenerManejadorAplicacion().enviarDatoIf(dato);
						if(i==3){
							i = 0;
						}else{
							i++;
						}
					}else if(ManejadorAplicacion.estaIfConectado()){
						if(!ManejadorAplicacion.obtenerManejadorAplicacion().tiempoCumplidoRecibiendo()){
							Log.i("PFC", "No se pudo reenviar dato");
						}
					}
						
					try {
						// Paces commands about 250 ms apart. An interrupt is only logged, and the
						// loop keeps going while the flag stays set.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		hiloRutina.start();
	}
	
	/**
	 * The background always takes the given colour. The icon follows it: blue shows connected,
	 * green shows receiving, and red or white show disconnected. Any other colour leaves the icon
	 * unchanged.
	 */
	public void cambiarEstadoBarra(int color){
		estadoConexion.setBackgroundColor(color);
		Resources res = getResources();
		Drawable conectado = res.getDrawable(R.drawable.conexionok);
		Drawable desconectado = res.getDrawable(R.drawable.conexionnook);
		Drawable enviando = res.getDrawable(R.drawable.conexionrecibiendo);
		switch (color) {
		case Color.BLUE:
			graficoconexion.setImageDrawable(conectado);
			break;
		case Color.GREEN:
			graficoconexion.setImageDrawable(enviando);
			break;
		case Color.RED:
			graficoconexion.setImageDrawable(desconectado);
				break;
		case Color.WHITE:
			graficoconexion.setImageDrawable(desconectado);
				break;
		}
	}
	
	/**
	 * The old title is checked before being replaced, so a toast appears only on a change from
	 * "conectando" to "conectado" or "No conectado". Other messages just replace the title.
	 */
	public void mostrarMensajeFlotante(String mensaje){
		Log.i("PFC", "CambiarTituloBarra: "+mensaje);
		if(mensaje.equalsIgnoreCase("conectado") && tituloBarra.getText().toString().equalsIgnoreCase("conectando")){
			ManejadorAplicacion.mostrarTostada("Interfaz conectada", true, pantalla);
		}else if(mensaje.equalsIgnoreCase("No conectado") && tituloBarra.getText().toString().equalsIgnoreCase("conectando")){
			ManejadorAplicacion.mostrarTostada("Interfaz no conectada \n Intentelo de nuevo", true, pantalla);
		}
		tituloBarra.setText(mensaje);
	}
	
	/**
	 * Returns the last instance created, or null before any onCreate.
	 */
	public static InterfazVisualizar obtenerPantallaVisualizar(){
		return pantalla;
	}
	
	public static Context obtenerContexto(){
		return contexto;
	}
	
	/**
	 * Uses the static pantalla as the dialog context, so it belongs to the current instance.
	 */
	private void informacionPantalla(){
		AlertDialog.Builder alerta = new AlertDialog.Builder(pantalla);
		alerta.setTitle("Información");
		alerta.setMessage("Visualizar datos. \n\n"
				+ "En esta sección se muestran cuatro áreas correspondientes a cuatro PIDs. \n\n"
				+ "Cada área informa de las unidades, el valor numérico y la descripción del PID seleccionado.\n\n"
				+ "Para cambiar el PID pulse el área a modificar y selecciónelo de la lista.\n\n"
				+ "Dentro de la selección de PIDs puede filtrar por vehículo almacenado, en caso contrario aparecerán todos los PIDs almacenados en memoria.\n\n"
				+ "Es necesaria la conexión con el interfaz bluetooth OBD2 previamente elegido en la pantalla inicial.");
		alerta.setPositiveButton("Aceptar", null);
		alerta.show();
	}
	
	/**
	 * Items are addressed by position, so this depends on the order in menu_visualizar. When
	 * connected, items 1 and 3 show; otherwise only item 0 shows. Afterwards, while polling, item
	 * 2 shows in place of item 1, even if the link has dropped.
	 */
	@Override
	 public boolean onPrepareOptionsMenu(Menu menu){
		Log.i("PFC", "onPrepareOptionsMenu");
		if(ManejadorAplicacion.estaIfConectado()){
			menu.getItem(0).setVisible(false);
			menu.getItem(3).setVisible(true);
			menu.getItem(1).setVisible(true);
			menu.getItem(2).setVisible(false);
		}else{
			menu.getItem(3).setVisible(false);
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
		
		if(funcionando){
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(true);
		}else if(ManejadorAplicacion.estaIfConectado()){
			menu.getItem(1).setVisible(true);
			menu.getItem(2).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_visualizar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The disconnect case has no break. It clears funcionando and falls into rutinaConectar,
		// which disconnects because the interface is connected.
		switch (item.getItemId()) {
		case R.id.menu_visualizar_desconectar:
			funcionando = false;
		case R.id.menu_visualizar_conectar:
			rutinaConectar();
			break;
		case R.id.menu_visualizar_iniciar:
			rutinaIniciarDatos();
			break;
		// Only clears the flag; the thread stops on its next loop check, within one sleep.
		case R.id.menu_visualizar_parar:
			funcionando = false;
			break;
		case R.id.menu_visualizar_ayuda:
			informacionPantalla();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.i("PFC", "Pantalla Visualizar onDestroy");
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		Log.i("PFC", "Pantalla Visualizar onRestart");
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i("PFC", "Pantalla Visualizar onStart");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.i("PFC", "Pantalla Visualizar onResume");
		// Registers this screen as the visible one and refreshes the bar, so the state shown is
		// current after returning from another screen.
		ManejadorAplicacion.obtenerManejadorAplicacion().asignarActividadVisible(Constante.PANTALLAVISUALIZAR);
		ManejadorAplicacion.cambiarEstadoBarra();
		Log.i("PFC", "FIN Visualizar onResume");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Leaving the screen stops polling; on return it restarts only from the menu.
		funcionando = false;
		Log.i("PFC", "Pantalla Visualizar onStop");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.i("PFC", "Pantalla Visualizar onPause");
	}
	
	//MÉTODO sobreescrito
		@Override
		public void onActivityResult (int requestCode, int resultCode, Intent data){
			Log.i("PFC", "onActivityResult INTERFAZVISU");
			// Si la actividad lanzada termina correctamente
			if (resultCode == Activity.RESULT_OK) {
				// Results other than RESULT_OK, such as a cancelled selection, leave every code
				// unchanged.
				switch (requestCode) {
				case Constante.RESPUESTAL1:
					Log.i("PFC", "Respuesta para Layout1: "+data.getExtras().getString("eleccion"));
					// The chosen code is stored as given. Replies are matched against it ignoring
					// case, after spaces are removed from the reply's code.
					PIDs[0] = data.getExtras().getString("eleccion");
					break;
				case Constante.RESPUESTAL2:
					Log.i("PFC", "Respuesta para Layout1: "+data.getExtras().getString("eleccion"));
					PIDs[1] = data.getExtras().getString("eleccion");
					break;
				case Constante.RESPUESTAL3:
					Log.i("PFC", "Respuesta para Layout1: "+data.getExtras().getString("eleccion"));
					PIDs[2] = data.getExtras().getString("eleccion");
					break;
				case Constante.RESPUESTAL4:
					Log.i("PFC", "Respuesta para Layout1: "+data.getExtras().getString("eleccion"));
					PIDs[3] = data.getExtras().getString("eleccion");
					break;
				// After the user's answer to the Bluetooth request, connecting is attempted
				// straight away.
				case Constante.SOLICITUDBLUETOOTH:
					Log.i("PFC", "Respuesta para SOLICITUDBLUETOOTH");
					ManejadorAplicacion.obtenerManejadorAplicacion().conectarIf();
					
				}
			}

		}
}
