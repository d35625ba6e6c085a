/*
 * Starts a real vhost in a temporary home folder and checks how it makes applications on demand. A
 * missing folder yields no application, and an existing one yields an application and instance
 * that are created once and then returned again. It then loads an Application.xml written to a
 * temporary file into that instance. It checks that the module list keeps the modules in file
 * order along with their class names.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.VHost;

public class ModuleLoadTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// the vhost makes an application and its instance on the first request for them, only for an application
	// folder that exists; the instance reads its configuration and loads the modules it names, in order.
	// The instance's own file path is the application folder (hidden separators, Application.java:519), so
	// the configuration is given from a file of its own, as the config URL would give it.
	@Test
	public void applicationOnDemandLoadsModules() throws Exception
	{
		File home = folder.newFolder("home");
		new Server();
		VHost vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(home.getPath());
		try
		{
			// No folder exists for this name, so no application is made.
			assertNull(vhost.getApplication("missing"));
			// The application folder must exist before the vhost will create the application.
			new File(Application.getApplicationPath(vhost, "live")).mkdirs();
			IApplication application = vhost.getApplication("live");
			IApplicationInstance appInstance = application.getAppInstance("_definst_");
			assertSame(application, vhost.getApplication("live"));
			assertSame(appInstance, application.getAppInstance("_definst_"));
			// Repeated requests for _definst_ reuse the one instance, so only one name is listed.
			assertEquals(1, application.getAppInstanceNames().size());

			File config = folder.newFile("Application.xml");
			FileOutputStream out = new FileOutputStream(config);
			out.write(("<Root><Application><Modules>"
				+ "<Module><Name>base</Name><Class>" + ModuleCore.class.getName() + "</Class></Module>"
				+ "<Module><Name>flvplayback</Name><Class>" + ModuleFLVPlayback.class.getName() + "</Class></Module>"
				+ "</Modules></Application></Root>").getBytes("UTF-8"));
			out.close();
			// The configuration is loaded from a file URI into the instance that already exists.
			ApplicationUtils.loadConfigFile((ApplicationInstance)appInstance, config.toURI().toString());
			ModuleList modules = appInstance.getModuleList();
			// The key order of getModuleItems follows the Module elements in the file.
			assertEquals("[base, flvplayback]", new ArrayList<String>(modules.getModuleItems().keySet()).toString());
			assertEquals(ModuleFLVPlayback.class.getName(), modules.getModuleItem("flvplayback").getBaseClass());
		}
		finally
		{
			// Runs even when an assertion fails, so the vhost is always shut down.
			vhost.shutdown();
		}
	}
}
