/*
 * Records widget ids in a static list shared with UpdateService and starts that service. onUpdate
 * sends a "yes" request so that the service repaints from the current adapter state. setButtons is
 * called from UpdateService.update: it wires all three buttons to a "no" request and shows one of
 * them. onDeleted drops ids, and onDisabled stops the service.
 */
package com.zaltaNor.widgetBluetoothDiscoverable;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class Widget extends AppWidgetProvider {
	public static final String DESLIGADO = "desligado";	//BT OFF
	public static final String DETECTAVEL = "detectavel";	//BT ON, Discoverable On
	public static final String LIGADO = "ligado";	//BT ON, Discoverable Off
	public static final String APPS = "apps";
	public static final String EXPIROU = "expirou";
	/**
	 * Widget ids shared with UpdateService. They live in a static field, so they last only as long
	 * as the process; UpdateService.update adds back the ids that the host still holds.
	 */
	public static ArrayList <Integer> appList = new ArrayList<Integer>();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		int x;
		for (int i=0; i < appWidgetIds.length; i++) {
			x = appWidgetIds[i];
			// The contains check keeps ids unique, since onUpdate can repeat for the same id.
			if (!appList.contains(x))
				appList.add(x);
		}
		try {
			// The "yes" extra makes UpdateService reset prevState to -1, so this start only
			// repaints.
			makeControlPendingIntent(context, "yes").send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void setButtons(RemoteViews remoteView, Context context, String buttonPressed){
		// All three calls return one PendingIntent, so every button starts the service with "no".
		// The service decides the action from the adapter state, not from which button was hit.
		remoteView.setOnClickPendingIntent(R.id.desligado, makeControlPendingIntent(context, "no"));
		remoteView.setOnClickPendingIntent(R.id.detectavel, makeControlPendingIntent(context, "no"));
		remoteView.setOnClickPendingIntent(R.id.ligado, makeControlPendingIntent(context, "no"));
		
		if (buttonPressed.equals(DESLIGADO)){
			remoteView.setViewVisibility(R.id.desligado, View.GONE);
			remoteView.setViewVisibility(R.id.detectavel, View.VISIBLE);
			remoteView.setViewVisibility(R.id.ligado, View.GONE);
		}
		if (buttonPressed.equals(DETECTAVEL)){
			remoteView.setViewVisibility(R.id.desligado, View.VISIBLE);
			remoteView.setViewVisibility(R.id.detectavel, View.GONE);
			remoteView.setViewVisibility(R.id.ligado, View.GONE);
		}
		if (buttonPressed.equals(LIGADO)){
			remoteView.setViewVisibility(R.id.desligado, View.GONE);
			remoteView.setViewVisibility(R.id.detectavel, View.VISIBLE);
			remoteView.setViewVisibility(R.id.ligado, View.GONE);
		}
		if (buttonPressed.equals(EXPIROU)){
			remoteView.setViewVisibility(R.id.desligado, View.GONE);
			remoteView.setViewVisibility(R.id.detectavel, View.GONE);
			remoteView.setViewVisibility(R.id.ligado, View.VISIBLE);
		}
	}
	
	public static PendingIntent makeControlPendingIntent(Context context, String start) {
	       Intent active = new Intent(context, UpdateService.class);
	       active.putExtra("start", start);
	       // Request code 0 and an Intent that differs only in its extras give one shared
	       // PendingIntent; FLAG_UPDATE_CURRENT replaces its "start" extra with the latest value.
	       return PendingIntent.getService(context, 0, active,
	            PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static ArrayList<Integer> getApps() {
		// Returns the live list, which UpdateService.update adds to.
		return appList;
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		int x;
		for (int i=0; i < appWidgetIds.length; i++) {
			x = appWidgetIds[i];
		// The cast selects remove(Object), so the id value is removed, not the element at that
		// index.
		appList.remove((Integer)x);
		System.out.println("Apagou o widget: " + x);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		// Called when the last widget is removed; stopping the service also ends its broadcast
		// listening.
		Intent intent = new Intent(context, UpdateService.class);
		context.stopService(intent);
		super.onDisabled(context);
	}
}
