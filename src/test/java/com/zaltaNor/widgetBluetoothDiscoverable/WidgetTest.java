/*
 * Robolectric tests for a home-screen widget that shows the Bluetooth adapter as one of three
 * buttons, and for the UpdateService that the widget starts. The helpers do what Android would do:
 * colocar places widgets and runs the service with the intent the provider requested, tocar clicks
 * the visible button and delivers the resulting start, and broadcast sends adapter events and runs
 * them. Widget.getApps() is a static list, so it is shared by all tests and by the service.
 * colocar must run before tocar, arrancar, aoProvider or assertVisivel, because they rely on
 * servico and ids.
 */
package com.zaltaNor.widgetBluetoothDiscoverable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** O Robolectric faz de Android: coloca os widgets, arranca o servico e entrega os broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Each widget is expected to show exactly one of these buttons; tocar tries them in this
	 * order.
	 */
	private static final int[] BOTOES = {R.id.desligado, R.id.detectavel, R.id.ligado};
	private Application app;
	private ShadowAppWidgetManager widgets;
	private BluetoothAdapter adapter;
	private ShadowBluetoothAdapter bt;
	/**
	 * Set by colocar; arrancar reuses it, so starts reach a running instance rather than a new
	 * service.
	 */
	private ServiceController<UpdateService> servico;
	/**
	 * Ids from the latest colocar, which assertVisivel checks one by one; tests may narrow it
	 * after a deletion.
	 */
	private int[] ids;

	@Before
	public void setUp() {
		// The static list outlives each test, so ids placed by an earlier test would otherwise
		// still be in it.
		Widget.getApps().clear();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		adapter = BluetoothAdapter.getDefaultAdapter();
		bt = shadowOf(adapter);
	}

	/**
	 * The shadow state must be set before the code under test reads it, which is why tests call
	 * this before colocar.
	 */
	private void estado(int state, int scanMode) {
		bt.setState(state);
		bt.setScanMode(scanMode);
	}

	/** Coloca n widgets e arranca o servico com o intent que o Widget pediu. */
	private void colocar(int n) {
		// Creating the widgets fires the provider's onUpdate, and that queues the service start
		// read on the next line.
		ids = widgets.createWidgets(Widget.class, R.layout.mainwidget, n);
		Intent pedido = shadowOf(app).getNextStartedService();
		// The "start" extra set to "yes" marks a placement; a start without it counts as a tap
		// (see arranqueSemExtraOuSemIntentContaComoToque).
		assertEquals("yes", pedido.getStringExtra("start"));
		servico = Robolectric.buildService(UpdateService.class, pedido).create().startCommand(0, 1);
	}

	/** O servico recebe o proximo arranque pedido, como faria o Android. */
	private void arrancar(Intent pedido) {
		// Start id 2 follows the 1 used in colocar, as for a second start of the same running
		// service.
		servico.withIntent(pedido).startCommand(0, 2);
	}

	private void tocar(int id) {
		for (int botao : BOTOES) {
			View v = widgets.getViewFor(id).findViewById(botao);
			// Only the first visible button is clicked; if none is visible, nothing happens and no
			// queued start is consumed.
			if (v.getVisibility() == View.VISIBLE) {
				v.performClick();
				// The click only queues the service start, so it is delivered by hand here.
				arrancar(shadowOf(app).getNextStartedService());
				return;
			}
		}
	}

	private void assertVisivel(int botao) {
		for (int id : ids) {
			for (int b : BOTOES) {
				// b == botao makes the check two-sided: the chosen button must be visible and the
				// other two must not.
				assertEquals(b == botao, widgets.getViewFor(id).findViewById(b).getVisibility() == View.VISIBLE);
			}
		}
	}

	private void broadcast(String action, int state, int scanMode) {
		estado(state, scanMode);
		app.sendBroadcast(new Intent(action));
		// Idling the main looper runs the receivers the service registered before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void aoProvider(String action, int apagado) {
		Intent intent = new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, apagado);
		// Calls the provider directly instead of broadcasting, passing the removed id in the
		// standard extra.
		widgets.getAppWidgetProviderFor(ids[0]).onReceive(app, intent);
	}

	@Test
	public void colocarMostraOEstadoSemMexerNoBluetooth() {
		// Each row gives the adapter state, the scan mode and the button expected after placement.
		int[][] casos = {
			{BluetoothAdapter.STATE_OFF, BluetoothAdapter.SCAN_MODE_NONE, R.id.desligado},
			{BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE, R.id.ligado},
			{BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, R.id.detectavel}};
		for (int[] caso : casos) {
			Widget.getApps().clear();
			estado(caso[0], caso[1]);
			colocar(2);
			// O servico junta depois os widgets dos casos anteriores, que o host ainda tem.
			assertEquals(Arrays.asList(ids[0], ids[1]), Widget.getApps().subList(0, 2));
			assertVisivel(caso[2]);
			// Placing a widget must leave the adapter unchanged and launch no activity.
			assertEquals(caso[0], adapter.getState());
			assertEquals(caso[1], adapter.getScanMode());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		// O Android encontra o provider e o servico pelo manifesto.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		assertEquals(Widget.class.getName(), app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo.name);
		assertNotNull(app.getPackageManager().resolveService(new Intent(app, UpdateService.class), 0));
		// Um novo onUpdate com os mesmos ids nao os repete.
		int guardados = Widget.getApps().size();
		// Same ids again: an unchanged size shows that ids already stored are not added twice.
		widgets.getAppWidgetProviderFor(ids[0]).onUpdate(app, AppWidgetManager.getInstance(app), ids);
		assertEquals(guardados, Widget.getApps().size());
	}

	private void assertPedeDetectavel() {
		Intent pedido = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, pedido.getAction());
		// The request has to carry FLAG_ACTIVITY_NEW_TASK, because Android requires it when an
		// activity is started from a non-activity context.
		assertTrue((pedido.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void tocarDesligadoOuLigadoLigaEPedeDetectavel() {
		// With scan mode NONE, a tap must turn the adapter on and ask for discoverability, whether
		// it was off or on.
		for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
			Widget.getApps().clear();
			estado(state, BluetoothAdapter.SCAN_MODE_NONE);
			colocar(1);
			tocar(ids[0]);
			assertTrue(adapter.isEnabled());
			assertPedeDetectavel();
		}
	}

	@Test
	public void tocarDetectavelDesligaERepinta() {
		estado(BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		colocar(2);
		tocar(ids[0]);
		assertFalse(adapter.isEnabled());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Both placed widgets repaint, not only the one tapped.
		assertVisivel(R.id.desligado);
	}

	@Test
	public void arranqueSemExtraOuSemIntentContaComoToque() {
		estado(BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		colocar(1);
		// The first start has no "start" extra and the second has no intent at all; each must lead
		// to the discoverable request.
		arrancar(new Intent(app, UpdateService.class));
		assertPedeDetectavel();
		arrancar(null);
		assertPedeDetectavel();
	}

	@Test
	public void segueOsBroadcastsDoAdaptador() {
		estado(BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		colocar(2);
		Widget.getApps().clear();	// O Android matou o processo: os ids ficam so no host.
		broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		assertEquals("Discoverable Mode: On.", ShadowToast.getTextOfLatestToast());
		// Both widgets still repaint, so their ids must be rebuilt from the host.
		assertVisivel(R.id.detectavel);
		broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		assertEquals("Discoverable Mode: Off.", ShadowToast.getTextOfLatestToast());
		assertVisivel(R.id.ligado);
		// The transitional states already show the target button: TURNING_OFF shows desligado and
		// TURNING_ON shows ligado.
		broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.SCAN_MODE_NONE);
		assertEquals("Bluetooth: Turning Off...", ShadowToast.getTextOfLatestToast());
		assertVisivel(R.id.desligado);
		broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.SCAN_MODE_NONE);
		assertEquals("Bluetooth: Turning On...", ShadowToast.getTextOfLatestToast());
		assertVisivel(R.id.ligado);
	}

	@Test
	public void apagarUmWidgetTiraSoEsseId() {
		estado(BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		colocar(3);
		aoProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, ids[1]);
		// Only the deleted id goes; the others keep their order.
		assertEquals(Arrays.asList(ids[0], ids[2]), Widget.getApps());
		broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		// The deleted widget is left out of the visibility check.
		ids = new int[] {ids[0], ids[2]};
		assertVisivel(R.id.detectavel);
	}

	@Test
	public void apagarOUltimoParaOServico() {
		estado(BluetoothAdapter.STATE_ON, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		colocar(1);
		aoProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ids[0]);
		// Disabling the last widget must ask to stop UpdateService.
		Intent parado = shadowOf(app).getNextStoppedService();
		assertNotNull(parado);
		assertEquals(new ComponentName(app, UpdateService.class), parado.getComponent());
		// Running onDestroy must leave no receiver for either adapter action.
		servico.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)));
	}
}
