/*
 * Runs a Chronometer widget alongside a background thread that, every 10 ms while enabled, posts a
 * MENSAJE_CRONO message carrying the elapsed time, formatted as hhh:mm:ss.mmm, under the TOTAL
 * key. The constructor only prepares the loop thread; iniciar starts it. parar stops both the
 * widget and the loop and records the elapsed time, so a later iniciar resumes from it. Elapsed
 * time is always measured from the widget's base, so moving the base is how pausing, resuming and
 * resetting work.
 */
package pfc.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Chronometer;

public class ManejadorCronometro {

	private Handler handler;
	
	private long tiempo;
	private long tiempoParcial;
	/**
	 * Static, so every instance shares one widget and the last constructor call decides which
	 * widget that is.
	 */
	private static Chronometer cronometro;
	private int intervalo;
	private boolean cronometroIniciado = false;
	private IniciarBucle tiempoCronometrado;

	
	//inicializar el crono (reseteo).
	public ManejadorCronometro(Handler handler, Chronometer cronowidget){
		super();
		this.cronometro=cronowidget;
		this.handler = handler;
		this.tiempo=0;
		this.cronometro.setBase(SystemClock.elapsedRealtime());
		this.intervalo=10;
		cronometroIniciado = true;
		tiempoParcial = 1;
		Log.i("PFC","Crono registrado");
		this.tiempoCronometrado = new IniciarBucle(intervalo);
	}
	
	public void iniciar(){
		Log.i("PFC","Crono iniciado");
		cronometro.setBase(SystemClock.elapsedRealtime()-tiempoParcial);//Reanudamos el cronómetro desde el tiempo parcial
		// A thread that was never started, such as the one the constructor builds, is not alive,
		// so a fresh loop replaces it here.
		if(tiempoCronometrado.isAlive()!=true){
			Log.i("PFC","hilo muerto");
			tiempoCronometrado = new IniciarBucle(intervalo);
			tiempoCronometrado.start();
			tiempoCronometrado.estaContando();
		}else{
			// Alive but no longer counting means parar cancelled the loop and it is still
			// finishing its last sleep; in that case the base is reset to now rather than resumed.
			if(tiempoCronometrado.estaContando()!=true){
				cronometro.setBase(SystemClock.elapsedRealtime());//Reiniciamos el cronómetro
				tiempoCronometrado = new IniciarBucle(intervalo);
				tiempoCronometrado.start();
				cronometro.start();
				tiempo = cronometro.getBase();
				Log.i("PFC","base: "+tiempo);
			}
		}
	}
	
	public void parar(){
		cronometro.stop();
		tiempoCronometrado.cancelar();
		tiempo = cronometro.getBase();
		// Saves the elapsed milliseconds so the next iniciar can set the base that far back and
		// continue from there.
		tiempoParcial = SystemClock.elapsedRealtime()-cronometro.getBase();
		Log.i("PFC","Tiempo transcurrido: "+tiempoParcial);
	}
	

	private class IniciarBucle extends Thread{
		/**
		 * Volatile so the loop sees a cancelar made from another thread; the loop then ends after
		 * its current sleep.
		 */
		volatile boolean habilitado;
		int cadencia;
		IniciarBucle (int intervalo ){
			super();
			Log.i("PFC","constructor iniciarbucle");
			this.cadencia=intervalo;
			// Set here, not in run, so a cancelar that comes before run has begun still holds.
			this.habilitado=true;
		}

		@Override
		public void run() {
			super.run();
			bucle();
		}
		
		public void bucle(){
			while(habilitado){
				enviarDatos();
				try {
					sleep(this.cadencia);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void cancelar(){
			this.habilitado=false;
		}
		
		public boolean estaContando(){
			return this.habilitado;
		}
	}

	public static String formatearTiempo(long mstiempo){
		// Long division happens before widening, so horas is a whole number; for example, 3723456
		// ms gives 1 h, 2 min, 3 s and 456 ms, and the method returns "001:02:03.456".
		double horas= mstiempo/3600000;
		double restohora = mstiempo%3600000;
		double minuto = restohora/60000;
		double restominuto = restohora%60000;
		double segundo = restominuto/1000;
		double restosegundo = restominuto%1000;
		String strfhoras=""+(int)horas;
		
		
		if(horas<10){
			strfhoras="00"+(int)horas;
		}else if(horas<100){
			strfhoras="0"+(int)horas;
		}
		
		String strfminuto= ""+(int)minuto;
		if(minuto<10){
			strfminuto="0"+(int)minuto;
		}
		
		String strfsegundo= ""+(int)segundo;
		if(segundo<10){
			strfsegundo="0"+(int)segundo;
		}
		
		String strfrestosegundo= ""+(int)restosegundo;
		
		if(restosegundo<10){
			strfrestosegundo="00"+(int)restosegundo;
		}else if(restosegundo<100){
			strfrestosegundo="0"+(int)restosegundo;
		}
		Log.i("PFC",strfhoras+":"+strfminuto+":"+strfsegundo+"."+strfrestosegundo);
		
		return strfhoras+":"+strfminuto+":"+strfsegundo+"."+strfrestosegundo;
	}
	
	public void enviarDatos(){
		// This is called from the loop thread, and the Handler delivers the message on its own
		// thread.
		Message mensaje =  this.handler.obtainMessage(Constante.MENSAJE_CRONO); 
		Bundle datos = new Bundle();
		datos.putString(Constante.TOTAL,formatearTiempo(SystemClock.elapsedRealtime()-this.cronometro.getBase()));
		Log.i("PFC","dentro de enviardatos"+SystemClock.elapsedRealtime());
		mensaje.setData(datos);
		this.handler.sendMessage(mensaje);
	}

	/**
	 * Only the constructor and ajustarVariableIniciado change this flag; iniciar and parar leave
	 * it unchanged.
	 */
	public boolean cronometroIniciado(){
		return this.cronometroIniciado;
	}

	public void ajustarVariableIniciado(boolean iniciado){
		this.cronometroIniciado=iniciado;
	}
}
