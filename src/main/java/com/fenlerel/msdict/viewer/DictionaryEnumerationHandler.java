/*
 * Answers the dictionary enumeration broadcast by appending this app's dictionaries to the result
 * extras, so each receiver of an ordered broadcast adds to the same three lists of keys, display
 * names and package names. The lists stay parallel: entry n in each describes one dictionary. It
 * also stores this app's ArticlePreviewService component under a key built from the package name.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;

public class DictionaryEnumerationHandler extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		// Any other action is ignored, as is a manager that returns no dictionary array.
		if (!"com.fenlerel.msdict.intent.action.ENUMERATE_DICTS".equals(action))
			return;
		DictionaryInfo[] dis = DictionaryManager.getInstance(context).getDictionaries();
		if (dis == null)
			return;
		String packageName = context.getPackageName();
		String appName = "";
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			appName = ai.loadLabel(pm).toString();
		} // try
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		} // catch
		// Passing true creates an empty bundle when no earlier receiver has set one.
		Bundle b = getResultExtras(true);
		ArrayList<String> ids = b.getStringArrayList(
				"com.fenlerel.msdict.intent.extra.DICT_IDS");
		ArrayList<String> names = b.getStringArrayList(
				"com.fenlerel.msdict.intent.extra.DICT_NAMES");
		ArrayList<String> packages = b.getStringArrayList(
				"com.fenlerel.msdict.intent.extra.DICT_PACKAGES");
		// New lists go into the bundle before they are filled; the bundle holds these same
		// objects, so the adds below appear in the result.
		if (ids == null) {
			ids = new ArrayList<String>(dis.length);
			b.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS", ids);
		} // if
		if (names == null) {
			names = new ArrayList<String>(dis.length);
			b.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES", names);
		} // if
		if (packages == null) {
			packages = new ArrayList<String>(dis.length);
			b.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES", packages);
		} // if
		// For example, package "a.b" yields the key "a.b.preview-service".
		String serviceKey = packageName + "." + "preview-service";
		ComponentName service = new ComponentName(context, ArticlePreviewService.class);
		b.putParcelable(serviceKey, service);
		// A single dictionary is listed under the bare app name; several get the dictionary URL
		// appended, as in "App (url)", to tell them apart.
		if (dis.length == 1) {
			DictionaryInfo di = dis[0];
			ids.add(di.getKey());
			names.add(appName);
			packages.add(packageName);
		} // if
		else for (DictionaryInfo di: dis) {
			ids.add(di.getKey());
			names.add(appName + " (" + di.getUrl() + ")");
			packages.add(packageName);
		} // for
	} // onReceive
	
} // class DictionaryEnumerationHandler
