/*
 * Holds an error code with its description and cause, set only by the constructor and read through
 * getters.
 */
package pfc.entidad;

public class ListaErrores {
	private String error;
	private String descripcion;
	private String causa;
	
	public ListaErrores(String errorp, String descrip, String causap){
		error=errorp;
		descripcion=descrip;
		causa=causap;
	}
	
	public String obtenerError(){
		return this.error;
	}
	
	public String obtenerDescripcion(){
		return this.descripcion;
	}
	public String obtenerCausa(){
		return this.causa;
	}
}
