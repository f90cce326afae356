/*
 * Keeps a home-screen widget in step with the Bluetooth adapter and toggles the adapter when the
 * widget is tapped. Widget starts this service with a PendingIntent. onStart calls updateState,
 * which reads the adapter into state and picks command. When prevState is -1 the run only
 * repaints; otherwise onStart enables the adapter, requests discoverability or disables it. The
 * registered receiver repaints on scan-mode and power changes. update pushes the chosen view set
 * to every widget id through Widget.setButtons.
 */
package com.zaltaNor.widgetBluetoothDiscoverable;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class UpdateService extends Service {
	/**
	 * Each string chooses a view set in Widget.setButtons: DESLIGADO and LIGADO leave only the
	 * detectavel view, DETECTAVEL leaves only desligado, and EXPIROU leaves only ligado.
	 */
	public static final String DESLIGADO = "desligado";	//BT OFF
	public static final String DETECTAVEL = "detectavel";	//BT ON, Discoverable On
	public static final String LIGADO = "ligado";	//BT ON, Discoverable Off
	public static final String APPS = "apps";
	public static final String EXPIROU = "expirou";
	public static final String INICIAR = "iniciar";
	/**
	 * state holds OFF, ON or DISC as read by updateState; prevState is -1 on a first or forced
	 * run, which makes updateState repaint without acting.
	 */
	private int state = OFF;
	private int prevState = OFF;
	public static final int OFF = 0;	
	public static final int ON = 1;
	public static final int DISC = 2;
	private BluetoothAdapter mBluetoothAdapter;
	private String command;
	
	/**
	 * Handles both registered actions and repaints at once rather than waiting for a tap:
	 * discoverable or turning off, and connectable or turning on, each select a view set; other
	 * scan modes and states leave the widget as it is.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null){
				if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
					if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						Toast.makeText(getApplicationContext(), "Discoverable Mode: On.", Toast.LENGTH_SHORT).show();
						update(DESLIGADO);
					}
					if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
						Toast.makeText(getApplicationContext(), "Discoverable Mode: Off.", Toast.LENGTH_SHORT).show();
						update(EXPIROU);
					}
				}
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
						Toast.makeText(getApplicationContext(), "Bluetooth: Turning Off...", Toast.LENGTH_SHORT).show();
						update(DETECTAVEL);
					}
					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON){
						Toast.makeText(getApplicationContext(), "Bluetooth: Turning On...", Toast.LENGTH_SHORT).show();	
						update(EXPIROU);
					}					
				}
				if ("deleted".equals(action)){
				System.out.println("Apagou!\n");
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
	    registerReceiver(mReceiver, filter);
	    filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    registerReceiver(mReceiver, filter);
	    prevState = -1;			//Inicializo o prevState a -1 pois é a primeira execução
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	try{
		// A null intent or a missing "start" extra throws here; the catch skips the reset, so
		// prevState keeps its last value.
		if(intent.getStringExtra("start").equals("yes")){
			prevState = -1;
		}
	}
	catch (NullPointerException e){
		super.onStart(intent, startId);
	}
	// This is false on a repaint-only run or with no adapter, so nothing is toggled.
	if (updateState() && mBluetoothAdapter != null){
		System.out.println("Comando: " + command + "\n");
		// command comes from the state just read: OFF gives DESLIGADO, which powers on the adapter
		// and opens the system discoverability prompt, while ON gives LIGADO, which opens the
		// prompt only.
		if (command.equals(DESLIGADO)){
			mBluetoothAdapter.enable();
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(discoverableIntent);
		}
		
		if (command.equals(LIGADO)){
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(discoverableIntent);
		}
		
		// DISC gives DETECTAVEL, so the adapter is powered off and the desligado view is shown
		// without waiting for the broadcast.
		if (command.equals(DETECTAVEL)){
			mBluetoothAdapter.disable();
			update(command);
			}	
		}
	// Example: a new widget sends "yes" while the adapter is ON, so updateState only repaints and
	// returns false; prevState becomes 1 here, so the next tap, sent as "no", requests
	// discoverability.
	prevState = state;
	super.onStart(intent, startId);
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean updateState(){
		boolean cmd = true;				//Controlo se tenho que enviar o comando, ou apenas activar a visibilidade de um botao
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null){
			if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
				state = DISC; 
			}
			else
			{ 					
				// While the adapter is turning on or off neither branch matches, so state keeps
				// the value from the previous run.
				if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){ state = ON;}
				else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) { state = OFF; }
			}
		} 
		else {state = OFF;}
		// On a repaint-only run the view set shows the current state; otherwise only command is
		// set and onStart carries it out.
		switch (state){
		case DISC: 
			command = DETECTAVEL;
			if (prevState == -1){		//Nesta situaçao o Bluetooth está ON e a visibilidade a ON
				update(LIGADO);
				cmd = false;
			} 
			break;
		case ON:
			command = LIGADO;
			if (prevState == -1){		//Nesta situaçao o Bluetooth está ON e a visibilidade a OFF
				update(EXPIROU);
				cmd = false;
			} 
			break;
		case OFF:
			command = DESLIGADO;
			if (prevState == -1){		//Nesta situaçao o Bluetooth está OFF
				update(DETECTAVEL);
				cmd = false;
			} 
			break;
		default: command = DESLIGADO; 
			break;
		}
		return cmd;
	}
	
	/**
	 * Pushes the same RemoteViews to every stored widget id. The list is lost with the process, so
	 * the ids that the host still holds are added back first.
	 */
	public void update(String command){
		RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.mainwidget);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ArrayList<Integer> appList = Widget.getApps();
		for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class)))
			if (!appList.contains(id)) appList.add(id);
		// Each pass sets the button intents and visibility again on the shared RemoteViews before
		// sending it to that id.
		Iterator<Integer> it = appList.iterator();
		Integer n = 0;
		System.out.println("Número de widgets: " + appList.size() + "\n");
		while(it.hasNext()) { 
			n = it.next();
			System.out.println("Vai actualizar a AppWidgetId :: " + n + " Comando: " + command + "\n");
			Widget.setButtons(remoteView, getApplicationContext(), command);
			appWidgetManager.updateAppWidget(n, remoteView);
		}

	}
	@Override
	public void onDestroy() {
	    // Releases the receiver registered in onCreate; Widget.onDisabled stops the service, which
	    // leads here.
	    unregisterReceiver(mReceiver);
	    super.onDestroy();
	}
}
