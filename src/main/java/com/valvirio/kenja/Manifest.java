/*
 * Holds one permission name string constant, nested under a permission class.
 */
package com.valvirio.kenja;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.IF.permission.C2D_MESSAGE";
	}
}
