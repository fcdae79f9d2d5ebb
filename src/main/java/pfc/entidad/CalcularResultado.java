package pfc.entidad;

/**
 * Clase encargada de calcular el resultado a partir de un byte o 
 * array de ellos y la formula a utilizar
 *
 */
public class CalcularResultado
{
	/**
	 * Constante donde se indica la primera posición del vector de bytes
	 */
	private static final int byteA= 0;
	/**
	 * Constante donde se indica la segunda posición del vector de bytes
	 */
	private static final int byteB= 1;

	/** En este método se devuelve el resultado de aplicar la formula indicada,
	 * el método es auxiliado por una variable float[], además de un operador switch en función de
	 * la formula requerida. Se devuelve el resultado con una posición después de la coma.
	 * @param datos float[]
	 * @param formula int 
	 * @return Float : 
	 */
	public static Float resultado(float[] datos, int formula)
	{

		// formula must be 1 to 14. Any other value leaves resultado null, and unboxing it in the
		// final rounding throws NullPointerException.
		Float resultado=null;

		switch (formula)
		{
		case 1:
			// datos is float, so the division keeps its fraction. For example, 128*100/255 =
			// 50.196, which the final Math.round(x*10)/10F turns into 50.2.
			resultado = datos[byteA]*100/255;
			break;

		case 2:
			resultado = datos[byteA]-40;
			break;

		case 3:
			resultado = (datos[byteA]-128)*100/128;
			break;

		case 4:
			resultado= datos[byteA]*3;
			break;


		case 5:
			resultado= datos[byteA];
			break;

		case 6: 
			// Two-byte cases read datos[byteB], so datos needs at least two elements. For example,
			// A=26, B=32 gives 26*256+32 = 6688, and 6688/4 = 1672.0.
			resultado= (datos[byteA]*256+datos[byteB])/4;
			break;


		case 7:
			resultado= datos[byteA]/2-64;
			break;

		case 8:
			resultado= (datos[byteA]*256+datos[byteB])/100;
			break;

		case 9:
			resultado= (float) (datos[byteA]*0.005);
			break;

		case 10:
			resultado= (datos[byteA]*256+datos[byteB]);
			break;

		case 11:
			resultado= (datos[byteA]*256+datos[byteB])*10/128;
			break;

		case 12:
			resultado= (datos[byteA]*256+datos[byteB])*10;
			break;

		case 13:
			resultado= (datos[byteA]*256+datos[byteB])/32768;
			break;

		case 14:
			resultado= (datos[byteA]*256+datos[byteB])/10-40;
			break;

		}

		// Redondeo a una posición después de la coma
		return Math.round(resultado*10)/10F;
	}
}
