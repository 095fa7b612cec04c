/*
 * Holds a version string and URL for each platform, nested under apps.
 */
package com.prinetor.proexp.proexpsdk;

public class AppVersionInfo
{
	public Apps apps;

	public class Apps
	{
		public OS ios;
		public OS android;

		class OS
		{
			public String version;
			public String url;
		}
	}
}
