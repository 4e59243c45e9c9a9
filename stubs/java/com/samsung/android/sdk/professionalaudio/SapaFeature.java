// Stand-in for the Samsung Professional Audio SDK's SapaFeature: asks the SAPA framework whether a feature is supported.
package com.samsung.android.sdk.professionalaudio;

final class SapaFeature {

	boolean isFeatureEnabled(int type) {
		return SapaServiceInternal.native_isFeatureSupport(type) == SapaServiceInternal.RETURN_SUPPORT;
	}
}
