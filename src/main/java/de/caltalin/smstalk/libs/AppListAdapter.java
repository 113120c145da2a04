/*
 * Shows installed applications in a list, one row per ApplicationInfo with its label, package name
 * and icon, all loaded through the PackageManager fetched once in the constructor. The list given
 * to the constructor goes to ArrayAdapter and is also kept as apps, and the overridden count, item
 * and view methods read only the kept list.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.caltalin.smstalk.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter {

	private Context context;
	private List<ApplicationInfo> apps = null;
	private PackageManager packageManager;
	
	public AppListAdapter(Context context, int resource, List apps) {
		super(context, resource, apps);
		
		this.context = context;
		this.apps = apps;
		
		packageManager = context.getPackageManager();
	}
	
	@Override
	public int getCount() {
		// A null list is reported as empty, so the list view draws no rows instead of failing.
		return ((null != apps) ? apps.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return getApp(position);
	}

	public ApplicationInfo getApp(int position) {
		return ((null != apps) ? apps.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is reused when given, so only the first rows inflate a layout; each reused row
	 * is refilled from the item at position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.apklist_item, null);
		}
		
		ApplicationInfo data = apps.get(position);
		if (null != data) {
			TextView appName = (TextView) convertView.findViewById(R.id.app_name);
			TextView packageName = (TextView) convertView.findViewById(R.id.app_paackage);
			ImageView iconview = (ImageView) convertView.findViewById(R.id.app_icon);
			
			appName.setText(data.loadLabel(packageManager));
			packageName.setText(data.packageName);
			iconview.setImageDrawable(data.loadIcon(packageManager));
		}
		
		return convertView;
	}

}
