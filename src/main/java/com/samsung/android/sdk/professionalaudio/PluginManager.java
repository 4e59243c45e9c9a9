/*
 * Collects plugin descriptions: first a built-in default entry for the calling package, then
 * entries declared by each service that answers the plugin PICK action. A service's label is split
 * on ";" into meta-data key names. Each key's value in the owning application's meta-data is split
 * again on ";" into version, version name, name, module file name, setup arguments and
 * explanation. Problems with one key drop only that entry.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PluginManager {

	static final String DEFAULT_PLUGIN_NAME = "CUSTOM";
	static final String DEFAULT_PLUGIN_MODULE_FILENAME = "libwave.so";
	private static final String META_DATA_SEPERATOR =";";
	
	/**
	 * These are positions within a split meta-data value. PLUGIN_TYPE_MAX_INDEX is the minimum
	 * field count, so a value with fewer than six fields is skipped.
	 */
	protected static final int VERSION_INDEX = 0;
	protected static final int VERSION_NAME_INDEX = 1;
	protected static final int NAME_INDEX = 2;
	protected static final int MODULE_FILENAME_INDEX = 3;
	protected static final int SETUP_ARGUMENTS_INDEX = 4;
	protected static final int EXPLANATION_INDEX = 5;
	protected static final int PLUGIN_TYPE_MAX_INDEX = 6;
	
	PackageManager mPackageManager;

	private String mCallerPackageName;
	
	public PluginManager(Context packageContext){
		mPackageManager  = packageContext.getPackageManager();
		mCallerPackageName = packageContext.getPackageName();
	}
	
	public List<SapaPluginInfo> getPluginList(){
	  List<SapaPluginInfo> pluginTypeList;
	  Intent intent ;
	  List< ResolveInfo> allResolvedServices;
	  PackageManager packageManager;
	  
	  //default plugin type
	  pluginTypeList = new ArrayList<SapaPluginInfo>();
	  // The default entry is added first, so the returned list always has at least one element.
	  pluginTypeList.add(new SapaPluginInfo(DEFAULT_PLUGIN_NAME,
			  0,
			  "UNKNOWN",
			  mCallerPackageName,
			  DEFAULT_PLUGIN_MODULE_FILENAME,
			  null,
			  "the module what you made"));
	  
	  packageManager = mPackageManager;
	  intent = new Intent();
	  intent.setAction("com.samsung.android.sdk.professionalaudio.plugin.PICK");
	  allResolvedServices =  packageManager.queryIntentServices(intent, 0);

	  Iterator<ResolveInfo> serviceIter = allResolvedServices.iterator();


	if(serviceIter != null) {
		while (serviceIter.hasNext()) {
			ResolveInfo serviceInfo = serviceIter.next();
			if (serviceInfo != null) {
				
				// The label, not a meta-data entry, lists the keys. For example, a label "a;b"
				// leads to lookups of meta-data "a" and "b".
				String seperatedMetadata = serviceInfo.serviceInfo.loadLabel(packageManager).toString();
				if(seperatedMetadata != null){
					
					String [] pluginList = seperatedMetadata.split(META_DATA_SEPERATOR);
					if( pluginList != null){
						for(int index = 0, size = pluginList.length; index < size; index++){
							// Any exception for one key, including an unknown package or a
							// non-numeric version, is swallowed, and the loop moves on to the next
							// key.
							try {
								// The application info is fetched again for every key, using the
								// package that owns the resolved service.
								String packageName = serviceInfo.serviceInfo.applicationInfo.packageName;
								ApplicationInfo ai = packageManager.
										getApplicationInfo(packageName,
												PackageManager.GET_META_DATA);
								if (ai != null) {
									Bundle bundle = ai.metaData;
									if (bundle != null) {
										String meta = bundle.getString(pluginList[index]);
										if (meta != null) {

											// String.split drops trailing empty strings, so a
											// value whose explanation is empty ends up with five
											// fields and fails the length check below.
											String[] detailMeta = meta.split(META_DATA_SEPERATOR);

											if ( detailMeta != null &&
													detailMeta.length >= PLUGIN_TYPE_MAX_INDEX ) {
												// For example, "2;1.0;Echo;libecho.so;args;An echo"
												// gives version 2, version name 1.0, name Echo,
												// module libecho.so, setup argument args and
												// explanation An echo.
												int version = Integer.parseInt(detailMeta[VERSION_INDEX]);
												String name = detailMeta[NAME_INDEX];
												String versionName = detailMeta[VERSION_NAME_INDEX];
												String moduleFileName = detailMeta[MODULE_FILENAME_INDEX];
												String explanation = detailMeta[EXPLANATION_INDEX];
												String setupArgument = detailMeta[SETUP_ARGUMENTS_INDEX];
												pluginTypeList.add(new SapaPluginInfo(
														name, version, versionName, packageName,
														moduleFileName, setupArgument, explanation));
											}
										}
									}
								}
							} catch (PackageManager.NameNotFoundException e) {
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}	
      return pluginTypeList;
	}
}
