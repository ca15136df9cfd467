/*
 * Matches an object against a text query by reflection. The query is lowercased and split on
 * whitespace, and the object matches when any word occurs in the lowercased value of any public,
 * no-argument get method that returns String. isGetter and isSetter classify methods by name
 * prefix and parameter count, and main runs one sample search.
 */
package com.ralnonia.crowdfunding.network;

import android.annotation.SuppressLint;

import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("DefaultLocale")
public class ReflectUtils
{
	public static boolean search(Object obj, String searchQuery)
	{
		// Splits on single whitespace characters, so a double space produces an empty word, and an
		// empty word is contained in any non-null text.
		String[] queries = searchQuery.toLowerCase().split("\\s");
		
		Class<?> cls = obj.getClass();
		// getMethods also returns inherited public methods such as getClass, which the String
		// return check then skips.
		Method[] methods = cls.getMethods();
		for (Method method : methods)
		{
			if (isGetter(method) && method.getReturnType().equals(String.class))
			{
				try 
				{
					String invokeResult = (String) method.invoke(obj);
					// unset properties have no text to match
					if (invokeResult != null && searchOne(invokeResult.toLowerCase(), queries))
						return true;
				} 
				catch (IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) 
				{
					// A getter that throws is skipped, and the search continues with the next
					// method.
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	private static boolean searchOne(String text, String[] queries)
	{
		boolean found = false;
		
		for (String query: queries)
			if (text != null && text.contains(query))
			{
				found = true;
				break;
			}
		
		return found;
	}
	
	public static boolean isGetter(Method method)
	{
	  if(!method.getName().startsWith("get"))      return false;
	  if(method.getParameterTypes().length != 0)   return false;  
	  if(void.class.equals(method.getReturnType())) return false;
	  return true;
	}

	public static boolean isSetter(Method method)
	{
	  if(!method.getName().startsWith("set")) return false;
	  if(method.getParameterTypes().length != 1) return false;
	  return true;
	}
	
	public static void main(String[] args)
	{
		CrowdProject cp = new CrowdProject();
		cp.setName("Tinkerbots");
		cp.setDomain("kickstarter.com");
		
		// Prints true: "tinkers" does not occur in "tinkerbots", but "bots" does.
		boolean search = ReflectUtils.search(cp, "Tinkers bots");
		System.out.println(search);
		
	}
}
