/*
 * Prepares the phone, runs the launcher activity through setup, fills a popup menu through its own
 * menu callbacks and drains the main looper, then prints paired devices, visible buttons found by
 * walking the view tree, and menu titles.
 */
package pfc.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pfc.borde.InterfazModosDeUso;

/**
 * The start (host side, not a test): prepares the phone under Robolectric, starts the launcher
 * activity InterfazModosDeUso as Android starts it (created, started, resumed, its options menu
 * created) and prints what the main screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() {
		Telefono.preparar();
		InterfazModosDeUso pantalla = Robolectric.buildActivity(InterfazModosDeUso.class).setup().get();
		Menu menu = new PopupMenu(pantalla, pantalla.getWindow().getDecorView()).getMenu();
		pantalla.onCreateOptionsMenu(menu);
		pantalla.onPrepareOptionsMenu(menu);
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder salida = new StringBuilder("\n== Diagnóstico OBD-II: pantalla principal ==\n");
		for (BluetoothDevice dispositivo : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			salida.append("Interfaz emparejada: ").append(dispositivo.getName()).append(' ')
					.append(dispositivo.getAddress()).append('\n');
		}
		botones(pantalla.getWindow().getDecorView(), salida);
		for (int i = 0; i < menu.size(); i++) {
			salida.append("Menú: ").append(menu.getItem(i).getTitle()).append('\n');
		}
		System.out.println(salida);
	}

	private static void botones(View vista, StringBuilder salida) {
		if (vista instanceof Button && vista.getVisibility() == View.VISIBLE) {
			salida.append("Botón: ").append(((Button) vista).getText()).append('\n');
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				botones(((ViewGroup) vista).getChildAt(i), salida);
			}
		}
	}
}
