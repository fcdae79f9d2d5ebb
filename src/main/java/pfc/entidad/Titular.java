/*
 * Holds a message heading: the title comes from the actor code, while the subtitle and actor are
 * stored as given.
 */
package pfc.entidad;

import pfc.control.Constante;

public class Titular {

	private String titulo;
	private String subtitulo;
	private int actor;
	
	public Titular(String tit, String sub, int act){
		// The tit parameter is not used, and an actor code other than these three leaves titulo
		// null.
		switch (act){
		case Constante.USUARIO: 	titulo="Usuario";
			break;
		case Constante.SISTEMA:		titulo="Sistema";
			break;
		case Constante.OBD2:		titulo="OBD2";
			break;
		}
		subtitulo=sub;
		actor=act;
	}
	

	public String obtenerTitulo(){
		return this.titulo;
	}


	public String obtenerSubtitulo(){
		return this.subtitulo;
	}


	public int obtenerActor(){
		return this.actor;
	}
}
