// Stand-in for a Google Play services API key (not served here): a client adds one per API it uses.
package com.google.android.gms.common.api;

/**
 * Unlike Play services' Api, not generic.
 */
public final class Api
{
}
