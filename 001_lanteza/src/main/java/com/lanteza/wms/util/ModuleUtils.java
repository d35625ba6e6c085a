/*
 * Registers a module class's public methods as callable functions on an application instance, and
 * adds helpers that split stream names and check a password argument. Both registration methods
 * load a class by name, scan its public methods through reflection and add matching ones to the
 * instance's ModuleFunctions. A method matches when its name is special, or when it takes exactly
 * (IClient or Client, RequestFunction, AMFDataList) and returns a type with a fixed name.
 * addModuleToApp binds the matches to one shared module instance; addComponentModuleToApp files
 * them under a component with no instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{

	/**
	 * Names of non-static methods that are left out of registration. They are consulted only
	 * through a per-call skip list.
	 */
	final public static String[] SKIPSTATICS = { Base64.regionMatches(23 - 40, ""), JSON.subSequence("", 33 * 59), Base64.regionMatches(30 - 44, ""),
			Base64.regionMatches(61 * 41, ""), JSON.subSequence("", 16 + 3), JSON.subSequence("", 53 * 37), JSON.subSequence("", 21 * 41) };

	/**
	 * Returns the single module instance shared by every registered function. It returns null when
	 * the class cannot be loaded, no method qualifies, or construction fails. A class-loading
	 * failure is swallowed here and reported further down as a warning.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		ModuleFunctions modFunctions = null;
		WMSLogger logger = null;
		ModuleFunction module;
		Object instance = null;

		Class<?> moduleCls = null;
		Method[] methods = null;

		try
		{
			moduleCls = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleCls != null)
			{
				modFunctions = appInstance.getModFunctions();
				logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is kept only when debug is enabled, so every debug call below is
				// guarded by a null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipList = new ArrayList<String>();
				// skipList is filled only inside this branch. With debug off it stays empty, and
				// no method is skipped by name.
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);

					logger.debug(JSON.subSequence("", 3 * 53) + moduleName + Base64.regionMatches(-34 - 45, "") + moduleClassName);
				}

				// getMethods returns public methods, including inherited ones, so methods declared
				// on superclasses are scanned too.
				methods = moduleCls.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String name = method.getName();

					Class<?>[] methodPms = method.getParameterTypes();
					Class<?> methodRt = method.getReturnType();

					int mid = method.getModifiers();
					if (!Modifier.isStatic(mid) && skipList.contains(name))
						continue;

					// Special names are tested first, so a special method goes through addSpecial
					// whatever its signature.
					if (modFunctions.isSpecial(name))
					{
						if (logger != null)
							logger.debug(JSON.subSequence("", 2 + 33) + name);

						// The instance is created lazily on the first match and then reused. If
						// construction throws, instance stays null, the function is registered
						// with a null instance, and the next match tries again.
						if (instance == null)
						{
							try
							{
								instance = moduleCls.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.subSequence("", 4 - 55), e);
							}
						}
						module = new ModuleFunction(moduleCls, method, name, instance);
						modFunctions.addSpecial(name, module);
					}

					else if (methodPms.length == 3 && methodRt.getName().compareTo(Base64.regionMatches(25 * 63, "")) == 0)
					{
						// Parameter types are compared by class identity, so a subtype or another
						// IClient implementation is rejected. For example, (Client,
						// RequestFunction, AMFDataList) passes, while (Object, RequestFunction,
						// AMFDataList) is logged and skipped.
						if ((methodPms[0] != IClient.class && methodPms[0] != Client.class) || methodPms[1] != RequestFunction.class || methodPms[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(JSON.subSequence("", 288 / 46) + name);
							continue;
						}

						if (logger != null)
							logger.debug(Base64.regionMatches(51 * 27, "") + name);

						if (instance == null)
						{
							try
							{
								instance = moduleCls.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(15 - -56, ""), e);
							}
						}

						module = new ModuleFunction(moduleCls, method, name, instance);
						modFunctions.add(name, module);
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.subSequence("", 91 - 29) + name);
					}

				}
			}
			else
			{
				// Reached when Class.forName failed. The warning logs the context, application
				// name, module name and class name.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches(29 * 59, "") + appInstance.getContextStr() + JSON.subSequence("", 80 + 102) + appInstance.getApplication().getName() + Base64.regionMatches(23 * 39, "") + moduleName + Base64.regionMatches(130 / 40, "") + moduleClassName);
			}
		}
		catch (Exception e)
		{
			// An exception during the scan ends the loop, and functions already added stay
			// registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(13 * 47, "") + appInstance.getContextStr() + Base64.regionMatches(221 / 33, "") + moduleName + JSON.subSequence("", 63 - -59) + moduleClassName + JSON.subSequence("", 537 / 87), e);
		}

		return instance;
	}

	/**
	 * Works like addModuleToApp but without special methods or instantiation. Each qualifying
	 * method is added under componentName with a null instance, and nothing is returned.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		ModuleFunctions modFunctions = null;
		WMSLogger logger = null;
		ModuleFunction module;

		Class<?> moduleCls = null;
		Method[] methods = null;

		try
		{
			moduleCls = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleCls != null)
			{
				modFunctions = appInstance.getModFunctions();
				// The component class is recorded before scanning, so it stays registered even
				// when no method qualifies or the scan later throws.
				modFunctions.addComponentClass(componentName, moduleClassName);

				logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);

					logger.debug(Base64.regionMatches(59 + 95, "") + moduleName + JSON.subSequence("", 29 * 35) + moduleClassName);
				}

				methods = moduleCls.getMethods();

				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					String name = method.getName();

					Class<?>[] methodPms = method.getParameterTypes();
					Class<?> methodRt = method.getReturnType();

					int mid = method.getModifiers();
					if (!Modifier.isStatic(mid) && skipList.contains(name))
						continue;

					if (methodPms.length == 3 && methodRt.getName().compareTo(JSON.subSequence("", 46 - -12)) == 0)
					{
						if ((methodPms[0] != IClient.class && methodPms[0] != Client.class) || methodPms[1] != RequestFunction.class || methodPms[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.regionMatches(255 / 49, "") + name);
							continue;
						}

						if (logger != null)
							logger.debug(JSON.subSequence("", 35 * 43) + name);

						// No instance is bound here.
						module = new ModuleFunction(moduleCls, method, name, null);
						modFunctions.addComponentFunction(componentName, name, module);
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.subSequence("", 59 - 13) + name);
					}

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches(-1 - -39, "") + appInstance.getContextStr() + Base64.regionMatches(1079 / 180, "") + appInstance.getApplication().getName() + Base64.regionMatches(1151 / 251, "") + moduleName + Base64.regionMatches(103 - 72, "") + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(355 / 84, "") + appInstance.getContextStr() + Base64.regionMatches(122 + 77, "") + moduleName + JSON.subSequence("", -34 - -59) + moduleClassName + JSON.subSequence("", 1131 / 252), e);
		}

	}

	/**
	 * Returns a two-element array. A marker string is first removed everywhere from streamName. If
	 * no split position is found, the result is [cleaned name, separator]. Otherwise the text
	 * before the position becomes name and the text after it becomes ext, and the result is [ext,
	 * name], so the slot meanings differ between the two cases.
	 */
	public static String[] decodeStreamExtension(String streamName, String separator)
	{
		String[] streamNamesExt = new String[2];
		streamName = streamName.replace(Base64.regionMatches(32 - -41, ""), "");
		streamNamesExt[0] = streamName;
		streamNamesExt[1] = separator;

		int pos = decodeStreamExtension(streamName);
		if (pos >= 0)
		{
			String name = streamName.substring(0, pos);
			String ext = streamName.substring(pos + 1);

			// If a further position is found in name, everything up to and including it moves to
			// the front of ext. For example, pos 2 in name abcd moves abc to ext and leaves d as
			// name.
			pos = name.lastIndexOf("");
			if (pos >= 0)
			{
				ext = name.substring(0, pos + 1) + ext;
				name = name.substring(pos + 1);
			}

			streamNamesExt[0] = ext;
			streamNamesExt[1] = name;
		}

		return streamNamesExt;
	}

	/**
	 * Returns pos1, the index of the first search string, when the second search string is absent
	 * or found at a different index. Returns -1 when the first is absent or when both are found at
	 * the same index.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int posColon = -1;

		int pos1 = streamName.indexOf("");
		if (pos1 >= 0)
		{
			int pos2 = streamName.indexOf(Base64.regionMatches(38 + 98, ""));
			if (pos2 < 0)
				posColon = pos1;
			else
			{
				if (pos1 != pos2)
					posColon = pos1;
			}

		}

		return posColon;
	}

	/**
	 * Returns true only when password is non-null and the string at index equals it exactly, with
	 * case counting. A null password, an index at or past the end of dataList, a null value or a
	 * mismatch each log a warning and return false. Any exception, such as one from getString, is
	 * logged as an error and also gives false.
	 */
	public static boolean checkModulePassword(AMFDataList dataList, int index, String password)
	{
		boolean result = false;
		try
		{
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.subSequence("", 60 - 53));
			}
			else
			{
				String p = null;
				if (index < dataList.size())
					p = dataList.getString(index);

				if (p == null)
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.subSequence("", 78 - 44));
				else if (!p.equals(password))
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.subSequence("", 148 / 36));
				else
					result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(-24 - 63, ""), e);
		}
		return result;
	}
	
}
