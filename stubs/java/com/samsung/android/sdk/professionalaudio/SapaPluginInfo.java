// Stand-in for the Samsung Professional Audio SDK's SapaPluginInfo: the description of an installed plug-in module
// (the seven values PluginManager reads from a plug-in's meta data).
package com.samsung.android.sdk.professionalaudio;

public final class SapaPluginInfo {

	private final String mName;
	private final int mVersion;
	private final String mVersionName;
	private final String mPackageName;
	private final String mModuleFileName;
	private final String mSetupArgument;
	private final String mExplanation;

	SapaPluginInfo(String name, int version, String versionName, String packageName, String moduleFileName,
			String setupArgument, String explanation) {
		mName = name;
		mVersion = version;
		mVersionName = versionName;
		mPackageName = packageName;
		mModuleFileName = moduleFileName;
		mSetupArgument = setupArgument;
		mExplanation = explanation;
	}

	public String getName() { return mName; }
	public int getVersion() { return mVersion; }
	public String getVersionName() { return mVersionName; }
	public String getPackageName() { return mPackageName; }
	public String getModuleFileName() { return mModuleFileName; }
	public String getSetupArgument() { return mSetupArgument; }
	public String getExplanation() { return mExplanation; }
}
