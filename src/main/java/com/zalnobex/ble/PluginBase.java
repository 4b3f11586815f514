package com.zalnobex.ble;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for the plugins: caches UnityPlayer reflection once and offers messaging, activity lookup
 * and UI-thread helpers.
 */
public class PluginBase {

	/**
	 * Gets the instance in a Unity friendly way so we don't have to continually have the
	 * user instantiate and pass around the instance or sprinkle @see Singleton throughout
	 * our code.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Ble_Device instance()
	{
		// Lazy creation is unsynchronized, so two threads could each build an instance.
		if( _instance == null )
			_instance = new Ble_Device();
		return _instance;
	}


	// Log tag to diagnose in logcat
	final static protected String TAG = "Ble_Device";

	// singleton
	private static Ble_Device _instance;

	// reference to Unity methods
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;

	// Fallback activity, returned when the Unity activity can't be obtained via reflection.
	// Generally you would only use this if you have a plugin that can be used with or without Unity.
	public Activity _activity;


	/**
	 * Each lookup failure is only logged and leaves later fields null, which switches callers to
	 * the _activity and Toast fallbacks.
	 */
	public PluginBase()
	{
		// cache all our reflected objects for unity communication
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActiviy field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( TAG, "unknow exception occured locating getActivity(): " + e.getMessage() );
		}
	}


	/**
	 * Attempts to get the current Unity activity via reflection. Failing that we use _activity.
	 */
	protected Activity getActivity()
	{
		Activity activity;
		try
		{
			if( _unityPlayerActivityField != null )
			{
				// Static field, so the class argument is ignored; a null result is logged but
				// still returned.
				Object obj = _unityPlayerActivityField.get( _unityPlayerClass );
				if( obj == null )
				{
					Log.e( TAG, "Unity Activity does not exist" );
				}

				// May be null when Unity has no current activity, and callers then dereference it.
				activity = (Activity)obj;
			}
			else
			{
				activity = _activity;
			}
		}
		catch( IllegalAccessException e )
		{
			Log.i( TAG, "error getting current Activity: " + e.getMessage() );
			activity = _activity;
		}
		catch( Exception e )
		{
			Log.i( TAG, "error getting current Activity: " + e.getMessage() );
			activity = _activity;
		}

		return activity;
	}


	/**
	 * Every message goes to the Unity object "Ble_Plugin"; a null payload becomes an empty string.
	 */
	protected void UnitySendMessage( String m, String p )
	{
		if( p == null )
			p = "";

		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Null receiver because UnitySendMessage is static.
				_unitySendMessageMethod.invoke( null, "Ble_Plugin", m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without Unity the message is shown as a Toast and logged instead.
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + m + "\n" + p, Toast.LENGTH_LONG ).show();
			Log.i( TAG, "UnitySendMessage: Ble_Plugin, " + m + ", " + p );
		}
	}


	/**
	 * Runs code on the UI thread of the current activity.
	 */
	protected void runSafelyOnUiThread( Runnable r )
	{
		runSafelyOnUiThread( r, "" );
	}


	/**
	 * Runs code on the UI thread of the current activity.
	 * @param r Runnable
	 * @param methodName currently unused
	 */
	protected void runSafelyOnUiThread( Runnable r, String methodName )
	{
		// Throws if getActivity returns null.
		getActivity().runOnUiThread(r);
	}
		
	
}
