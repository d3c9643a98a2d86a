package quabeto;

import org.robolectric.annotation.Implements;

@Implements(className = "com.quabeto.Kata$CppProxy", isInAndroidSdk = false)
public class ShadowKataCppProxy {
}
