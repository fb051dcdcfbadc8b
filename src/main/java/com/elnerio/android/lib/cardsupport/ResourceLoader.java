/*
 * Loads strings and PNG images kept as plain files under res/ on the class path, matching them to
 * the library's R ids by reflection. init must run first: it stores the context, which must be an
 * Activity, along with the screen density folder name and the default language. Strings files are
 * parsed once into two id-keyed caches, base and localized, using one shared pull parser, and a
 * lookup tries the localized cache before the base one. When no base strings file is on the class
 * path, text comes from the Android resources instead.
 */
package com.elnerio.android.lib.cardsupport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceLoader {

	/**
	 * Created eagerly; every static method works on this single instance.
	 */
	private static ResourceLoader instance = new ResourceLoader();
	
	private Context context;
	
	private String density;
	
	private String language;
	
	/**
	 * Filled from res/values/strings.xml on the first getString call and never rebuilt.
	 */
	private SparseArray stringCache;
	
	/**
	 * Filled once, from the file for the language captured by init, so a later locale change is
	 * not picked up.
	 */
	private SparseArray localizedStringCache;
	
	private XmlPullParser parser;
	
	/**
	 * If parser setup fails, only a warning is logged and the parser stays null.
	 */
	private ResourceLoader () {
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			
			parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		} catch (XmlPullParserException e) {
			Log.w(CheckoutActivity.TAG, "Error to create resource util.", e);
		}
	}
	
	public static void init(Context context) {
		instance.context = context;
		
		instance.density = getDisplayDensity(instance.context);
		
		// Only the language code, such as "fr", is kept; the region is ignored.
		instance.language = Locale.getDefault().getLanguage();
	}

	public static String getString(int textId) {
		
		// Stays empty when the id is unknown or any step throws, since errors are only logged.
		String text = "";
		
		InputStream is = null;
		InputStream localized = null;
		
		try {
			is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/values/strings.xml");

			localized = ResourceLoader.class.getClassLoader().getResourceAsStream("res/values-" + instance.language + "/strings.xml");

			// No strings file on the class path: read the text from the Android resources.
			if (is == null) {
				
				Class<?> stringRClass = getResourceClass("string");
				
				for (final Field field : stringRClass.getDeclaredFields()) {
					// The id must match a field of R.string before the Android resources are
					// asked, so an id from anywhere else yields an empty string.
					if (field.getInt(stringRClass) == textId) {
						
						text = instance.context.getResources().getString(textId); 
					}
				}
			} else {
			
			if (instance.stringCache == null) {
				instance.stringCache = new SparseArray();
				parseStrings(is, instance.stringCache, "string");
			}
			
			// English reads only the base file. Any other language looks in its localized file
			// first and falls back to the base text for each id, so a partly translated file still
			// works.
			if (!instance.language.equalsIgnoreCase("en")) {
				
				if (instance.localizedStringCache == null) {
					instance.localizedStringCache = new SparseArray();
					parseStrings(localized, instance.localizedStringCache, "string");
				}
				
				text = (String) instance.localizedStringCache.get(textId);
				if (text == null) {
					text = (String) instance.stringCache.get(textId);
				}
			} else {
				text = (String) instance.stringCache.get(textId);
			}
			}
		} catch (Exception e) {
			Log.w(CheckoutActivity.TAG, "Error to get string.", e);
		} finally {
			// Both streams are closed here, whichever branch ran.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.w(CheckoutActivity.TAG, "Error to clode input stream.", e);
				}
			}
			if (localized != null) {
				try {
					localized.close();
				} catch (IOException e) {
					Log.w(CheckoutActivity.TAG, "Error to clode input stream.", e);
				}
			}
		}
		
		return text;
	}

	public static Bitmap getBitmap(int drawableId) {
		Bitmap bitmap = null;
		
		try {
			Class<?> drawableRClass = getResourceClass("drawable");
			
			for (final Field field : drawableRClass.getDeclaredFields()) {
				// Matching the id to its R.drawable field gives the file name, and the first match
				// ends the loop.
				if (field.getInt(drawableRClass) == drawableId) {
					
					InputStream is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-" + instance.density + "/" + field.getName() + ".png");
					
					// Image missing for this density: try the tablet or landscape folder, then the hdpi one.
					if (!instance.density.equals("hdpi")
							&& is == null) {
						
						// Example: on a tablet at mdpi with no mdpi file, xhdpi is tried first,
						// then hdpi.
						if (CheckoutSession.getInstance().getBoolean("IS_TABLET")) {
							
							is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-xhdpi/" + field.getName() + ".png");
							if (is == null) {
								is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-hdpi/" + field.getName() + ".png");
							}
						} else {
							
							if (!CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
								is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-land/" + field.getName() + ".png");
								
								if (is == null) {
									is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-hdpi/" + field.getName() + ".png");
								}
							} else {
								is = ResourceLoader.class.getClassLoader().getResourceAsStream("res/drawable-hdpi/" + field.getName() + ".png");
							}
						}
					}
					
					bitmap = BitmapFactory.decodeStream(is);
					if (is != null) {
						is.close();
					}
					
					break;
				}
			}
		} catch (Exception e) {
			Log.w(CheckoutActivity.TAG, "Error to get bitmap.", e);
		}
		
		return bitmap;
	}
	
	private static String getDisplayDensity(Context context) {
		String density = "mdpi";
		
		final DisplayMetrics metrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Maps densityDpi to a folder suffix. Any density other than low, medium or high falls to
	    // "hdpi", so an extra-high screen also reads drawable-hdpi.
	    switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
		        density = "ldpi";
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		        density = "mdpi";
		        break;
		    case DisplayMetrics.DENSITY_HIGH:
		        density = "hdpi";
		        break;
		    default:
		    	density = "hdpi";
		}
		
		return density;
	}
	
	/**
	 * Returns the nested R class with the given simple name, such as string. If neither lookup
	 * works, it logs and returns null.
	 */
	private static Class<?> getResourceClass(String innerClass) {

		Class<?> resInnerClass = null;
		
		try {
			final Class<?> resourceClass = Class.forName(R.class.getName());
			
			if (resourceClass != null) {
				
				for (final Class<?> cls : resourceClass.getDeclaredClasses()) {
					if (cls.getSimpleName().equals(innerClass)) {
						
						resInnerClass = cls;
						break;
					}
				}
			}
			
			// Inner class not found among the declared ones: load it by its binary name.
			if (resInnerClass == null) {
				resInnerClass = Class.forName("com.elnerio.android.lib.R$" + innerClass);
			}
		} catch (Exception e) {
			Log.w(CheckoutActivity.TAG, "Error to get resource inner class.", e);
		}
		
		return resInnerClass;
	}
	
	/**
	 * Reads one strings XML and puts each entry into map under its R id. A failure is logged and
	 * leaves map with whatever was read before the error.
	 */
	private static void parseStrings(InputStream is, SparseArray map, String classStrings) {

		try {
			Class<?> stringsRClass = getResourceClass(classStrings);
			// Creates an instance of the R inner class so that field values can be read from it.
			Object rStringsObj = stringsRClass.newInstance();
		     
			final XmlPullParser parser = instance.parser;
			// setInput resets the shared parser onto this stream, so each file starts a fresh
			// parse.
			parser.setInput(is, "UTF-8");
				
			String text = null;
			
			String key = null;
			
			parser.next();
			
			boolean keyObtained = false;
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
					Log.v(CheckoutActivity.TAG, "--- Start XML ---");
				} else if (eventType == XmlPullParser.START_TAG) {
					
					Log.v(CheckoutActivity.TAG, "START_TAG: " + parser.getName());
					
					// A start tag with exactly one attribute, such as a string element with its
					// name, supplies the key, and the next text event becomes its value.
					if (Xml.asAttributeSet(parser).getAttributeCount() == 1) {
						key = Xml.asAttributeSet(parser).getAttributeValue(0);
						
						keyObtained = true;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					
					Log.v(CheckoutActivity.TAG, "END_TAG: " + parser.getName());
				} else if (eventType == XmlPullParser.TEXT) {
					
					if (keyObtained) {
					
						keyObtained = false;
						
						text = parser.getText();
						
						// Turns the escapes \n, \? and \' written in the file into a line
						// separator, "?" and "'".
						text = text.replaceAll("\\\\n", System.getProperty("line.separator"));
						text = text.replace("\\?", "?");
						text = text.replace("\\'", "'");
					
						// A name with no matching R field maps to id 0, so such entries share that
						// slot and the last one read wins.
						map.put(getResourceId(rStringsObj, stringsRClass, key), text);
					}
				}

				eventType = parser.next();
			}
			Log.v(CheckoutActivity.TAG, "\n--- End XML ---");
		} catch (Exception e) {
			Log.w(CheckoutActivity.TAG, e.getMessage(), e);
		}
	}

	/**
	 * Scans the declared fields by name and returns 0 when none matches the key.
	 */
	private static int getResourceId(Object rStringsObj, Class<?> stringsRClass, String key) throws IllegalAccessException {
		final Field[] fields = stringsRClass.getDeclaredFields();
		for (final Field field : fields) {
			final String name = field.getName();
			if (key.equals(name)) {
				return field.getInt(rStringsObj);
			}
		}
		return 0;
	}
}
