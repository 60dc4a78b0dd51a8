/*
 * Turns the camera flash on as a torch and off again, keeping the opened Camera in a static field
 * between calls. Turning on opens the camera if needed, sets torch mode and starts the preview,
 * leaving the camera held. Turning off sets the flash off, stops the preview and releases the
 * camera. Any failure releases the camera and returns false, so the next call starts with a fresh
 * open.
 */
package com.solmetia.edge.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

public class FlashLight 
{
	private static String tag = FlashLight.class.getSimpleName();

	private static Camera camera = null;

	private static void releaseCamera()
	{
		if (camera != null) 
		{
			camera.release();
			camera = null;
		}
	}

	public static boolean hasFlash(Context context) 
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	} 

	public static boolean setFlashlight(boolean activate)
	{ 
		if( null == camera)
		{
			try
			{
				// Camera.open returns null when the device has no back-facing camera, which the
				// check below catches.
				camera = Camera.open();
			}catch(RuntimeException e)
			{
				e.printStackTrace();
				Log.e(tag, "Camera open error : " + e.getMessage());
				return false;
			}
		}
		if( null == camera)
		{
			Log.e(tag, "Camera is null!");
			return false;
		}

		Camera.Parameters params = null;
		try
		{
			params = camera.getParameters();
		} catch(Exception e)
		{
			e.printStackTrace();
			Log.e(tag, "Camera getParameters error : " + e.getMessage());
			releaseCamera();
			return false;
		}

		if( null == params)
		{
			Log.e(tag, "params is null!");
			releaseCamera();
			return false;
		}
		if ( activate )
		{ 
			try
			{ 
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				camera.startPreview(); 
			}catch(RuntimeException e)
			{
				e.printStackTrace();
				Log.e(tag, "Camera startPreview error : " + e.getMessage());
				releaseCamera();
				return false;
			}
		} else 
		{ 
			try
			{
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				camera.stopPreview();
				camera.release();
				camera = null;
			}catch(RuntimeException e)
			{
				e.printStackTrace();
				Log.e(tag, "Camera stopPreview error : " + e.getMessage());
				releaseCamera();
				return false;
			} 
		} 
		return true;
	} 
}
