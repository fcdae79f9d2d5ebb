/*
 * Opens every screen under Robolectric after arrancar has copied the database, and checks three
 * things for each: it builds its window, it fills its options menu with the expected number of
 * items and, for the selection screen, it shows the title of each mode. seleccionar builds the
 * intent a selection mode needs, and menuDe fills a screen's options menu the way the framework
 * would. The later tests click each help item and check its dialog, then drive the preferences
 * screen. That includes the database copy, which wipes rows the user added.
 */
package pfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pfc.borde.InterfazBluetooth;
import pfc.borde.InterfazControlPids;
import pfc.borde.InterfazControlRendimiento;
import pfc.borde.InterfazErrores;
import pfc.borde.InterfazModosDeUso;
import pfc.borde.InterfazPantallaMIL;
import pfc.borde.InterfazPreferencias;
import pfc.borde.InterfazSeleccionarDatos;
import pfc.borde.InterfazVisualizar;
import pfc.borde.R;
import pfc.entidad.GestionBaseDeDatos;
import pfc.borde.InterfazBaseDeDatos;
import pfc.control.Constante;

/** Cada pantalla abre con sus recursos y su menú; J13, la ayuda de cada una; J3, los ajustes. */
public class PantallasTest extends Prueba {

	/**
	 * Builds the intent the selection screen reads: the mode number under actividad, the database
	 * path and the table to show. Callers add any extra a mode needs, such as the option list or
	 * the vehicle fields.
	 */
	private static Intent seleccionar(int modo, String tabla) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterfazSeleccionarDatos.class);
		intent.putExtra("actividad", modo);
		intent.putExtra("baseDatos", Constante.DIRECCIONBASEDEDATOS);
		intent.putExtra("tabla", tabla);
		return intent;
	}

	private static Menu menuDe(Activity pantalla) {
		// A PopupMenu supplies a real Menu to fill without a toolbar. onPrepareOptionsMenu runs
		// only when onCreateOptionsMenu returned true, as in the framework, so a screen that
		// declines a menu gives size 0.
		Menu menu = new PopupMenu(pantalla, pantalla.getWindow().getDecorView()).getMenu();
		if (pantalla.onCreateOptionsMenu(menu)) {
			pantalla.onPrepareOptionsMenu(menu);
		}
		return menu;
	}

	@Test
	public void cadaPantallaAbreEnCadaModo() {
		arrancar();
		Class<?>[] actividades = {InterfazBluetooth.class, InterfazPreferencias.class, InterfazControlPids.class,
				InterfazVisualizar.class, InterfazErrores.class, InterfazPantallaMIL.class, InterfazControlRendimiento.class};
		// Expected item counts, paired by index with actividades; a zero means the screen adds no
		// options menu items.
		int[] menus = {0, 0, 4, 5, 1, 4, 7};
		for (int i = 0; i < actividades.length; i++) {
			@SuppressWarnings("unchecked")
			Activity pantalla = Robolectric.buildActivity((Class<Activity>) actividades[i]).setup().get();
			idle();
			assertNotNull(pantalla.getWindow().getDecorView());
			assertEquals(actividades[i].getSimpleName(), menus[i], menuDe(pantalla).size());
		}
		// The options mode also needs the list of choices; the edit mode needs the vehicle's name,
		// notes and plate to prefill.
		Intent opciones = seleccionar(22, "cochesUsuario");
		opciones.putStringArrayListExtra("lista", new ArrayList<>(Arrays.asList("Borrar", "Editar")));
		Intent editar = seleccionar(23, "cochesUsuario");
		editar.putExtra("coche", "Coche");
		editar.putExtra("observaciones", "diario");
		editar.putExtra("matricula", "80100010");
		Intent[] modos = {seleccionar(19, "cochesUsuario"), seleccionar(20, "PIDs"), seleccionar(21, "cochesUsuario"),
				opciones, editar, seleccionar(24, "DTCS"), seleccionar(26, "DTC5"), seleccionar(28, "aceleracion"),
				seleccionar(27, "DTCS")};
		// Titles pair with modos by index; the null entries, for modes 26 and 27, skip the title
		// check.
		String[] titulos = {"Seleccionar Vehículo: no hay coches", "Ningun vehículo seleccionado", "Agregar vehículo nuevo",
				"Opciones", "Editar vehículo", "Lista de DTCs", null, "Registros", null};
		for (int i = 0; i < modos.length; i++) {
			InterfazSeleccionarDatos pantalla = Robolectric.buildActivity(InterfazSeleccionarDatos.class, modos[i]).setup().get();
			idle();
			// Index 6, mode 26 on table DTC5, is the only selection mode with a menu, and it has
			// five items; every other mode shows none.
			assertEquals(i == 6 ? 5 : 0, menuDe(pantalla).size());
			if (titulos[i] != null) {
				assertEquals(titulos[i], ((android.widget.TextView) pantalla.findViewById(R.id.tituloMostrarLista)).getText().toString());
			}
		}
	}

	@Test
	public void laAyudaDeCadaPantallaMuestraSuInformacion() {
		arrancar();
		// Each row holds an unstarted controller, the help item to click and a phrase the help
		// text must contain. The DTC5 screen is built with its mode-26 intent because its help
		// item belongs to that mode's menu.
		Object[][] pantallas = {
				{Robolectric.buildActivity(InterfazModosDeUso.class), R.id.menu_principal_ayuda, "cuatro modos de uso"},
				{Robolectric.buildActivity(InterfazControlPids.class), R.id.menu_comando_ayuda, "Control de PIDs"},
				{Robolectric.buildActivity(InterfazVisualizar.class), R.id.menu_visualizar_ayuda, "Visualizar datos"},
				{Robolectric.buildActivity(InterfazErrores.class), R.id.menu_errores_ayuda, "Control de errores"},
				{Robolectric.buildActivity(InterfazSeleccionarDatos.class, seleccionar(26, "DTC5")), R.id.menu_gestion_errores_ayuda, "Gestionar errores"},
				{Robolectric.buildActivity(InterfazPantallaMIL.class), R.id.menu_mil_ayuda, "Lámpara de mal funcionamiento"},
				{Robolectric.buildActivity(InterfazControlRendimiento.class), R.id.menu_rendimiento_ayuda, "Control de aceleración"}};
		for (Object[] p : pantallas) {
			// These screens are set up directly, not through iniciar, so they are never pushed on
			// the stack and cerrarPantallas does not tear them down.
			Activity pantalla = ((org.robolectric.android.controller.ActivityController<?>) p[0]).setup().get();
			idle();
			shadowOf(pantalla).clickMenuItem((Integer) p[1]);
			// The latest dialog is read right after the click, so each row checks its own help;
			// dismissing it leaves no dialog showing behind the next screen.
			AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialogo.isShowing());
			assertEquals("Información", shadowOf(dialogo).getTitle().toString());
			assertTrue(shadowOf(dialogo).getMessage().toString().contains((String) p[2]));
			dialogo.dismiss();
		}
	}

	@Test
	public void losAjustesMuestranSusValoresYGuardarBDCopiaDeNuevo() {
		arrancar();
		InterfazPreferencias ajustes = Robolectric.buildActivity(InterfazPreferencias.class).setup().get();
		// Every key must resolve to a preference; a renamed key fails here, with the key as the
		// assertion message.
		for (String clave : new String[] {"autoconectar", "protocoloAuto", "enPruebas", "VISUpruebas", "PIDpruebas",
				"DTCpruebas", "MILpruebas", "GPSpruebas", "GuardarBD"}) {
			assertNotNull(clave, ajustes.findPreference(clave));
		}
		EditTextPreference defecto = (EditTextPreference) ajustes.findPreference("textoPID");
		// With no value stored yet, the summaries show the defaults.
		assertEquals("010C", defecto.getSummary());
		assertEquals("03\n43 01 33 00 00 00 00 >", ajustes.findPreference("textoDTCpruebas").getSummary());
		// Calls the change listener by hand, as the framework would, and stores the text only when
		// the listener accepts it; the summary then follows the accepted value.
		if (defecto.getOnPreferenceChangeListener().onPreferenceChange(defecto, "010D")) {
			defecto.setText("010D");
		}
		assertEquals("010D", defecto.getSummary());

		// Un registro del usuario desaparece al copiar de nuevo la base de datos, tras Aceptar.
		InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
		// The database is opened and closed around each access; this inserted row is the user data
		// the copy must wipe.
		GestionBaseDeDatos.obtenerGestionDatosBaseDatos().insertarVehiculoUsuario("cochesUsuario", "Coche", "diario", "80100010");
		InterfazBaseDeDatos.cerrarBaseDeDatos();
		Preference guardar = ajustes.findPreference("GuardarBD");
		// Triggers the click listener directly; the listener asks for confirmation before copying.
		guardar.getOnPreferenceClickListener().onPreferenceClick(guardar);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Copiar base de datos", shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The copy runs off the main thread, so each poll reopens the database until the user
		// table is empty.
		esperar(() -> {
			InterfazBaseDeDatos.abrirBaseDeDatos(Constante.DIRECCIONBASEDEDATOS);
			int coches = GestionBaseDeDatos.obtenerGestionDatosBaseDatos().obtenerColumnaTabla("cochesUsuario", 0).size();
			InterfazBaseDeDatos.cerrarBaseDeDatos();
			return coches == 0;
		});
	}
}
