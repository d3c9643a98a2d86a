package com.mivovo;

import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.garmenia.GarmeNiaModule;
import com.quabeto.RNKataModule;

import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;
import io.invertase.firebase.notifications.RNFirebaseNotificationsPackage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.unimodules.adapters.react.ModuleRegistryAdapter;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void startBuildsReactFromTheApplicationsPackages() throws Exception {
    JsSide js = new JsSide();
    MainApplication application = (MainApplication) js.reactContext.getApplicationContext();
    ReactInstanceManager manager = application.getReactNativeHost().getReactInstanceManager();
    assertFalse(application.getReactNativeHost().getUseDeveloperSupport());
    assertEquals("index", manager.getJSMainModulePath());

    assertTrue(js.module("GarmeNia") instanceof GarmeNiaModule);
    assertTrue(js.module("RNKata") instanceof RNKataModule);
    List<ReactPackage> packages = manager.getPackages();
    assertEquals(5, packages.size());
    assertTrue(packages.get(2) instanceof RNFirebaseMessagingPackage);
    assertTrue(packages.get(3) instanceof RNFirebaseNotificationsPackage);
    assertEquals(5, ((ModuleRegistryAdapter) packages.get(4)).getModuleRegistryProvider().getPackages().size());

    ProviderInfo provider = application.getPackageManager()
        .resolveContentProvider(application.getFileProviderAuthority(), 0);
    assertEquals("androidx.core.content.FileProvider", provider.name);

    File shared = new File(application.getCacheDir(), "receipt.txt");
    Files.write(shared.toPath(), "paid".getBytes(StandardCharsets.UTF_8));
    Uri uri = Uri.parse("content://" + application.getFileProviderAuthority() + "/shared/receipt.txt");
    try (InputStream in = application.getContentResolver().openInputStream(uri)) {
      assertEquals("paid", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
