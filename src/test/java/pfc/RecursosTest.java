/*
 * Walks every nested class of R and every int field in it. It checks that the resource at that
 * number has the nested class's name as its type and the field's name as its entry. The final
 * count pins how many resources are checked, so adding or removing one changes it.
 */
package pfc;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pfc.borde.R;

/** Cada número de R.java nombra en los recursos empaquetados el mismo tipo y nombre. */
public class RecursosTest extends Prueba {

	@Test
	public void cadaNumeroDeRNombraSuRecurso() throws Exception {
		Resources recursos = RuntimeEnvironment.getApplication().getResources();
		int comprobados = 0;
		for (Class<?> tipo : R.class.getClasses()) {
			for (Field campo : tipo.getFields()) {
				int numero = campo.getInt(null);
				assertEquals(campo.getName(), tipo.getSimpleName(), recursos.getResourceTypeName(numero));
				assertEquals(tipo.getSimpleName(), campo.getName(), recursos.getResourceEntryName(numero));
				comprobados++;
			}
		}
		assertEquals(263, comprobados);
	}
}
