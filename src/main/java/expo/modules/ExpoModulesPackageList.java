package expo.modules;

import expo.modules.kotlin.modules.Module;
import java.util.Collections;
import java.util.List;
import site.cafemenu.kioskmode.CafeMenuKioskModeModule;

/** The app's Expo modules, as autolinking lists them in an app's build. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Collections.singletonList(CafeMenuKioskModeModule.class);
  }
}
