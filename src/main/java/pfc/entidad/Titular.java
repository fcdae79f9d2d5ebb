package pfc.entidad;

public class Titular {

	private String titulo;
	private String subtitulo;
	private int actor;
	
	public Titular(String tit, String sub, int act){
		// act 0 is user, 1 is system and 2 is OBD2. Any other value leaves titulo null.
		switch (act){
		case 0: 	titulo="Usuario";
			break;
		case 1:		titulo="Sistema";
			break;
		case 2:		titulo="OBD2";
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
