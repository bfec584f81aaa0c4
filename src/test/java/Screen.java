/*
 * Sets up the MicroEmulator device that the painting tests draw on, without any window. AWT is put
 * into headless mode, an EmulatorContext supplies a no-UI display component and the J2SE input
 * method, device display and font manager, and the device built from them is registered with
 * DeviceFactory. install must run before any Game or Image is created.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The headless MicroEmulator device the painting tests draw on (org.microemu.app.Headless's setup). */
class Screen {
	static void install() throws Exception {
		// The property has to be set before AWT's toolkit starts, or a window system would be
		// looked for.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext ctx = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources are read from the test classpath through Screen's class.
			public InputStream getResourceAsStream(String name) { return Screen.class.getResourceAsStream(name); }
			// Platform requests are refused, so no URL is ever opened.
			public boolean platformRequest(String url) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(ctx, Screen.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
