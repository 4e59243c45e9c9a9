// Stand-in for the SAPA framework (libapa_jni + the SAPA audio server, a host that is not rebuilt): a Robolectric
// shadow answering the natives SapaProcessor declares, from ShadowSapaServiceInternal's clients. Only an active
// (activated, not deactivated) processor answers queries and commands.
package com.zenravan.host;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SapaProcessor.class, isInAndroidSdk = false)
public class ShadowSapaProcessor {
    @Implementation protected static int native_init(int objectId, String packageName, String moduleFileName) { return ShadowSapaServiceInternal.init(objectId, moduleFileName); }
    @Implementation protected static int native_activate(int objectId) { return ShadowSapaServiceInternal.setActive(objectId, true); }
    @Implementation protected static int native_deactivate(int objectId) { return ShadowSapaServiceInternal.setActive(objectId, false); }
    @Implementation protected static ByteBuffer native_queryData(int objectId, String key, int tag) { return ShadowSapaServiceInternal.queryData(objectId, key); }
}
